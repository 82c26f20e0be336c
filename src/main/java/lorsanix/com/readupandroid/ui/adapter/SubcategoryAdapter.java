/*
 * Shows categories as rows with a title and a story count, and posts a CategoryClickEvent on the
 * app bus when a row is tapped. The list is held by reference and can be replaced through
 * setItems, which redraws all rows. A null or empty list shows no rows.
 */
package lorsanix.com.readupandroid.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.model.Category;
import lorsanix.com.readupandroid.model.events.CategoryClickEvent;
import lorsanix.com.readupandroid.provider.BusProvider;

public class SubcategoryAdapter extends RecyclerView.Adapter<SubcategoryAdapter.ViewHolder> {

    /**
     * Public and held by reference, so outside changes to it show up on the next bind or click.
     */
    public List<Category> categoryList;

    public SubcategoryAdapter(List<Category> dataset) {
        categoryList = dataset;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Positions outside the list bind nothing.
        if (position < getItemCount()) {
            // A null entry leaves the texts as they were but still gets a click listener.
            if (categoryList.get(position) != null) {
                // Set text
                holder.categoryName.setText(categoryList.get(position).getTitle());
                // The count shown is the category's getNbStories value, formatted as a plain
                // decimal.
                holder.categoryContent.setText(String.format("%d", categoryList.get(position).getNbStories()));
            }

            // The category is fetched at click time, from whatever list is set at that moment,
            // using the row's position at that moment.
            holder.categoryLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Bus post event for the clicked category
                    int current = holder.getAdapterPosition();
                    // NO_POSITION means the holder is no longer tied to a list position, for
                    // example while the data is being changed, so the click is dropped.
                    if (current != RecyclerView.NO_POSITION) {
                        BusProvider.getBus().post((new CategoryClickEvent(categoryList.get(current))));
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return (categoryList != null && !categoryList.isEmpty()) ? categoryList.size() : 0;
    }

    public void setItems(List<Category> categories) {
        categoryList = categories;
        notifyDataSetChanged();
    }

    @Override
    public SubcategoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.subcategory_item, parent, false);
        return new ViewHolder(itemView);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout categoryLayout;
        public TextView categoryName;
        public TextView categoryContent;

        public ViewHolder(View itemView) {
            super(itemView);
            categoryLayout = (LinearLayout) itemView.findViewById(R.id.category_layout);
            categoryName = (TextView) itemView.findViewById(R.id.category_name);
            categoryContent = (TextView) itemView.findViewById(R.id.category_content);
        }
    }
}
