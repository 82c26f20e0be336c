/*
 * Contract a drawer host fulfils: it receives selected item positions and exposes its drawer
 * layout, container view and action bar.
 */
package lorsanix.com.readupandroid.ui.fragment.interfaces;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.View;

public interface NavigationDrawerInteraction {
    void onNavigationDrawerItemSelected(int position);
    DrawerLayout getDrawerLayout();
    View getDrawerContainer();
    ActionBar getBaseActionBar();
}
