/*
 * Shows mixed search results in one grid list, grouped into up to four sections in a fixed order:
 * stories, reading lists, users and categories, each led by a header row. parseItems sorts the
 * incoming Searchable items into one list per section. getItemCount, getItemViewType and
 * onBindViewHolder all work out row positions from those list sizes, so all three must keep the
 * same section order and header placement. Binding fills each row, wires clicks that open
 * activities or post bus events, and runs follow or unfollow requests whose callbacks rebind the
 * list. The adapter also owns the GridLayoutManager, whose span lookup reads these row types.
 */
package lorsanix.com.readupandroid.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.helper.SubscriberHelper;
import lorsanix.com.readupandroid.model.Category;
import lorsanix.com.readupandroid.model.ReadingList;
import lorsanix.com.readupandroid.model.Searchable;
import lorsanix.com.readupandroid.model.Story;
import lorsanix.com.readupandroid.model.User;
import lorsanix.com.readupandroid.model.events.CategoryClickEvent;
import lorsanix.com.readupandroid.model.events.SearchEvent;
import lorsanix.com.readupandroid.provider.BusProvider;
import lorsanix.com.readupandroid.ui.BaseApplication;
import lorsanix.com.readupandroid.ui.activity.ReaderActivity;
import lorsanix.com.readupandroid.ui.activity.ReadingListActivity;
import lorsanix.com.readupandroid.ui.activity.UserActivity;
import lorsanix.com.readupandroid.ui.adapter.interfaces.OnSearchSortListener;
import lorsanix.com.readupandroid.ui.menu.SearchSortMenu;
import lorsanix.com.readupandroid.ui.menu.StoryPopupMenu;
import lorsanix.com.readupandroid.ui.view.ButtonTextView;
import lorsanix.com.readupandroid.ui.view.ProgressImageView;
import lorsanix.com.readupandroid.ui.view.RoundImageView;
import lorsanix.com.readupandroid.util.AppData;
import lorsanix.com.readupandroid.util.DbUtils;
import lorsanix.com.readupandroid.util.Utils;

import timber.log.Timber;

