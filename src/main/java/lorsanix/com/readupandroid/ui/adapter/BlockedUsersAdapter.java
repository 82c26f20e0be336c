/*
 * Feeds a list of blocked users to a list view, one row per user with an avatar, a name and an
 * unblock button. Rows are inflated once and reused, with their child views cached in a holder
 * stored as the view's tag. Pressing unblock only reports the row position to the listener given
 * at construction, which does the unblocking itself.
 */
package lorsanix.com.readupandroid.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.model.User;
import lorsanix.com.readupandroid.ui.BaseApplication;
import lorsanix.com.readupandroid.ui.adapter.interfaces.OnUserUnblockListener;
import lorsanix.com.readupandroid.ui.view.RoundImageView;

public class BlockedUsersAdapter extends ArrayAdapter<User>{

    private List<User> users;
    private LayoutInflater layoutInflater;

    private OnUserUnblockListener unblockListener;

    public BlockedUsersAdapter(Context context, int txtViewResourceId, List<User> items, OnUserUnblockListener listener) {
        // The super call gets no items, so the base adapter's own list stays empty; the count and
        // item overrides below read users instead.
        super(context, txtViewResourceId);
        this.users = items;
        layoutInflater = LayoutInflater.from(context);
        this.unblockListener = listener;
    }

    @Override
    public int getCount() {
        // If users is null, the exception is swallowed and the list shows as empty.
        int count = 0;
        try {
            count = users.size();
        } catch (Exception ignored) {   }

        return count;
    }

    public User getItem(int position) {
        // Returns null instead of throwing when users is null or the position is out of range.
        User item = null;
        try {
            item = users.get(position);
        } catch (Exception ignored) { }
        return item;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        final BlockedUsersAdapter.ViewHolder holder;
        if (view == null) {
            view = layoutInflater.inflate(R.layout.list_item_unblock, parent, false);
            holder = new BlockedUsersAdapter.ViewHolder();

            holder.profile = view.findViewById(R.id.user_image);
            holder.username = view.findViewById(R.id.user_name);
            holder.unblock = view.findViewById(R.id.user_unblock);

            view.setTag(holder);
        } else {
            holder = (BlockedUsersAdapter.ViewHolder) view.getTag();
        }
        // Reads users directly rather than through getItem, so an out-of-range position throws
        // here.
        final User u = users.get(position);

        // The image loads through the application context rather than the parent's context, and
        // the placeholder shows while loading and on error.
        if(u != null && u.getProfileImageUrl() != null) {
            Glide.with(BaseApplication.getAppContext())
                    .load(u.getProfileImageUrl())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.user_placeholder)
                    .error(R.drawable.user_placeholder)
                    .into(holder.profile);
        }

        if(u != null && u.getUsername() != null) {
            holder.username.setText(u.getUsername());
        }

        holder.unblock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(unblockListener != null) {
                    // Only the row position is passed, so the listener must look the user up in
                    // the same list this adapter holds.
                    unblockListener.unblockUser(position);
                }
            }
        });
        return view;
    }

    private class ViewHolder{
        RoundImageView profile;
        TextView username;
        Button unblock;
    }
}
