/*
 * Host callbacks for user updates, tab title refresh, and the profile user being shown.
 */
package lorsanix.com.readupandroid.ui.fragment.interfaces;

import lorsanix.com.readupandroid.model.User;

public interface UserDataListener {
    void onUserUpdated();
    void updateTabsTitle();
    User getProfileUser();
    boolean isCurrentUser();
}
