package lorsanix.com.readupandroid.ui.activity.interfaces;

/**
 * Callback that switches the displayed page to the one the given fragment UID picks.
 */
public interface PageChanger {

    void onChangePage(int fragmentUID);
}
