package lorsanix.com.readupandroid.ui.adapter.interfaces;

/**
 *  Listens for search sort clicks
 */
public interface OnSearchSortListener {
    /**
     * Reports the chosen search and sort indexes and the direction; the getters expose the last
     * choice.
     */
    void onSearchSortClicked(int searchBy, int sortBy, boolean ascending);
    int getLastSortPosition();
    boolean isAscending();
}
