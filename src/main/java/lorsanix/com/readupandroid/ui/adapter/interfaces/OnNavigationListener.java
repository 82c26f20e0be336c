package lorsanix.com.readupandroid.ui.adapter.interfaces;

/**
 *  Listens for selections of navigation items
 */
public interface OnNavigationListener {

    /**
     * itemId identifies the navigation item the user selected.
     */
    void onItemSelected(int itemId);
}
