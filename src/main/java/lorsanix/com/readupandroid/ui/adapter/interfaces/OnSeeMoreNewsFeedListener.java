package lorsanix.com.readupandroid.ui.adapter.interfaces;

public interface OnSeeMoreNewsFeedListener {
    /**
     * Receives the adapter position of the row whose see-more was clicked.
     */
    void onSeeMoreClicked(int adapterPosition);
}
