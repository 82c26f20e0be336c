package lorsanix.com.readupandroid.ui.menu;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.model.ReadingList;
import lorsanix.com.readupandroid.util.ReadingListUtils;
import lorsanix.com.readupandroid.util.UserUtils;
import lorsanix.com.readupandroid.util.Utils;

/**
 * This will show a popup menu with the given reading list item
 */
public class ReadingListPopupMenu extends PopupMenu implements PopupMenu.OnMenuItemClickListener {
    /**
     * The context object
     */
    private Context mContext;

    /**
     * The reading list object that the menu is for
     */
    private ReadingList mReadingList;

    /**
     * The constructor
     * @param view Any given view that the user has clicked on
     * @param list The reading list object that popup menu is for
     */
    public ReadingListPopupMenu(View view, ReadingList list) {
        super(view.getContext(), view);
        // With a null list, no menu is inflated and no listener is set, so the popup is empty and
        // both fields stay null.
        if (list != null) {
            mContext = view.getContext();
            mReadingList = list;

            // The owner of the list gets a different menu resource from other users.
            getMenuInflater().inflate((UserUtils.isOwnReadingList(list) ? R.menu.reading_list_owned : R.menu.reading_list_other), getMenu());
            setOnMenuItemClickListener(this);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_share:
                // If no list is set, a null id is passed to shareData.
                Utils.shareData(mContext, mReadingList != null ? mReadingList.getId() : null);
                break;
            case R.id.action_delete_list:
                ReadingListUtils.removeReadingList(mReadingList);
                break;
        }
        return true;
    }
}
