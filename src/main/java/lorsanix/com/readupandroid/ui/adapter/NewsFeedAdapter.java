/*
 * Turns up to three model lists (reading lists, stories, users) into one flat RecyclerView feed in
 * which each non-empty section gets a title header row followed by one row per item. refresh()
 * rebuilds the backing list of WrapperItem objects, each pairing a model or header title with an
 * int view type; getItemViewType() hands that type to RecyclerView, which passes it back to
 * onCreateViewHolder() so the right layout is inflated and ViewHolder finds only that layout's
 * views. The inner WrapperItemUtils maps types to layouts, looks up views and binds each row,
 * casting WrapperItem.object according to its type. Row clicks start reader, user or reading-list
 * activities through the static open* helpers, header buttons go to the registered see-more
 * listener, and follow buttons post events on the shared bus.
 */
package lorsanix.com.readupandroid.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.IntDef;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.helper.SubscriberDbHelper;
import lorsanix.com.readupandroid.model.ReadingList;
import lorsanix.com.readupandroid.model.Story;
import lorsanix.com.readupandroid.model.User;
import lorsanix.com.readupandroid.model.events.FollowClickEvent;
import lorsanix.com.readupandroid.provider.BusProvider;
import lorsanix.com.readupandroid.ui.activity.ReaderActivity;
import lorsanix.com.readupandroid.ui.activity.ReadingListActivity;
import lorsanix.com.readupandroid.ui.activity.UserActivity;
import lorsanix.com.readupandroid.ui.adapter.interfaces.OnSeeMoreNewsFeedListener;
import lorsanix.com.readupandroid.ui.fragment.NewsfeedMoreResultsFragment;
import lorsanix.com.readupandroid.ui.view.RatioLayout;
import lorsanix.com.readupandroid.ui.view.RoundImageView;
import lorsanix.com.readupandroid.util.AppData;
import lorsanix.com.readupandroid.util.ViewUtils;

public class NewsFeedAdapter extends RecyclerView.Adapter<NewsFeedAdapter.ViewHolder> {

    /**
     * Six distinct row kinds; the three header kinds share one layout but stay separate so each
     * header can report its own section to the see-more listener.
     */
    private static final int TYPE_READING_LIST_HEADER = 0;
    private static final int TYPE_READING_LIST_ITEM = 1;
    private static final int TYPE_STORY_HEADER = 2;
    private static final int TYPE_STORY_ITEM = 3;
    private static final int TYPE_USER_HEADER = 4;
    private static final int TYPE_USER_ITEM = 5;

