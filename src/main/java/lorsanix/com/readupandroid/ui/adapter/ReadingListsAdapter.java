/*
 * Lists reading lists in a RecyclerView, one row per list, showing the title and a story count
 * whose number is styled apart from its label. Tapping a row opens ReadingListActivity for that
 * list's id, and the options button opens a ReadingListPopupMenu for the list. The adapter keeps
 * the caller's list itself, and setItems, addItem and removeItem change that list and refresh
 * every row.
 */
package lorsanix.com.readupandroid.ui.adapter;

import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.model.ReadingList;
import lorsanix.com.readupandroid.ui.BaseApplication;
import lorsanix.com.readupandroid.ui.activity.ReadingListActivity;
import lorsanix.com.readupandroid.ui.menu.ReadingListPopupMenu;
import lorsanix.com.readupandroid.util.Utils;

import timber.log.Timber;

public class ReadingListsAdapter extends RecyclerView.Adapter<ReadingListsAdapter.ViewHolder> {

    /**
     * Can become null through the constructor or setItems; getItemCount, onBindViewHolder and
     * addItem allow for that.
     */
    private List<ReadingList> mReadingLists = new ArrayList<>();

    public ReadingListsAdapter(List<ReadingList> items) {
        mReadingLists = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.reading_list_options_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return mReadingLists != null ? mReadingLists.size() : 0;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (mReadingLists != null && position < mReadingLists.size()) {
            final ReadingList readingList = mReadingLists.get(position);

            holder.readingListTitle.setText(readingList.getTitle());


            // Uses the size of the loaded stories and falls back to the stored count when no
            // stories are loaded.
            int n = readingList.getStories() != null ? readingList.getStories().size() : readingList.getNbStories();
            // Picks the plural text for n, formats it with n, then upper-cases it.
            String resource = BaseApplication.getAppContext().getResources().getQuantityString(R.plurals.reading_list_stories, n, n).toUpperCase();

            // get the number of characters before the space in the string
            int endIndex = String.valueOf(n).length() ;

            SpannableString lightTextString = new SpannableString(resource);
            lightTextString.setSpan(new TextAppearanceSpan(BaseApplication.getAppContext(), R.style.NumberLabel), 0, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            lightTextString.setSpan(new StyleSpan(Typeface.BOLD), 0, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            lightTextString.setSpan(new TextAppearanceSpan(BaseApplication.getAppContext(), R.style.TextLabel), endIndex, resource.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            holder.readingListSize.setText(lightTextString);

            // The listeners are set again on every bind, so a recycled row acts on the list it
            // currently shows, captured in readingList.
            holder.readingListContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // With no id there is nothing to open, so the user sees an API error toast
                    // instead.
                    if (!TextUtils.isEmpty(readingList.getId())) {
                        Intent intent = new Intent(view.getContext(), ReadingListActivity.class);
                        intent.putExtra("ReadingListId", readingList.getId());

                        view.getContext().startActivity(intent);
                    } else {
                        Timber.w("Null reading list id");
                        Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
                    }
                }
            });

            holder.readingListOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    new ReadingListPopupMenu(view, readingList).show();
                }
            });
        }
    }

    public List<ReadingList> getItems() {
        return mReadingLists;
    }

    /**
     * Keeps the given list itself, not a copy, and redraws every row.
     */
    public void setItems(List<ReadingList> items) {
        mReadingLists = items;

        notifyDataSetChanged();
    }

    public void addItem(ReadingList item) {
        if (mReadingLists == null) {
            mReadingLists = new ArrayList<>();
        }

        mReadingLists.add(item);

        notifyDataSetChanged();
    }

    public void removeItem(ReadingList item) {
        if (item != null && !TextUtils.isEmpty(item.getId())) {
            if (mReadingLists != null) {
                for (ReadingList list : mReadingLists) {
                    if (list != null && !TextUtils.isEmpty(list.getId()) &&
                            list.getId().equalsIgnoreCase(item.getId())) {
                        // Returns right after removing, because continuing the for-each loop over
                        // the changed list would throw ConcurrentModificationException; only the
                        // first list whose id matches, ignoring case, is removed.
                        mReadingLists.remove(list);

                        notifyDataSetChanged();
                        return;
                    }
                }
            } else {
                Timber.w("Cannot remove from empty list");
            }
        } else {
            Timber.e("Null reading list, cannot remove");
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout readingListContainer;

        public TextView readingListTitle;
        public TextView readingListSize;
        public ImageButton readingListOptions;

        public ViewHolder(View view) {
            super(view);

            readingListContainer = (LinearLayout) view.findViewById(R.id.reading_list_container);
            readingListTitle = (TextView) view.findViewById(R.id.reading_list_title);
            readingListSize = (TextView) view.findViewById(R.id.reading_list_size);

            readingListOptions = (ImageButton) view.findViewById(R.id.reading_list_options);
        }
    }

}
