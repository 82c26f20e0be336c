package lorsanix.com.readupandroid.ui.activity.interfaces;

/**
 * Callback that switches the displayed page to the given position.
 */
public interface PageChanger {

    void onChangePage(int position);
}