    @IntDef({
            TYPE_READING_LIST_HEADER,
            TYPE_READING_LIST_ITEM,
            TYPE_STORY_HEADER,
            TYPE_STORY_ITEM,
            TYPE_USER_HEADER,
            TYPE_USER_ITEM
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface ViewType {
    }

    /**
     * Built from the constructor's context; refresh() also uses its context to load the header
     * strings.
     */
    private LayoutInflater mInflater;

    /**
     * Must be set before any ViewHolder is created, because the ViewHolder constructor calls into
     * it to look up its views.
     */
    private WrapperItemUtils<?> mWrapperItemUtils;
    /**
     * Flat feed in display order; each entry's viewType decides both the layout and the cast
     * applied to its object.
     */
    private List<WrapperItem> mData;

    /**
     * Obtained once with Glide.with(context), so every avatar load in onBindViewHolderUser goes
     * through this one manager.
     */
    private RequestManager mGlideRequestManager;

    /**
     * Fixed at construction; when false every header hides its more button instead of wiring a
     * click listener.
     */
    private boolean mIsMoreBtnShowed;
    private OnSeeMoreNewsFeedListener mSeeMoreListener;


    public NewsFeedAdapter(Context context, boolean isMoreBtnShowed) {
        mWrapperItemUtils = new WrapperItemUtils<>();

        mInflater = LayoutInflater.from(context);
        mData = new ArrayList<>();

        mGlideRequestManager = Glide.with(context);

        mIsMoreBtnShowed = isMoreBtnShowed;
    }

    @Override
    public int getItemViewType(int position) {
        // The type stored when refresh() built the entry is returned unchanged, so RecyclerView
        // can reuse a holder only for rows of the same kind.
        final WrapperItem wrapperItem = mData.get(position);

        // Return directly the viewType as it is an int already.
        return wrapperItem.viewType;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, @ViewType int viewType) {
        // Inflates with attachToRoot false so RecyclerView can attach the view itself; an unknown
        // type throws IllegalArgumentException from getLayoutResId.
        final View v = mInflater.inflate(mWrapperItemUtils.getLayoutResId(viewType), parent, false);
        return new ViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The holder was built for the type of the item at this position, so the fields the binder
        // touches for that type are filled.
        mWrapperItemUtils.onBindViewHolder(holder, mData.get(position));
    }

    /**
     * Each section is added only if its list is non-null and non-empty, always in the order
     * reading lists, stories, users. Example: two reading lists, a null story list and three users
     * give seven rows: reading-list header at 0, lists at 1 and 2, users header at 3, users at 4
     * to 6.
     */
    public void refresh(List<ReadingList> readingList, List<Story> stories, List<User> users) {
        final Context context = mInflater.getContext();
        WrapperItemUtils wrapperItemUtils = new WrapperItemUtils<>();

        // Previous contents are dropped entirely; the feed is rebuilt from the three arguments
        // alone.
        mData.clear();

        if (readingList != null && readingList.size() != 0) {
            // Header rows carry the localized section title as a String in WrapperItem.object,
            // which the header binders later cast back.
            mData.add(
                    new WrapperItem(context.getString(R.string.newsfeed_reader_list_header), TYPE_READING_LIST_HEADER)
            );
            mData.addAll(wrapperItemUtils.getWrapperItemList(readingList, TYPE_READING_LIST_ITEM));
        }
        if (stories != null && stories.size() != 0) {
            mData.add(new WrapperItem(context.getString(R.string.newsfeed_stories_header), TYPE_STORY_HEADER));
            mData.addAll(wrapperItemUtils.getWrapperItemList(stories, TYPE_STORY_ITEM));
        }
        if (users != null && users.size() != 0) {
            mData.add(new WrapperItem(context.getString(R.string.newsfeed_users_header), TYPE_USER_HEADER));
            mData.addAll(wrapperItemUtils.getWrapperItemList(users, TYPE_USER_ITEM));
        }

        // Every position may have changed, so the whole data set is reported as changed rather
        // than individual ranges.
        notifyDataSetChanged();
    }

    /**
     * Static so any click handler can open a story from just the clicked view; the activity is
     * started with that view's context, and the receiving activity must read the same
     * "ReaderStoryId" extra key.
     */
    public static void openStory(View view, String storyId) {
        final Intent reader = new Intent(view.getContext(), ReaderActivity.class);
        reader.putExtra("ReaderStoryId", storyId);
        view.getContext().startActivity(reader);
    }

    /**
     * Passes the user id under the "USER_ID_KEY" extra, which UserActivity has to read with the
     * same key.
     */
    public static void openUserProfile(View view, String userId) {
        final Intent userActivity = new Intent(view.getContext(), UserActivity.class);
        userActivity.putExtra("USER_ID_KEY", userId);
        view.getContext().startActivity(userActivity);
    }

    /**
     * Uses the key constant from ReadingListActivity itself, so the sender and receiver share one
     * definition.
     */
    public static void openReadingList(View view, String readingListId) {
        final Intent readingList = new Intent(view.getContext(), ReadingListActivity.class);
        readingList.putExtra(ReadingListActivity.READING_LIST_ID_KEY, readingListId);
        view.getContext().startActivity(readingList);
    }

    /**
     * The header click handlers read this field at click time, so a listener set after rows are
     * bound still receives clicks.
     */
    public void setOnSeeMoreListener(OnSeeMoreNewsFeedListener listener) {
        mSeeMoreListener = listener;
    }

    /**
     * Wrapper to give a type information to the item.
     */
    private static class WrapperItem {
        /**
         * A String title for header types, otherwise a ReadingList, Story or User matching
         * viewType; onBindViewHolder casts on this pairing and a mismatch throws
         * ClassCastException.
         */
        public Object object;
        public int viewType;

        public WrapperItem(Object object, @ViewType int type) {
            this.object = object;
            this.viewType = type;
        }
    }

    /* Utils */

    private class WrapperItemUtils<T> {

        /**
         * Wraps every element with the same type and keeps their order; a null list yields an
         * empty list instead of failing.
         */
        public List<WrapperItem> getWrapperItemList(List<T> list, @ViewType int type) {
            List<WrapperItem> objects = new ArrayList<>();
            if (list != null) {
                for (T object : list) {
                    objects.add(new WrapperItem(object, type));
                }
            }
            return objects;
        }

        @LayoutRes
        public int getLayoutResId(@ViewType int type) {
            @LayoutRes final int layoutResId;
            // All three header types resolve to one layout; any other value falls to the default
            // and throws.
            switch (type) {
                case TYPE_READING_LIST_HEADER:
                case TYPE_STORY_HEADER:
                case TYPE_USER_HEADER:
                    layoutResId = R.layout.newsfeed_header;
                    break;
                case TYPE_READING_LIST_ITEM:
                    layoutResId = R.layout.newsfeed_reading_list;
                    break;
                case TYPE_STORY_ITEM:
                    layoutResId = R.layout.newsfeed_story;
                    break;
                case TYPE_USER_ITEM:
                    layoutResId = R.layout.newsfeed_user;
                    break;
                default:
                    throw new IllegalArgumentException("Cannot find a layout for this type :" + type);
            }
            return layoutResId;
        }

        @SuppressWarnings("unchecked")
        public void getViews(ViewHolder viewHolder, View view, @ViewType int type) {
            switch (type) {
                case TYPE_READING_LIST_HEADER:
                case TYPE_STORY_HEADER:
                case TYPE_USER_HEADER:
                    viewHolder.headerTitle = (TextView) view.findViewById(R.id.newsfeed_header_title);
                    viewHolder.moreHeaderButton = (Button) view.findViewById(R.id.newsfeed_more_button);
                    break;
                case TYPE_READING_LIST_ITEM:
                    viewHolder.readingListTitle = (TextView) view.findViewById(R.id.newsfeed_reading_list_title);
                    viewHolder.readingListSize = (TextView) view.findViewById(R.id.newsfeed_reading_list_size);
                    break;
                case TYPE_STORY_ITEM:
                    viewHolder.storyLinearLayout = (LinearLayout) view.findViewById(R.id.newsfeed_story);
                    viewHolder.storyLayout = (RatioLayout) view.findViewById(R.id.newsfeed_story_item_layout);
                    viewHolder.storyTitle = (TextView) view.findViewById(R.id.newsfeed_story_item_title);
                    viewHolder.storyAuthor = (TextView) view.findViewById(R.id.newsfeed_story_item_author);
                    viewHolder.storyHeaderTitle = (TextView) view.findViewById(R.id.newsfeed_story_title);
                    viewHolder.storyChapterCount = (TextView) view.findViewById(R.id.newsfeed_story_chapters_size);
                    viewHolder.storyDescription = (TextView) view.findViewById(R.id.newsfeed_story_description);
                    break;
                case TYPE_USER_ITEM:
                    viewHolder.userLinearLayout = (LinearLayout) view.findViewById(R.id.user_layout);
                    viewHolder.userAccountImage = (RoundImageView) view.findViewById(R.id.user_account_image);
                    viewHolder.userName = (TextView) view.findViewById(R.id.user_name);
                    viewHolder.followButton = (Button) view.findViewById(R.id.follow_button);
                    viewHolder.unfollowButton = (Button) view.findViewById(R.id.unfollow_button);
                    break;
                default:
                    throw new IllegalArgumentException("Cannot find a layout for this type :" + type);
            }
        }

        @SuppressWarnings("unchecked")
        public void onBindViewHolder(final ViewHolder holder, WrapperItem wrapperItem) {
            // Dispatches on the stored type and casts the payload to the class refresh() paired
            // with it.
            final int viewType = wrapperItem.viewType;

            if (viewType == TYPE_READING_LIST_HEADER) {
                onBindViewHolderReadingListSeparator(holder, (String) wrapperItem.object);
            } else if (viewType == TYPE_STORY_HEADER) {
                onBindViewHolderStorySeparator(holder, (String) wrapperItem.object);
            } else if (viewType == TYPE_USER_HEADER) {
                onBindViewHolderUserSeparator(holder, (String) wrapperItem.object);
            } else if (viewType == TYPE_READING_LIST_ITEM) {
                onBindViewHolderReadingList(holder, (ReadingList) wrapperItem.object);
            } else if (viewType == TYPE_STORY_ITEM) {
                onBindViewHolderStory(holder, (Story) wrapperItem.object);
            } else if (viewType == TYPE_USER_ITEM) {
                onBindViewHolderUser(holder, (User) wrapperItem.object);
            } else {
                throw new IllegalArgumentException("Cannot find a layout for this type :" + viewType);
            }

        }

        /* bind viewHolder */

        private void onBindViewHolderReadingListSeparator(final ViewHolder holder, final String title) {
            holder.headerTitle.setText(title);
            // The more button is either hidden or given a listener; the listener opens the
            // see-more results for reading lists.
            if (!mIsMoreBtnShowed) {
                holder.moreHeaderButton.setVisibility(View.GONE);
            } else { // click listener to the button "Read more"
                holder.moreHeaderButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mSeeMoreListener != null) mSeeMoreListener.onSeeMoreClicked(NewsfeedMoreResultsFragment.TYPE_READING_LIST);
                    }
                });
            }
        }

        private void onBindViewHolderStorySeparator(final ViewHolder holder, String title) {
            holder.headerTitle.setText(title);
            if (!mIsMoreBtnShowed) {
                holder.moreHeaderButton.setVisibility(View.GONE);
            } else { // click listener to the button "Read more"
                holder.moreHeaderButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same pattern as the reading-list header, but requests the story results.
                        if (mSeeMoreListener != null) mSeeMoreListener.onSeeMoreClicked(NewsfeedMoreResultsFragment.TYPE_STORY);
                    }
                });
            }
        }

        private void onBindViewHolderUserSeparator(final ViewHolder holder, String title) {
            holder.headerTitle.setText(title);
            if (!mIsMoreBtnShowed) {
                holder.moreHeaderButton.setVisibility(View.GONE);
            } else { // click listener to the button "Read more"
                holder.moreHeaderButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same pattern again, requesting the user results.
                        if (mSeeMoreListener != null) mSeeMoreListener.onSeeMoreClicked(NewsfeedMoreResultsFragment.TYPE_USER);
                    }
                });
            }
        }

        private void onBindViewHolderReadingList(final ViewHolder holder, final ReadingList readingList) {
            // A null reading list leaves the row's views as they were and sets no click listener.
            if (readingList != null) {
                ViewUtils.setTextSafe(holder.readingListTitle, readingList.getTitle());
                // Counts of zero or below are shown as zero, e.g. a count of -1 becomes 0 before
                // choosing the plural form.
                int nbStories = 0;
                if (readingList.getNbStories() > 0)
                    nbStories = readingList.getNbStories();
                // The count is passed twice: once to select the plural form and once as the format
                // argument in the text.
                ViewUtils.setTextSafe(
                        holder.readingListSize,
                        holder.readingListSize.getContext().getResources().getQuantityString(
                                R.plurals.newsfeed_stories, nbStories, nbStories
                        )
                );
                // The whole row opens the list; readingList is final so the listener captures the
                // item bound at this moment.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openReadingList(v, readingList.getId());
                    }
                });
            }
        }

        private void onBindViewHolderStory(final ViewHolder holder, final Story story) {
            ViewUtils.setTextSafe(holder.storyAuthor, story.getFanFictionAuthor());
            holder.storyTitle.setText(story.getTitle());
            holder.storyHeaderTitle.setText(story.getTitle());
            // The chapter count comes from the size of the chapter list; with no list the text is
            // set to an empty string, so a recycled row doesn't keep another story's count.
            if (story.getChapters() != null) {
                ViewUtils.setTextSafe(
                        holder.storyChapterCount,
                        holder.storyChapterCount.getContext().getResources().getQuantityString(
                                R.plurals.newsfeed_chapters, story.getChapters().size(), story.getChapters().size()
                        )
                );
            } else {
                ViewUtils.setTextSafe(holder.storyChapterCount, "");
            }
            ViewUtils.setTextSafe(holder.storyDescription, story.getDescription());
            // Two regions of the story layout each get a listener, and both open the same story by
            // id.
            holder.storyLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openStory(v, story.getId());
                }
            });
            holder.storyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openStory(v, story.getId());
                }
            });
        }

        private void onBindViewHolderUser(final ViewHolder holder, final User user) {
            // The signed-in user is hidden from the feed by collapsing the row rather than
            // removing it from mData.
            if (AppData.getCurrentUser().equals(user)) {
                holder.userLinearLayout.setVisibility(View.GONE);
            } else {
                // Visibility is set back explicitly because a recycled holder may have been
                // collapsed for the signed-in user earlier.
                holder.userLinearLayout.setVisibility(View.VISIBLE);

                ViewUtils.setTextSafe(holder.userName, user.getUsername());

                // Caches on disk with every strategy and shows the placeholder drawable both while
                // loading and when the load fails.
                mGlideRequestManager
                        .load(user.getProfileImageUrl())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.user_placeholder)
                        .error(R.drawable.user_placeholder)
                        .into(holder.userAccountImage);
                holder.userLinearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openUserProfile(v, user.getId());
                    }
                });
                // Sets the follow and unfollow buttons' initial state from the signed-in user and
                // this row's user.
                ViewUtils.updateFollowBtnWithState(holder.followButton, holder.unfollowButton, AppData.getCurrentUser(), user);

                // One listener serves both buttons; it asks SubscriberDbHelper at click time
                // instead of relying on which button was tapped, posting false when isMyStar
                // returns true for the pair and true otherwise.
                final View.OnClickListener subscriberViewClicked = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (SubscriberDbHelper.isMyStar(AppData.getCurrentUser().getId(), user.getId())) {
                            BusProvider.getBus().post(new FollowClickEvent(holder.followButton, holder.unfollowButton, false, user));
                        } else {
                            BusProvider.getBus().post(new FollowClickEvent(holder.followButton, holder.unfollowButton, true, user));
                        }
                    }
                };
                holder.followButton.setOnClickListener(subscriberViewClicked);
                holder.unfollowButton.setOnClickListener(subscriberViewClicked);
            }
        }
    }

    /**
     * Non-static so its constructor can reach the adapter's WrapperItemUtils; one class holds the
     * fields of every row kind, and only those for its own type are set.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        public TextView headerTitle;
        public Button moreHeaderButton;

        public TextView readingListTitle;
        public TextView readingListSize;

        public LinearLayout storyLinearLayout;
        public RatioLayout storyLayout;
        public TextView storyTitle;
        public TextView storyAuthor;
        public TextView storyHeaderTitle;
        public TextView storyDescription;
        public TextView storyChapterCount;

        public LinearLayout userLinearLayout;
        public RoundImageView userAccountImage;
        public TextView userName;
        public Button followButton;
        public Button unfollowButton;

        @SuppressWarnings("unchecked")
        public ViewHolder(View view, @ViewType int type) {
            super(view);
            // View lookups run once per holder here, so binding repeats none of the findViewById
            // calls.
            mWrapperItemUtils.getViews(this, view, type);
        }
    }
}
