package lorsanix.com.readupandroid.ui.adapter.interfaces;

public interface OnSeeMoreNewsFeedListener {
    /**
     * Receives the item type of the section whose see-more was clicked.
     */
    void onSeeMoreClicked(int itemType);
}
