package lorsanix.com.readupandroid.ui.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.model.Searchable;
import lorsanix.com.readupandroid.ui.adapter.SearchSortAdapter;
import lorsanix.com.readupandroid.ui.adapter.interfaces.OnSearchSortListener;

/**
 * This shows up a simple popup menu for sorting
 */
public class SearchSortMenu extends PopupWindow implements OnSearchSortListener {

    /**
     * Holds the reference to the object implementing this interface
     */
    private OnSearchSortListener mParentListener;

    /**
     * Creates the menu
     */
    public SearchSortMenu(Context context, View anchor, int type, OnSearchSortListener listener) {
        // We do the standard popup menu stuff
        super(LayoutInflater.from(context).inflate(R.layout.menu_sort_search, null, false), LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // The listener may be null. Every use below checks for that first.
        mParentListener = listener;

        // Now we create the sorting adapter and show it
        final ListView sortingList = (ListView) getContentView().findViewById(R.id.menu_sort_search_list);
        // Story options are the default. Any type other than 1, 2, 4 or 8, such as a combined
        // value like 3, falls through the switch and keeps them.
        String[] titles = context.getResources().getStringArray(R.array.story_search_sorting_options);
        // Search types: 1 users, 2 stories, 4 reading lists, 8 categories
        switch (type) {
            case Searchable.TYPE_USER:
                titles = context.getResources().getStringArray(R.array.user_search_sorting_options);
                break;
            case Searchable.TYPE_STORY:
                titles = context.getResources().getStringArray(R.array.story_search_sorting_options);
                break;
            case Searchable.TYPE_READING_LIST:
                titles = context.getResources().getStringArray(R.array.reading_list_search_sorting_options);
                break;
            case Searchable.TYPE_CATEGORY:
                titles = context.getResources().getStringArray(R.array.category_search_sorting_options);
                break;
        }
        // The adapter reports clicks to this window, not to the parent. That lets the order toggle
        // and dismiss() run first.
        final SearchSortAdapter adapter = new SearchSortAdapter(context, titles, type, this);
        sortingList.setAdapter(adapter);

        // Set background drawable
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        // Let touches outside the window dismiss it
        setOutsideTouchable(true);
        // The window shows itself as soon as it is built, so creating an instance displays it.
        showAsDropDown(anchor, 0, 0);
    }

    @Override
    public void onSearchSortClicked(int type, int position, boolean isAscending) {
        // Make sure that the parent listener is set
        if (mParentListener != null) {

            // We make sure to get the previous position and ascending information
            final int lastPosition = mParentListener.getLastSortPosition();
            // These values are read before the parent is told about the new click.
            final boolean ascend = mParentListener.isAscending();

            // This comparison will allow us to have a z-a and back to a-z setup for the buttons
            mParentListener.onSearchSortClicked(type, position, lastPosition == position && !ascend);
        }

        // Always make sure that we close the popup window because it is no longer needed
        dismiss();
    }

    @Override
    public boolean isAscending() {
        // Without a parent listener this always reports false.
        return mParentListener != null && mParentListener.isAscending();
    }

    @Override
    public int getLastSortPosition() {
        // Without a parent listener the last position is always 0.
        return mParentListener != null ? mParentListener.getLastSortPosition() : 0;
    }
}
