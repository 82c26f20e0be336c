/*
 * Feeds a RecyclerView that shows a navigation drawer. Position 0 is an account header filled from
 * the current user in AppData, and positions 1 to n are navigation rows built from parallel title
 * and icon arrays. Adapter positions are one ahead of array indices: binding reads index position
 * - 1, row clicks report getLayoutPosition() - 1 to the listener, and setItemChecked adds one to
 * the index it is given. Header values are read from AppData again on every bind, so
 * notifyDataSetChanged refreshes the account counts as well as the selection.
 */
package lorsanix.com.readupandroid.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.util.Locale;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.model.enums.UserTabType;
import lorsanix.com.readupandroid.ui.BaseApplication;
import lorsanix.com.readupandroid.ui.activity.UserActivity;
import lorsanix.com.readupandroid.ui.adapter.interfaces.OnNavigationListener;
import lorsanix.com.readupandroid.ui.menu.DrawerUserMenu;
import lorsanix.com.readupandroid.ui.view.ButtonTextView;
import lorsanix.com.readupandroid.util.AppData;

import timber.log.Timber;

public class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.ViewHolder> {

	/**
	 * getItemViewType returns these values, and the ViewHolder constructor uses them to pick which
	 * child views to look up.
	 */
	private static final int TYPE_HEADER = 0;  // Declaring Variable to Understand which View is being worked on
	// IF the view under inflation and population is header or Item
	private static final int TYPE_ITEM = 1;

	private String[] mNavTitles; // String Array to store the passed titles
	/**
	 * Must be at least as long as mNavTitles, because getItemCount counts titles only and binding
	 * indexes both arrays with the same index.
	 */
	private int[] mNavIcons;       // Int Array to store the passed icons resource value
	/**
	 * Holds an adapter position, which is an array index plus one. It starts at 0, the header
	 * position, so no row is selected until setItemChecked is called.
	 */
	private int mCurrentSelection;
	private Context mContext;
	/**
	 * May be null, in which case row clicks do nothing.
	 */
	private OnNavigationListener mItemSelectedListener;


	/**
	 * It is an inner class so the click handler reads the adapter's listener at click time. Only
	 * the fields for its own view type are assigned, and the rest stay null.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder {
		public int holderId;
		public LinearLayout itemLayout;
		public TextView itemText;
		public ImageView itemIcon;
		public ImageView accountBackground;
		public ButtonTextView accountUsername;
		public ImageView accountImage;
		public View readingListContainer;
		public View storiesContainer;
		public View followersContainer;
		public View followingContainer;
		public TextView accountReadingListValue;
		public TextView accountReadingListTitle;
		public TextView accountStories;
		public TextView accountFollowers;
		public TextView accountFollowing;

		public ViewHolder(View itemView, int viewType) {
			super(itemView);
			holderId = viewType;
			if (holderId == TYPE_ITEM) {
				itemLayout = (LinearLayout) itemView.findViewById(R.id.drawer_item_layout);
				itemText = (TextView) itemView.findViewById(R.id.drawer_item_text);
				itemIcon = (ImageView) itemView.findViewById(R.id.drawer_item_icon);
				// Set once when the holder is created rather than on each bind, so the index is
				// taken at click time. For example, the row at layout position 3 reports index 2.
				itemLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mItemSelectedListener != null) {
							mItemSelectedListener.onItemSelected(getLayoutPosition() - 1);    // Substracting 1 for header
						}
					}
				});
			} else {
				accountBackground = (ImageView) itemView.findViewById(R.id.drawer_account_background);
				accountUsername = (ButtonTextView) itemView.findViewById(R.id.drawer_username);
				accountImage = (ImageView) itemView.findViewById(R.id.drawer_account_image);
				readingListContainer = itemView.findViewById(R.id.drawer_reading_list_container);
				storiesContainer = itemView.findViewById(R.id.drawer_story_container);
				followersContainer = itemView.findViewById(R.id.drawer_followers_container);
				followingContainer = itemView.findViewById(R.id.drawer_following_container);
				accountReadingListValue = (TextView) itemView.findViewById(R.id.drawer_reading_lists_value);
				accountReadingListTitle = (TextView) itemView.findViewById(R.id.drawer_reading_lists_title);
				accountStories = (TextView) itemView.findViewById(R.id.drawer_stories);
				accountFollowers = (TextView) itemView.findViewById(R.id.drawer_followers);
				accountFollowing = (TextView) itemView.findViewById(R.id.drawer_following);
			}
		}
	}

	/**
	 * The arrays are kept by reference, so later changes to the caller's arrays show up on the
	 * next bind. No listener is attached until setOnNavigationListener is called.
	 */
	public DrawerAdapter(Context context, String[] navigationTitles, int[] navigationIcons) {
		mNavTitles = navigationTitles;
		mNavIcons = navigationIcons;
		mContext = context;
	}


