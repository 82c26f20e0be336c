/*
 * Shows a list of users as rows with avatar, name, written-story count and a pair of follow and
 * unfollow buttons. refreshData copies the given users into the adapter's own list and redraws,
 * and RecyclerView then calls onCreateViewHolder to inflate user_item rows and onBindViewHolder to
 * fill a recycled ViewHolder for each position. Tapping a row opens UserActivity for that user,
 * while tapping either button posts a FollowClickEvent whose flag comes from the follow state read
 * at click time.
 */
package lorsanix.com.readupandroid.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.helper.SubscriberDbHelper;
import lorsanix.com.readupandroid.model.User;
import lorsanix.com.readupandroid.model.events.FollowClickEvent;
import lorsanix.com.readupandroid.provider.BusProvider;
import lorsanix.com.readupandroid.ui.activity.UserActivity;
import lorsanix.com.readupandroid.ui.view.RoundImageView;
import lorsanix.com.readupandroid.util.AppData;
import lorsanix.com.readupandroid.util.ViewUtils;

/**
 *
 * Follow state is checked with {@link SubscriberDbHelper#isMyStar} and follow clicks are posted
 * on the bus from {@link BusProvider}.
 *
 */
public class UserFollowersAdapter extends RecyclerView.Adapter<UserFollowersAdapter.ViewHolder> {

    /**
     * The adapter's own copy of the shown users; refreshData replaces its contents rather than the
     * reference, so the caller's list is neither held nor cleared here.
     */
    private List<User> mUsersFollowers = new ArrayList<>();

    /**
     * Null is treated as empty: the list is cleared and the view redrawn with zero rows.
     * notifyDataSetChanged redraws every row because no finer change is worked out.
     */
    public void refreshData(List<User> usersFollowers) {
        mUsersFollowers.clear();
        if (usersFollowers != null) {
            mUsersFollowers.addAll(usersFollowers);
        }
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false only borrows the parent's layout params; RecyclerView attaches the row
        // itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.user_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public int getItemViewType(int position) {
        // One row type only, so the viewType given to onCreateViewHolder is always 0.
        return 0;
    }

    @Override
    public int getItemCount() {
        return mUsersFollowers != null ? mUsersFollowers.size() : 0 ;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        Context context = holder.userName.getContext();
        Resources resources = context.getResources();

        final User user = mUsersFollowers.get(position);

        ViewUtils.setTextSafe(holder.userName, user.getUsername());

        // While the new URL loads, the placeholder replaces whatever avatar the recycled row
        // showed, and the same drawable stays if the load fails.
        Glide.with(context)
                .load(user.getProfileImageUrl())
                .diskCacheStrategy(DiskCacheStrategy.ALL) // cache both original and resized image
                .placeholder(R.drawable.user_placeholder)
                .error(R.drawable.user_placeholder)
                .into(holder.userAccountImage);

        // Listeners are set again on every bind because holders are recycled; the captured final
        // user ties each click to the user bound to this row now.
        holder.userContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Here we launch UserActivity
                Intent userActivity = new Intent(v.getContext(), UserActivity.class);
                // The id travels under a literal key, so the opened screen has to read the same
                // string.
                userActivity.putExtra("USER_ID_KEY", user.getId());
                v.getContext().startActivity(userActivity);
            }
        });

        // The count both picks the plural form and fills the format argument, e.g. 1 selects the
        // singular text and 3 the plural text with 3 inserted.
        ViewUtils.setTextSafe(holder.userStoriesListSize,
                    resources.getQuantityString(R.plurals.user_tab_stories, user.getNbWrittenStories(), user.getNbWrittenStories()));

        // Gives the helper both buttons, the signed-in user and this row's user so it can set
        // their state at bind time.
        ViewUtils.updateFollowBtnWithState(holder.userFollow, holder.userUnfollow, AppData.getCurrentUser(), user);

        View.OnClickListener subscriberViewClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // State is read again on click instead of reusing bind time, so a change made
                // after binding is seen. Already following posts false, not following posts true;
                // both buttons go with the event so the receiver can update them.
                if (SubscriberDbHelper.isMyStar(AppData.getCurrentUser().getId(), user.getId())) {
                    BusProvider.getBus().post(new FollowClickEvent(holder.userFollow, holder.userUnfollow, false, user));
                } else {
                    BusProvider.getBus().post(new FollowClickEvent(holder.userFollow, holder.userUnfollow, true, user));
                }
            }
        };
        // One shared listener means the result depends only on the stored state, not on which
        // button was tapped.
        holder.userFollow.setOnClickListener(subscriberViewClicked);
        holder.userUnfollow.setOnClickListener(subscriberViewClicked);
    }

    /**
     * Looks up the row's child views once per inflated row so each bind can reuse them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout userContainer;
        public RoundImageView userAccountImage;
        public TextView userName;
        public TextView userStoriesListSize;
        public Button userFollow;
        public Button userUnfollow;

        public ViewHolder(View itemView) {
            super(itemView);

            userContainer = itemView.findViewById(R.id.user_layout);
            userAccountImage = itemView.findViewById(R.id.user_account_image);
            userName = itemView.findViewById(R.id.user_name);
            userStoriesListSize = itemView.findViewById(R.id.user_stories_size);
            userFollow = itemView.findViewById(R.id.follow_button);
            userUnfollow = itemView.findViewById(R.id.unfollow_button);

        }
    }
}
