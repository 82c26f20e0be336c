package lorsanix.com.readupandroid.ui.menu;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.model.events.LogoutClickedEvent;
import lorsanix.com.readupandroid.model.events.TakePictureEvent;
import lorsanix.com.readupandroid.provider.BusProvider;

/**
 * The user menu shown from the drawer
 */
public class DrawerUserMenu extends PopupMenu implements PopupMenu.OnMenuItemClickListener {

    /**
     * Constructor which only sets the specific stuff for the drawer and inflates the menu
     * @param context The context
     * @param anchor The view anchor of the menu
     */
    public DrawerUserMenu(Context context, View anchor) {
        super(context, anchor);

        getMenuInflater().inflate(R.menu.drawer_user_menu, getMenu());
        setOnMenuItemClickListener(this);

        // PopupMenu.setGravity exists only from API 23. Older devices keep the default alignment
        // to the anchor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setGravity(Gravity.END);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            // We register the logout user click
            case R.id.action_logout:
                BusProvider.getBus().post(new LogoutClickedEvent());
                break;
            case R.id.action_edit_picture:
                BusProvider.getBus().post(new TakePictureEvent());
                break;

        }
        // Returning true marks every click as handled, including item ids that match no case.
        return true;
    }
}