	// Creating a ViewHolder which extends the RecyclerView View Holder
	// ViewHolder are used to to store the inflated views in order to recycle them

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		// Inflating the layout
		if (viewType == TYPE_ITEM) {
			// attachToRoot is false because the RecyclerView adds the view itself.
			View v = LayoutInflater.from(viewGroup.getContext())
				.inflate(R.layout.drawer_item, viewGroup, false); // Inflating the layout
			return new ViewHolder(v, viewType);
		} else {
			View v = LayoutInflater.from(viewGroup.getContext())
				.inflate(R.layout.drawer_header, viewGroup, false); // Inflating the layout
			// Any view type other than TYPE_ITEM produces a header holder.
			return new ViewHolder(v, TYPE_HEADER);
		}
	}

	@Override
	public void onBindViewHolder(final DrawerAdapter.ViewHolder holder, final int position) {
		// This matches getItemViewType, so only here are the header fields non-null.
		if (position == 0) {
			if (AppData.getCurrentUser() != null && !TextUtils.isEmpty(AppData.getCurrentUser().getProfileImageUrl())) {
				// Loads into a SimpleTarget instead of an ImageView so that one drawable can be
				// applied to both the avatar and the background in onResourceReady.
				Glide.with(mContext).load(AppData.getCurrentUser().getProfileImageUrl())
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.placeholder(R.drawable.user_placeholder).error(R.drawable.user_placeholder)
					.into(new SimpleTarget<GlideDrawable>() {
						@Override
						public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
							holder.accountImage.setImageDrawable(resource);
							holder.accountBackground.setImageDrawable(resource);
						}
					});
			} else {
				// Reached when there is no current user or the image URL is null or empty.
				Timber.e("No profile image, using placeholder!");
				holder.accountBackground.setImageResource(R.drawable.user_placeholder);
				holder.accountImage.setImageResource(R.drawable.user_placeholder);
			}

			if (AppData.getCurrentUser() != null && AppData.getCurrentUser().getUsername() != null) {
				holder.accountUsername.setTextValue(AppData.getCurrentUser().getUsername());
			} else {
				holder.accountUsername.setTextValue(BaseApplication.getAppContext().getString(R.string.drawer_username_default));
			}

			// The header's click listeners are set again on every bind, replacing the earlier
			// ones.
			holder.accountUsername.setOnButtonClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DrawerUserMenu userMenu = new DrawerUserMenu(mContext, v);
					userMenu.show();
				}
			});

			holder.accountImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With no user signed in there is no profile to open.
					if (AppData.getCurrentUser() != null) {
						UserActivity.launchActivity(v.getContext(), AppData.getCurrentUser().getId());
					}
				}
			});

			holder.readingListContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (AppData.getCurrentUser() != null) {
						UserActivity.launchActivity(v.getContext(), AppData.getCurrentUser().getId(), UserTabType.STATE_READING_LIST);
					}
				}
			});

			holder.storiesContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});

			holder.followersContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (AppData.getCurrentUser() != null) {
						UserActivity.launchActivity(v.getContext(), AppData.getCurrentUser().getId(), UserTabType.STATE_FOLLOWERS);
					}
				}
			});

			holder.followingContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (AppData.getCurrentUser() != null) {
						UserActivity.launchActivity(v.getContext(), AppData.getCurrentUser().getId(), UserTabType.STATE_FOLLOWING);
					}
				}
			});

			// For example, 1 reading list shows "1" with the singular title, 3 shows "3" with the
			// plural title, and no user or a count of 0 shows "0" with the plural title. Locale.US
			// keeps the digits ASCII whatever the device locale.
			if (AppData.getCurrentUser() != null && AppData.getCurrentUser().getNbReadingLists() > 0) {
				int readingLists = AppData.getCurrentUser().getNbReadingLists();
				holder.accountReadingListValue.setText(String.format(Locale.US, "%d", readingLists));
				holder.accountReadingListTitle.setText(readingLists == 1 ?
					R.string.drawer_reading_list_txt : R.string.drawer_reading_list_txt_plural);
			} else {
				holder.accountReadingListValue.setText(String.valueOf(0));
				holder.accountReadingListTitle.setText(R.string.drawer_reading_list_txt_plural);
			}

			// The story count is the size of the saved stories list. A null list, or no user,
			// shows 0.
			if (AppData.getCurrentUser() != null && AppData.getCurrentUser().getSavedStories() != null) {
				holder.accountStories.setText(String.format(Locale.US, "%d", AppData.getCurrentUser().getSavedStories().size()));
			} else {
				holder.accountStories.setText(String.valueOf(0));
			}

			// A count of zero or below shows 0, as does a missing user.
			if (AppData.getCurrentUser() != null && AppData.getCurrentUser().getFollowers() > 0) {
				holder.accountFollowers.setText(String.format(Locale.US, "%d", AppData.getCurrentUser().getFollowers()));
			} else {
				holder.accountFollowers.setText(String.valueOf(0));
			}

			if (AppData.getCurrentUser() != null && AppData.getCurrentUser().getFollowing() > 0) {
				holder.accountFollowing.setText(String.format(Locale.US, "%d", AppData.getCurrentUser().getFollowing()));
			} else {
				holder.accountFollowing.setText(String.valueOf(0));
			}

		} else {
			// Compares adapter positions. For example, setItemChecked(2) stores 3, which selects
			// the row at position 3 that shows mNavTitles[2].
			holder.itemLayout.setSelected(mCurrentSelection == position);
			holder.itemText.setText(mNavTitles[position - 1]);
			holder.itemIcon.setImageResource(mNavIcons[position - 1]);
			// Each bind resets the row to full width and wrap-content height and makes it visible
			// again.
			holder.itemLayout.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
			holder.itemLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public int getItemCount() {
		// For example, 5 titles give 6 rows: the header plus 5 navigation items.
		return mNavTitles.length + 1; // the number of items in the list will be +1 the titles including the header view.
	}

	// With the following method we check what type of view is being passed
	@Override
	public int getItemViewType(int position) {
		return position == 0 ? TYPE_HEADER : TYPE_ITEM;
	}

	/**
	 * Takes an array index and stores it as an adapter position. Only an index of -1 maps to the
	 * header and is ignored. notifyDataSetChanged rebinds every row, including the header.
	 */
	public void setItemChecked(int position) {
		if (getItemViewType(position + 1) == TYPE_ITEM) {
			mCurrentSelection = position + 1;
			notifyDataSetChanged();
		}
	}

	/**
	 * Replaces any earlier listener. Passing null stops row clicks from being reported.
	 */
	public void setOnNavigationListener(OnNavigationListener listener) {
		this.mItemSelectedListener = listener;
	}
}