public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.ViewHolder> {

    private Context mContext;
    /**
     * Bit mask of the sections this adapter accepts; parseItems drops any item whose flag is not
     * set here, and the value 15 switches headers from sort buttons to "more" buttons.
     */
    private int mAdapterType;
    /**
     * Query text that the header "more" buttons post with their SearchEvent; it is read when the
     * button is clicked, so a later setItems changes what is sent.
     */
    private String mSearchedValue;
    private OnSearchSortListener mSearchSortListener;
    /**
     * Per-section cap checked in parseItems, set once in the constructor; for example, 10 matching
     * stories under type 15 keep only the first 6.
     */
    private final int MAX_ITEMS;

    /**
     * The four section lists are cleared and refilled in place by clear and parseItems, and their
     * sizes alone decide the row layout.
     */
    private List<Story> mStories = new ArrayList<>();
    private List<ReadingList> mReadingLists = new ArrayList<>();
    private List<User> mUsers = new ArrayList<>();
    /**
     * Filled by loadFollowers from the current user, or with an empty list when no user is signed
     * in.
     */
    private List<User> mFollowingUsers;
    private List<Category> mCategories = new ArrayList<>();

    /**
     * Three-column grid built once in the constructor and handed out by getLayoutManager.
     */
    private GridLayoutManager mLayoutManager;

    /**
     * View type codes, which also serve as holderId; headers take even values and items odd ones,
     * and the section order below matches the order of rows on screen.
     */
    private static final int TYPE_STORY_HEADER = 0;
    private static final int TYPE_STORY_ITEM = 1;
    private static final int TYPE_READING_LIST_HEADER = 2;
    private static final int TYPE_READING_LIST_ITEM = 3;
    private static final int TYPE_USER_HEADER = 4;
    private static final int TYPE_USER_ITEM = 5;
    private static final int TYPE_CATEGORY_HEADER = 6;
    private static final int TYPE_CATEGORY_ITEM = 7;

    /**
     * type is the section bit mask, items may be null or hold null entries (both are skipped), and
     * searchSortListener is handed to every SearchSortMenu that a header opens.
     */
    public SearchResultAdapter(Context context, int type, List<Searchable> items,
                               String searchedValue, OnSearchSortListener searchSortListener) {
        mContext = context;
        mAdapterType = type;
        mSearchedValue = searchedValue;
        mSearchSortListener = searchSortListener;
        // 15 combines all search types (users 1, stories 2, reading lists 4, categories 8)
        MAX_ITEMS = (type == 15) ? 6 : Integer.MAX_VALUE;
        // Runs after MAX_ITEMS is set, because parseItems reads the cap.
        parseItems(items);
        loadFollowers();
        // With 3 columns and story items one span wide, stories fill three to a row, while headers
        // and all other items take a full row.
        mLayoutManager = new GridLayoutManager(context, 3);
        mLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
        // The lookup calls getItemViewType, so span sizes always follow the current lists; a
        // position that matches no section returns -1 and falls to the default of 3.
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch (getItemViewType(position)) {
                    case TYPE_STORY_ITEM:
                        return 1; // stories take 1/3 of the screen
                    case TYPE_STORY_HEADER:
                    case TYPE_USER_ITEM:
                    case TYPE_USER_HEADER:
                    case TYPE_CATEGORY_HEADER:
                    case TYPE_CATEGORY_ITEM:
                    case TYPE_READING_LIST_HEADER:
                    case TYPE_READING_LIST_ITEM:
                    default:
                        return 3; // all others take the whole width
                }
            }
        });
    }

    /**
     * One holder class serves every row type; only the views for its holderId are looked up, and
     * the fields of the other groups stay null.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * View type this holder was created for; onBindViewHolder switches on it instead of
         * calling getItemViewType again.
         */
        public int holderId;
        // Story
        public FrameLayout storyFrame;
        public TextView storyTitle;
        public ButtonTextView storyAuthor;
        public ProgressImageView storyProgress;
        // Reading list
        public LinearLayout readingListContainer;
        public TextView readingListTitle;
        public TextView readingListSize;
        public TextView readingListOwnerName;
        public ImageView readingListOwnerImage;
        // User
        public LinearLayout userContainer;
        public RoundImageView userAccountImage;
        public TextView userName;
        public Button followButton;
        public Button unfollowButton;
        // Category
        public LinearLayout categoryLayout;
        public TextView categoryTitle;
        public TextView categoryStoriesNumber;
        // Header
        public TextView headerTitle;
        public Button moreHeaderButton;
        public ImageButton filterHeaderButton;

        /**
         * holderId picks which view ids to look up, so the layout inflated in onCreateViewHolder
         * must hold those ids for that type.
         */
        public ViewHolder(View view, int holderId) {
            super(view);
            this.holderId = holderId;
            if (holderId == TYPE_STORY_ITEM) {
                storyFrame = (FrameLayout) view.findViewById(R.id.story_item_frame);
                storyTitle = (TextView) view.findViewById(R.id.story_item_title);
                storyAuthor = (ButtonTextView) view.findViewById(R.id.story_item_author);
                storyProgress = (ProgressImageView) view.findViewById(R.id.story_item_progress);
            } else if (holderId == TYPE_READING_LIST_ITEM) {
                readingListContainer = (LinearLayout) view.findViewById(R.id.reading_list_container);
                readingListTitle = (TextView) view.findViewById(R.id.reading_list_title);
                readingListSize = (TextView) view.findViewById(R.id.reading_list_size);
                readingListOwnerName = (TextView) view.findViewById(R.id.owner_name);
                readingListOwnerImage = (ImageView) view.findViewById(R.id.owner_image);
            } else if (holderId == TYPE_USER_ITEM) {
                userContainer = (LinearLayout) view.findViewById(R.id.user_layout);
                userAccountImage = (RoundImageView) view.findViewById(R.id.user_account_image);
                userName = (TextView) view.findViewById(R.id.user_name);
                followButton = (Button) view.findViewById(R.id.follow_button);
                unfollowButton = (Button) view.findViewById(R.id.unfollow_button);
            } else if (holderId == TYPE_CATEGORY_ITEM) {
                categoryLayout = (LinearLayout) view.findViewById(R.id.category_layout);
                categoryTitle = (TextView) view.findViewById(R.id.category_name);
                categoryStoriesNumber = (TextView) view.findViewById(R.id.category_content);
            } else {
                headerTitle = (TextView) view.findViewById(R.id.search_result_header_title);
                moreHeaderButton = (Button) view.findViewById(R.id.search_result_more_button);
                // Only header holders get this listener. Each header posts a search limited to its
                // own section's flag.
                moreHeaderButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each header posts a SearchEvent flagged for its own section, using the
                        // value mSearchedValue holds at click time.
                        switch (holderId) {
                            case TYPE_STORY_HEADER:
                                BusProvider.getBus().post(new SearchEvent(Searchable.TYPE_STORY, mSearchedValue));
                                break;
                            case TYPE_USER_HEADER:
                                BusProvider.getBus().post(new SearchEvent(Searchable.TYPE_USER, mSearchedValue));
                                break;
                            case TYPE_READING_LIST_HEADER:
                                BusProvider.getBus().post(new SearchEvent(Searchable.TYPE_READING_LIST, mSearchedValue));
                                break;
                            case TYPE_CATEGORY_HEADER:
                                BusProvider.getBus().post(new SearchEvent(Searchable.TYPE_CATEGORY, mSearchedValue));
                                break;
                        }
                    }
                });
                // The filter button gets its click listener later, at bind time, in the
                // set*HeaderHolder methods, and only when the adapter is not type 15.
                filterHeaderButton = (ImageButton) view.findViewById(R.id.search_filter_btn);
            }
        }
    }

    @Override
    public SearchResultAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView;
        // All four header types and any unknown type share the search_result_header layout; their
        // text and buttons are set later at bind time.
        switch (viewType) {
            case TYPE_STORY_ITEM:
                itemView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.story_item, viewGroup, false);
                break;
            case TYPE_USER_ITEM:
                itemView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.user_item, viewGroup, false);
                break;
            case TYPE_READING_LIST_ITEM:
                itemView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.reading_list_item, viewGroup, false);
                break;
            case TYPE_CATEGORY_ITEM:
                itemView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.subcategory_item, viewGroup, false);
                break;
            case TYPE_STORY_HEADER:
            case TYPE_CATEGORY_HEADER:
            case TYPE_READING_LIST_HEADER:
            case TYPE_USER_HEADER:
                itemView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.search_result_header, viewGroup, false);
                break;
            default:
                itemView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.search_result_header, viewGroup, false);
        }
        // The view type is passed in as holderId so the holder knows which child views to look up.
        return new ViewHolder(itemView, viewType);
    }

    @Override
    public int getItemCount() {
        // Each non-empty section adds one header row plus one row per item, and an empty section
        // adds no rows at all; for example, 2 stories, 0 reading lists, 3 users and 1 category
        // give 3 + 4 + 2 = 9 rows.
        int nbItems = 0;
        if (mStories != null && !mStories.isEmpty()) {
            nbItems += mStories.size() + 1;
        }
        if (mReadingLists != null && !mReadingLists.isEmpty()) {
            nbItems += mReadingLists.size() + 1;
        }
        if (mUsers != null && !mUsers.isEmpty()) {
            nbItems += mUsers.size() + 1;
        }
        if (mCategories != null && !mCategories.isEmpty()) {
            nbItems += mCategories.size() + 1;
        }
        return nbItems;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // Null lists count as size 0, the same way getItemCount and getItemViewType count them.
        int storiesSize = (mStories != null) ? mStories.size() : 0;
        int readingListsSize = (mReadingLists != null) ? mReadingLists.size() : 0;
        int usersSize = (mUsers != null) ? mUsers.size() : 0;
        int categoriesSize = (mCategories != null) ? mCategories.size() : 0;

        // offset counts the header rows of the present sections up to and including the current
        // one, so each index is the position minus those headers minus the items of earlier
        // sections.
        int curStoriesGlobalIndex = 0;
        int offset = 1;

        // With stories present, the story header sits at 0, so the item at position 1 has index 0.
        if (storiesSize > 0) {
            curStoriesGlobalIndex = position - offset;
            offset++;
        }

        // Example with 2 stories: the reading list header sits at 3 and position 4 gives 4 - 2 - 2
        // = 0; with no stories, offset is still 1 and position 1 gives index 0.
        int curReadingListsGlobalIndex = 0;
        if (readingListsSize > 0) {
            curReadingListsGlobalIndex = position - offset - storiesSize;
            offset++;
        }

        int curUsersGlobalIndex = 0;
        if (usersSize > 0) {
            curUsersGlobalIndex = position - offset - storiesSize - readingListsSize;
            offset++;
        }

        int curCategoriesGlobalIndex = 0;
        if (categoriesSize > 0) {
            curCategoriesGlobalIndex = position - offset - storiesSize - readingListsSize - usersSize;
        }

        // Only the index for the holder's own section is used; the indexes of other sections can
        // be out of range for this position and are ignored.
        switch (viewHolder.holderId) {
            case TYPE_STORY_HEADER:
                setStoryHeaderHolder(viewHolder);
                break;
            case TYPE_STORY_ITEM:
                // With stories present they always come first, so position - 1 is the same value
                // as curStoriesGlobalIndex.
                if (mStories != null && curStoriesGlobalIndex < mStories.size()) {
                    setStoryHolder(viewHolder, mStories.get(position - 1));
                }
                break;
            case TYPE_READING_LIST_HEADER:
                setReadingListHeaderHolder(viewHolder);
                break;
            case TYPE_READING_LIST_ITEM:
                if (mReadingLists != null && curReadingListsGlobalIndex < mReadingLists.size()) {
                    setReadingListHolder(viewHolder, mReadingLists.get(curReadingListsGlobalIndex));
                }
                break;
            case TYPE_USER_HEADER:
                setUserHeaderHolder(viewHolder);
                break;
            case TYPE_USER_ITEM:
                if (mUsers != null && curUsersGlobalIndex < mUsers.size()) {
                    setUserHolder(viewHolder, mUsers.get(curUsersGlobalIndex));
                }
                break;
            case TYPE_CATEGORY_HEADER:
                setCategoryHeaderHolder(viewHolder);
                break;
            case TYPE_CATEGORY_ITEM:
                if (mCategories != null && curCategoriesGlobalIndex < mCategories.size()) {
                    setCategoryHolder(viewHolder, mCategories.get(curCategoriesGlobalIndex));
                }
                break;
        }
    }

    /**
     * Walks the sections in the same fixed order as getItemCount, and for each present section
     * works out the header position from the rows of the sections before it; a position outside
     * every section returns -1.
     */
    @Override
    public int getItemViewType(int position) {

        int storiesSize = (mStories != null) ? mStories.size() : 0;
        int readingListsSize = (mReadingLists != null) ? mReadingLists.size() : 0;
        int usersSize = (mUsers != null) ? mUsers.size() : 0;
        int categoriesSize = (mCategories != null) ? mCategories.size() : 0;

        if (storiesSize != 0) {
            if (position == 0) {
                return TYPE_STORY_HEADER;
            } else if (position < storiesSize + 1) {
                return TYPE_STORY_ITEM;
            }
        }

        if (readingListsSize != 0) {
            // The reading list header follows the story header and the story items: with 2 stories
            // it sits at 3 and its items start at 4; with no stories the header is at 0.
            int offset = (storiesSize > 0) ? storiesSize + 2 : 1;
            int limit = offset + readingListsSize;
            if (position == limit - readingListsSize - 1) {
                return TYPE_READING_LIST_HEADER;
            } else if (position < limit) {
                return TYPE_READING_LIST_ITEM;
            }
        }

        if (usersSize != 0) {
            // Adds a header row for each earlier non-empty section; for example, 2 stories and 1
            // reading list give offset 2 + 3 + 1 = 6, so the user header is at 5 and users start
            // at 6.
            int offset = (readingListsSize > 0) ?
                    (storiesSize > 0) ? storiesSize + 3 + readingListsSize : 2 + readingListsSize
                    :
                    (storiesSize > 0) ? storiesSize + 2 : 1;
            int limit = offset + usersSize;
            if (position == limit - usersSize - 1) {
                return TYPE_USER_HEADER;
            } else if (position < limit) {
                return TYPE_USER_ITEM;
            }
        }

        if (categoriesSize != 0) {
            // Stays 1 when no earlier section has items, so the category header is at 0; with 2
            // stories, no reading lists and 3 users, offset is 3 + 2 + 3 = 8, the header is at 7
            // and items start at 8.
            int offset = 1;
            if (usersSize > 0) {
                if (readingListsSize > 0) {
                    offset = (storiesSize > 0) ? storiesSize + 4 + readingListsSize : 3 + readingListsSize;
                } else {
                    offset = (storiesSize > 0) ? 3 + storiesSize : 2;
                }
                offset += usersSize;
            } else if (readingListsSize > 0) {
                offset = (storiesSize > 0) ? storiesSize + readingListsSize + 3 : 2 + readingListsSize;
            } else if (storiesSize > 0) {
                offset = 2 + storiesSize;
            }
            int limit = offset + categoriesSize;
            if (position == limit - categoriesSize - 1) {
                return TYPE_CATEGORY_HEADER;
            } else if (position < limit) {
                return TYPE_CATEGORY_ITEM;
            }
        }

        // Only reached for a position past the last row.
        return -1;
    }

    /**
     * Replaces all sections with the new results and redraws the whole list; the adapter type and
     * the cap stay as they were set in the constructor.
     */
    public void setItems(List<Searchable> items, String searchedValue) {
        mSearchedValue = searchedValue;
        parseItems(items);
        notifyDataSetChanged();
    }

    /**
     * Items are routed by their type flag, so the order of the input matters only within a
     * section; the result of each item is cast to the class of its section.
     */
    private void parseItems(List<Searchable> items) {
        // Empties the old lists first so that results from an earlier search do not pile up.
        clear();
        if (items != null) {
            // Input order is kept within each section, and items past MAX_ITEMS for their section
            // are skipped rather than stopping the loop.
            for (Searchable item : items) {
                if (item == null) {
                    continue;
                }
                // search types are bit flags: users 1, stories 2, reading lists 4, categories 8
                switch (item.getType()) {
                    case 2:
                        if (mStories.size() < MAX_ITEMS
                                && (mAdapterType & 2) > 0) {
                            mStories.add((Story)item.getResult());
                        }
                        break;
                    case 1:
                        if (mUsers.size() < MAX_ITEMS
                                && (mAdapterType & 1) > 0) {
                            mUsers.add((User)item.getResult());
                        }
                        break;
                    case 8:
                        if (mCategories.size() < MAX_ITEMS
                                && (mAdapterType & 8) > 0) {
                            mCategories.add((Category)item.getResult());
                        }
                        break;
                    case 4:
                        if (mReadingLists.size() < MAX_ITEMS
                                && (mAdapterType & 4) > 0) {
                            mReadingLists.add((ReadingList)item.getResult());
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Lists are cleared in place, or created if null, so later size checks never meet null; this
     * does not call notifyDataSetChanged, so rows on screen only change after a later notify.
     */
    public void clear() {
        if (mUsers == null) {
            mUsers = new ArrayList<>();
        } else {
            mUsers.clear();
        }
        if (mReadingLists == null) {
            mReadingLists = new ArrayList<>();
        } else {
            mReadingLists.clear();
        }
        if (mStories == null) {
            mStories = new ArrayList<>();
        } else {
            mStories.clear();
        }
        if (mCategories == null) {
            mCategories = new ArrayList<>();
        } else {
            mCategories.clear();
        }
    }

    /**
     * Takes a fresh follow list from the current user and rebinds every row, so the follow and
     * unfollow buttons match the current state.
     */
    public void refreshItems() {
        loadFollowers();
        notifyDataSetChanged();
    }

    /**
     * A null story leaves the recycled row showing what it was last bound to.
     */
    private void setStoryHolder(ViewHolder viewHolder, final Story story) {
        if (story != null) {
            String author = null;
            // A non-empty fan fiction author name is used before the account username; with
            // neither, the author text is set to an empty string.
            if (story.getFanFictionAuthor() != null && !story.getFanFictionAuthor().isEmpty()) {
                author = story.getFanFictionAuthor();
            } else if (story.getAuthor() != null && story.getAuthor().getUsername() != null) {
                author = story.getAuthor().getUsername();
            }
            if (author != null) {
                String authorText = BaseApplication.getAppContext().getString(R.string.story_item_by) + "<b>" + author + "</b>";
                viewHolder.storyAuthor.setTextValue(Html.fromHtml(authorText));
            } else {
                viewHolder.storyAuthor.setTextValue("");
            }
            viewHolder.storyTitle.setText(story.getTitle());
            // The saved read position is loaded from the local database on each bind and stored on
            // the story before progress is worked out.
            story.setReadPosition(DbUtils.ReadPositionAdapter.get(story.getId()));
            // The check on the word count keeps the division below from dividing by zero; with no
            // saved position the progress view is hidden.
            if (story.getReadPosition() != null && story.getWordsCount() > 0) {
                // Percent of words read, cut down to a whole number; for example, word index 250
                // of 1000 words gives 25.
                int progress = (int)(100f * ((float)story.getReadPosition().getWordIndex()) / ((float)story.getWordsCount()));
                viewHolder.storyProgress.setProgress(progress);
                viewHolder.storyProgress.setVisibility(View.VISIBLE);
            } else {
                viewHolder.storyProgress.setVisibility(View.GONE);
            }
            // Listeners are set again on every bind, so a recycled holder always acts on the story
            // it is showing now.
            viewHolder.storyFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(story.getId())) {
                        Intent readerIntent = new Intent(v.getContext(), ReaderActivity.class);
                        readerIntent.putExtra("ReaderStoryId", story.getId());
                        v.getContext().startActivity(readerIntent);
                    } else {
                        Utils.showToast(mContext, R.string.error_api_call);
                    }
                }
            });
            viewHolder.storyAuthor.setOnButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The cast needs mContext to be a FragmentActivity; a ClassCastException,
                        // like any other exception here, is caught, logged and shown as a toast.
                        new StoryPopupMenu((FragmentActivity)mContext, v, story).show();
                    } catch (Exception e) {
                        Timber.w("Error showing story menu: " + e.getMessage());
                        Utils.showToast(mContext, R.string.error_api_call);
                    }
                }
            });
        }
    }

    /**
     * A null user leaves the row as it was last bound.
     */
    private void setUserHolder(final ViewHolder holder, final User user) {
        if (user != null) {
            holder.userName.setText(user.getUsername());

            // Glide shows the placeholder while loading and also when the load fails.
            Glide.with(BaseApplication.getAppContext())
                    .load(user.getProfileImageUrl())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.user_placeholder)
                    .error(R.drawable.user_placeholder)
                    .into(holder.userAccountImage);

            holder.userContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent userIntent = new Intent(v.getContext(), UserActivity.class);
                    userIntent.putExtra("USER_ID_KEY", user.getId());
                    v.getContext().startActivity(userIntent);
                }
            });

            // The signed-in user's own row shows neither button; ids are compared ignoring case,
            // and an empty id on either side skips the match.
            String currentId = AppData.getCurrentId();
            if (!TextUtils.isEmpty(currentId) && !TextUtils.isEmpty(user.getId()) && currentId.equalsIgnoreCase(user.getId())) {
                holder.followButton.setVisibility(View.GONE);
                holder.unfollowButton.setVisibility(View.GONE);
            } else {
                // With no signed-in user this is false, so the follow button shows.
                boolean isFollowingUser = (AppData.getCurrentUser() != null) && AppData.getCurrentUser().isFollowing(user);
                holder.followButton.setVisibility(isFollowingUser ? View.GONE : View.VISIBLE);
                holder.unfollowButton.setVisibility(isFollowingUser ? View.VISIBLE : View.GONE);
                holder.followButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The button is disabled before the request so repeated taps cannot send
                        // duplicate requests; followUser re-enables it on every path.
                        holder.followButton.setEnabled(false);
                        followUser(holder.followButton, true, user);
                    }
                });
                holder.unfollowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.unfollowButton.setEnabled(false);
                        followUser(holder.unfollowButton, false, user);
                    }
                });
            }
        }
    }

    /**
     * A null reading list leaves the row as it was last bound.
     */
    private void setReadingListHolder(ViewHolder viewHolder, final ReadingList readingList) {
        if (readingList != null) {
            viewHolder.readingListTitle.setText(readingList.getTitle());
            // The count comes from the loaded story list when there is one, and from the stored
            // story count otherwise.
            int nbStories = (readingList.getStories() != null) ? readingList.getStories().size() : readingList.getNbStories();
            String storiesText = BaseApplication.getAppContext().getResources()
                    .getQuantityString(R.plurals.reading_list_stories, nbStories, nbStories)
                    .toUpperCase();
            // The number of digits in the count marks where the number style ends; for example, 12
            // gives 2, so characters 0 and 1 get the number style and the rest the label style.
            int startIndex = String.valueOf(nbStories).length();
            // The spans below assume the plural string begins with the count.
            Spannable sText = new SpannableString(storiesText);
            sText.setSpan(new TextAppearanceSpan(BaseApplication.getAppContext(),
                    R.style.NumberLabel), 0, startIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            sText.setSpan(new StyleSpan(Typeface.BOLD), 0, startIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            sText.setSpan(new TextAppearanceSpan(BaseApplication.getAppContext(),
                            R.style.TextLabel), startIndex,
                    storiesText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            viewHolder.readingListSize.setText(sText);
            // Without an owner image URL, any pending Glide load on this view is cancelled and the
            // placeholder is set.
            if (readingList.getOwner() != null && !TextUtils.isEmpty(readingList.getOwner().getProfileImageUrl())) {
                Glide.with(BaseApplication.getAppContext())
                        .load(readingList.getOwner().getProfileImageUrl())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.user_placeholder)
                        .error(R.drawable.user_placeholder)
                        .into(viewHolder.readingListOwnerImage);
            } else {
                // A recycled row may still show the avatar of an earlier owner.
                Glide.clear(viewHolder.readingListOwnerImage);
                viewHolder.readingListOwnerImage.setImageResource(R.drawable.user_placeholder);
            }
            viewHolder.readingListOwnerImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (readingList.getOwner() != null && !TextUtils.isEmpty(readingList.getOwner().getId())) {
                        Intent userIntent = new Intent(v.getContext(), UserActivity.class);
                        userIntent.putExtra("USER_ID_KEY", readingList.getOwner().getId());
                        v.getContext().startActivity(userIntent);
                    } else {
                        Timber.w("Null reading list owner id");
                        Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
                    }
                }
            });
            // The owner name is hidden, not left blank, when there is no owner or no username.
            if (readingList.getOwner() != null && !TextUtils.isEmpty(readingList.getOwner().getUsername())) {
                viewHolder.readingListOwnerName.setText(readingList.getOwner().getUsername());
                viewHolder.readingListOwnerName.setVisibility(View.VISIBLE);
            } else {
                viewHolder.readingListOwnerName.setVisibility(View.GONE);
            }
            viewHolder.readingListContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(readingList.getId())) {
                        Intent readingListIntent = new Intent(v.getContext(), ReadingListActivity.class);
                        readingListIntent.putExtra("ReadingListId", readingList.getId());
                        v.getContext().startActivity(readingListIntent);
                    } else {
                        Timber.w("Null reading list id");
                        Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
                    }
                }
            });
        }
    }

    /**
     * A null category leaves the row as it was last bound.
     */
    private void setCategoryHolder(ViewHolder holder, final Category category) {
        if (category != null) {
            holder.categoryTitle.setText(category.getTitle());
            // Locale.US keeps the count in plain ASCII digits whatever the device locale.
            holder.categoryStoriesNumber.setText(
                    String.format(Locale.US, "%d", category.getNbStories()));
            holder.categoryLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Posts the clicked category on the bus instead of starting an activity here.
                    BusProvider.getBus().post(new CategoryClickEvent(category));
                }
            });
        }
    }

    /**
     * Under type 15 the header shows a "more" button, and only when the section has items; in any
     * other mode it shows a sort button instead.
     */
    private void setStoryHeaderHolder(final ViewHolder holder) {
        holder.headerTitle.setText(mContext.getString(R.string.search_results_stories_title));
        // Both buttons get their visibility set on every bind, because a recycled header holder
        // may have come from the other mode.
        if (mAdapterType == 15) {
            holder.filterHeaderButton.setVisibility(View.GONE);
            holder.moreHeaderButton.setVisibility(
                    (mStories != null && !mStories.isEmpty()) ? View.VISIBLE : View.GONE);
        } else {
            holder.moreHeaderButton.setVisibility(View.GONE);
            holder.filterHeaderButton.setVisibility(View.VISIBLE);
            // The flag passed to SearchSortMenu is this section's search bit, 2 for stories.
            holder.filterHeaderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new SearchSortMenu(mContext, holder.filterHeaderButton,
                            2, mSearchSortListener);
                }
            });
        }
    }

    /**
     * Same pattern as the story header, using the user flag 1 for sorting.
     */
    private void setUserHeaderHolder(final ViewHolder holder) {
        holder.headerTitle.setText(mContext.getString(R.string.search_results_users_title));
        if (mAdapterType == 15) {
            holder.filterHeaderButton.setVisibility(View.GONE);
            holder.moreHeaderButton.setVisibility(
                    (mUsers != null && !mUsers.isEmpty()) ? View.VISIBLE : View.GONE);
        } else {
            holder.moreHeaderButton.setVisibility(View.GONE);
            holder.filterHeaderButton.setVisibility(View.VISIBLE);
            holder.filterHeaderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new SearchSortMenu(mContext, holder.filterHeaderButton,
                            1, mSearchSortListener);
                }
            });
        }
    }

    /**
     * Same pattern as the story header, using the reading list flag 4 for sorting.
     */
    private void setReadingListHeaderHolder(final ViewHolder holder) {
        holder.headerTitle.setText(mContext.getString(R.string.search_results_reading_lists_title));
        if (mAdapterType == 15) {
            holder.filterHeaderButton.setVisibility(View.GONE);
            holder.moreHeaderButton.setVisibility(
                    (mReadingLists != null && !mReadingLists.isEmpty()) ? View.VISIBLE : View.GONE);
        } else {
            holder.moreHeaderButton.setVisibility(View.GONE);
            holder.filterHeaderButton.setVisibility(View.VISIBLE);
            holder.filterHeaderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new SearchSortMenu(mContext, holder.filterHeaderButton,
                            4, mSearchSortListener);
                }
            });
        }
    }

    /**
     * Same pattern as the story header, using the category flag 8 for sorting.
     */
    private void setCategoryHeaderHolder(final ViewHolder holder) {
        holder.headerTitle.setText(mContext.getString(R.string.search_results_category_title));
        if (mAdapterType == 15) {
            holder.filterHeaderButton.setVisibility(View.GONE);
            holder.moreHeaderButton.setVisibility(
                    (mCategories != null && !mCategories.isEmpty()) ? View.VISIBLE : View.GONE);
        } else {
            holder.moreHeaderButton.setVisibility(View.GONE);
            holder.filterHeaderButton.setVisibility(View.VISIBLE);
            holder.filterHeaderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new SearchSortMenu(mContext, holder.filterHeaderButton,
                            8, mSearchSortListener);
                }
            });
        }
    }

    /**
     * The host RecyclerView needs this manager for its span lookup, which depends on this
     * adapter's row types.
     */
    public RecyclerView.LayoutManager getLayoutManager() {
        return mLayoutManager;
    }

    /**
     * Called from the constructor and from refreshItems, so the list is a snapshot taken at those
     * calls.
     */
    private void loadFollowers() {
        if (AppData.getCurrentUser() != null) {
            mFollowingUsers = AppData.getCurrentUser().getFollowingUsers();
        } else {
            mFollowingUsers = new ArrayList<>();
        }
    }

    /**
     * The button stays disabled from the click until one of the paths below re-enables it.
     */
    private void followUser(final Button button, final boolean shouldFollow, final User toFollow) {
        // Offline and signed-out cases end here with a toast and send no request.
        if (!Utils.isNetworkConnection()) {
            Utils.showToast(BaseApplication.getAppContext(), R.string.error_app_offline);
            button.setEnabled(true);
        } else if (TextUtils.isEmpty(AppData.getCurrentId())) {
            Utils.showToast(BaseApplication.getAppContext(), R.string.error_no_user);
            button.setEnabled(true);
        } else {
            // The continuation runs on the UI thread through Task.UI_THREAD_EXECUTOR, which it
            // needs because it touches views and the adapter.
            SubscriberHelper.followOrUnfollowAsync(shouldFollow, toFollow)
                    .continueWith(new Continuation<Void, Void>() {
                        @Override
                        public Void then(Task<Void> task) throws Exception {
                            // The button is re-enabled whether the request failed or not. Only a
                            // successful request rebinds; SubscriberHelper has already updated the
                            // local list.
                            button.setEnabled(true);
                            // A failed request shows a toast and does not rebind, so the buttons
                            // keep their state from before the tap.
                            if (task.isFaulted()) {
                                Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
                            } else {
                                notifyDataSetChanged();
                            }
                            return null;
                        }
                    }, Task.UI_THREAD_EXECUTOR);
        }
    }
}
