/*
 * Binds categories to RecyclerView rows inflated from category_item: each bind sets the title
 * through ViewUtils.setTextSafe, loads the picture with Glide and attaches a click listener that
 * posts the row's category on the shared bus. The adapter reads the list it was given directly, so
 * whoever changes that list must call updateItems or a notify method for the rows to follow.
 */
package lorsanix.com.readupandroid.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.model.Category;
import lorsanix.com.readupandroid.model.events.CategoryClickEvent;
import lorsanix.com.readupandroid.provider.BusProvider;
import lorsanix.com.readupandroid.util.ViewUtils;

/**
 * Shows categories with their title over their picture. A click posts a CategoryClickEvent on the
 * bus.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {

    private List<Category> mCategories;

    /**
     * Keeps the given list without copying it. Null is allowed and shows nothing.
     */
    public CategoryAdapter(List<Category> categories) {
        mCategories = categories;
    }

    /**
     * Replaces the shown categories; null shows nothing.
     */
    public void updateItems(List<Category> categories) {
        mCategories = categories;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.category_item, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A null entry returns early and leaves the row as it was, so a recycled row keeps its
        // earlier title, picture and click listener.
        final Category category = mCategories.get(position);
        if (category == null) {
            return;
        }

        ViewUtils.setTextSafe(holder.categoryTitle, category.getTitle());

        // Glide keeps both the downloaded source and the cropped result on disk, so binding the
        // same picture again needs no new download.
        if (!TextUtils.isEmpty(category.getPicture())) {
            Glide.with(holder.categoryPicture.getContext())
                    .load(category.getPicture())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .into(holder.categoryPicture);
        } else {
            // A recycled row may still show the picture of an earlier category.
            Glide.clear(holder.categoryPicture);
            // Clearing first cancels any pending load that could fill the view after it has been
            // emptied.
            holder.categoryPicture.setImageDrawable(null);
        }

        // Each bind replaces the listener; it holds the category captured at bind time, so a click
        // posts that item even if the list changed without a rebind.
        holder.categoryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BusProvider.getBus().post(new CategoryClickEvent(category));
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so onBindViewHolder is never called with it.
        return mCategories != null ? mCategories.size() : 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public View categoryLayout;
        public ImageView categoryPicture;
        public TextView categoryTitle;

        public ViewHolder(View itemView) {
            super(itemView);
            // The views are looked up once per holder and reused by every bind.
            categoryLayout = itemView.findViewById(R.id.category_item_layout);
            categoryPicture = (ImageView) itemView.findViewById(R.id.category_item_picture);
            categoryTitle = (TextView) itemView.findViewById(R.id.category_item_title);
        }
    }
}
