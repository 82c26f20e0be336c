package lorsanix.com.readupandroid.ui.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.helper.SubscriberDbHelper;
import lorsanix.com.readupandroid.helper.SubscriberHelper;
import lorsanix.com.readupandroid.model.User;
import lorsanix.com.readupandroid.model.enums.UserTabType;
import lorsanix.com.readupandroid.model.events.FollowClickEvent;
import lorsanix.com.readupandroid.network.TokenHelper;
import lorsanix.com.readupandroid.network.UrlHelper;
import lorsanix.com.readupandroid.provider.ApiParser;
import lorsanix.com.readupandroid.provider.BusProvider;
import lorsanix.com.readupandroid.ui.BaseApplication;
import lorsanix.com.readupandroid.ui.adapter.DrawerAdapter;
import lorsanix.com.readupandroid.ui.adapter.UserPagerAdapter;
import lorsanix.com.readupandroid.ui.fragment.AddReadingListFragment;
import lorsanix.com.readupandroid.ui.fragment.UserAboutFragment;
import lorsanix.com.readupandroid.ui.fragment.UserFollowersFragment;
import lorsanix.com.readupandroid.ui.fragment.UserFollowingFragment;
import lorsanix.com.readupandroid.ui.fragment.UserReadingListFragment;
import lorsanix.com.readupandroid.ui.fragment.interfaces.UserDataListener;
import lorsanix.com.readupandroid.ui.inheritance.BasePictureActivity;
import lorsanix.com.readupandroid.ui.inheritance.interfaces.FragmentStateCallback;
import lorsanix.com.readupandroid.ui.view.BlurredImageView;
import lorsanix.com.readupandroid.ui.view.RoundImageView;
import lorsanix.com.readupandroid.ui.view.SlidingTabLayout;
import lorsanix.com.readupandroid.util.AppData;
import lorsanix.com.readupandroid.util.DbUtils;
import lorsanix.com.readupandroid.util.UserUtils;
import lorsanix.com.readupandroid.util.Utils;
import lorsanix.com.readupandroid.util.ViewUtils;
import lorsanix.com.readupandroid.util.interfaces.ApiCallback;

/**
 * User Activity.
 */

public class UserActivity extends BasePictureActivity implements UserDataListener, FragmentStateCallback {

    // PROPERTIES RELATED TO FRAGMENTS:

    public static final String USER_ID_KEY = "USER_ID_KEY";
    /**
     * Optional extra; when absent the activity opens page 0, the about tab.
     */
    public static final String USER_TAB_OPEN_KEY = "USER_TAB_OPEN_KEY";

    // --------------
    // PROPERTIES RELATED TO API:
    // --------------

    private UserAboutFragment mUserAboutFragment;
    private UserFollowingFragment mUserFollowingFragment;
    private UserFollowersFragment mUserFollowersFragment;
    /**
     * Set once in getUserInformation by comparing the requested ID with the logged-in user's ID.
     * Menu, listeners, fetch tasks and tab behaviour all branch on it.
     */
    private boolean mIsCurrentUser;
    /**
     * Stays null for the current user's own profile. For another user it is null until
     * fetchUserAsync stores the parsed user from its background thread.
     */
    private User mOtherUser;

    // --------------
    // PROPERTIES RELATED TO UI:
    // --------------

    private TextView mActivityTitle;
    private BlurredImageView mBlurredImageView;
    private RoundImageView mUserProfileImg;
    private View mContentContainer;
    private FloatingActionButton mAddItemBtn;
    private Button mHeaderFollowButton;
    private Button mHeaderUnfollowButton;
    // Tabs:
    private SlidingTabLayout mTabLayout;
    private ViewPager mViewPager;
    /**
     * Null until initViewPager runs after a successful load, or after an offline load of the
     * current user's profile.
     */
    private UserPagerAdapter mAdapter;
    // Other:
    private View mProgressBar;

    /**
     * Launch this Activity with the correct UserID
     *
     * @param context the context reference.
     * @param userId the ID of the user.
     * @param tabToOpen the tab to open.
     */
    public static void launchActivity(Context context, String userId, int tabToOpen) {
        // Launch Activity.
        Intent userActivity = new Intent(context, UserActivity.class);
        userActivity.putExtra(USER_ID_KEY, userId);
        userActivity.putExtra(USER_TAB_OPEN_KEY, tabToOpen);
        context.startActivity(userActivity);
    }

    /**
     * Launch this Activity with the correct UserID
     *
     * @param context the context reference.
     * @param userId  the ID of the user.
     */
    public static void launchActivity(Context context, String userId) {
        // Launch Activity.
        Intent userActivity = new Intent(context, UserActivity.class);
        // No tab extra is written here, so getTabToOpenFromIntent returns 0 and the about tab
        // opens.
        userActivity.putExtra(USER_ID_KEY, userId);
        context.startActivity(userActivity);
    }

    /**
     * getUserInformation may call finish() inside onCreate, so it runs last, after the views and
     * toolbar are set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Call parent method.
        super.onCreate(savedInstanceState);

        // Set the layout.
        setContentView(R.layout.activity_user);

        // Get views.
        getViews();

        // Manage margins.
        setupAppBarLayoutMargins();

        // Setup the toolbar.
        setupToolbar();

        // Recover user information.
        getUserInformation();
    }

    /**
     * Registering in onStart and unregistering in onStop limits FollowClickEvent delivery to when
     * the activity is visible.
     */
    @Override
    public void onStart() {
        // Call parent method.
        super.onStart();

        // Register on Bus.
        BusProvider.getBus().register(this);
    }

    /**
     * mIsCurrentUser is already set in onCreate by the time this runs, so addListeners knows
     * whether to wire the follow buttons.
     */
    @Override
    protected void onResume() {
        // Call parent method.
        super.onResume();

        // Add the listeners on the UI.
        addListeners();
    }

    /**
     * Listeners are removed before the parent call, mirroring the order used in onResume.
     */
    @Override
    protected void onPause() {
        // Remove the listeners on the UI.
        removeListeners();

        // Call parent method.
        super.onPause();
    }

    @Override
    public void onStop() {
        // Unregister on Bus.
        BusProvider.getBus().unregister(this);

        // Call parent method.
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Remove listeners.
        if (mViewPager != null) {
            // Drops the page listener added in initViewPager. That anonymous listener holds a
            // reference to this activity.
            mViewPager.clearOnPageChangeListeners();
        }

        // Call parent method.
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Call parent method.
        super.onConfigurationChanged(newConfig);

        // Manage orientation.
        mTabLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    // Runs once, after the first layout pass with the new configuration, so the
                    // dimensions reread in manageOrientation match the new orientation.
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    @Override
                    public void onGlobalLayout() {
                        manageOrientation();
                        // removeGlobalOnLayoutListener is the only removal method before API 16.
                        // Removing the listener keeps it from running on every later layout.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            mTabLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            mTabLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                });
    }

    // --------------
    // CHANGE ORIENTATION
    // --------------

    private void manageOrientation() {
        // Refresh values.
        setupAppBarLayoutMargins();

        // Refresh other.
        mTabLayout.refreshLayoutSize();
    }

    // --------------
    // USER ID
    // --------------

    /**
     * Retrieve {@link Intent} parameters to see if a tab to open has been set.
     *
     * @param intent the activity intent that may contains extra data.
     * @return the id of the tab to open.
     */
    private int getTabToOpenFromIntent(Intent intent) {
        // Recover tab id.
        if (intent != null) {
            // Same lookup as the user ID: a null intent or a missing key both fall through to the
            // default.
            Bundle extras = intent.getExtras();
            if ((extras != null) && (extras.containsKey(USER_TAB_OPEN_KEY))) {
                return extras.getInt(USER_TAB_OPEN_KEY);
            }
        }

        // Page 0 is the about tab, the first page added in initViewPager.
        return UserTabType.STATE_ABOUT;
    }

    /**
     * Retrieve {@link Intent} parameters to see if a user ID has been set.
     *
     * @param intent the activity intent that may contains extra data.
     * @return the id of the user.
     */
    private String getUserIdFromIntent(Intent intent) {
        // Recover user ID.
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if ((extras != null) && (extras.containsKey(USER_ID_KEY))) {
                // The key can be present with a null value. getUserInformation treats null and
                // empty the same way.
                return extras.getString(USER_ID_KEY);
            }
        }

        // Try deep linking.
        return getUserFromDeepLinking(intent);
    }

    /**
     * Retrieve the user ID from a deep link, if not logged in, go to the login screen.
     *
     * @param intent the deep link intent.
     * @return the user ID if deep liking successful or NULL.
     */
    @Nullable
    private String getUserFromDeepLinking(Intent intent) {
        // Checking the intent.
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            // Check the current user.
            if (DbUtils.getAppUser() == null) {

                // Show message.
                Utils.showToast(this, R.string.login_error_not_logged_in);

                // Launch Login Activity.
                startActivity(new Intent(this, LoginActivity.class));
                // Without a stored app user the activity closes and opens login. The null return
                // then also makes getUserInformation show error_no_user and call finish.
                finish();
                return null;
            }
            Uri uri = intent.getData();
            // The last path segment is the user ID. For example, a path ending in /users/abc123
            // yields "abc123".
            return uri.getLastPathSegment();
        }
        return null;
    }

    // --------------
    // CURRENT USER
    // --------------

    /**
     * Return the current user ID
     *
     * @return the current user ID.
     */
    private String getCurrentUserId() {
        User currentUser = AppData.getCurrentUser();
        // Null when no user is stored. getUserInformation then closes the activity.
        return currentUser == null ? null : currentUser.getId();
    }

    // --------------
    // INITIAL UI
    // --------------

    /**
     * Setup correct margins.
     */
    private void setupAppBarLayoutMargins() {
        // Get views.
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        LinearLayout userHeaderContent = (LinearLayout) findViewById(R.id.user_header_content);
        RelativeLayout tabsContainer = (RelativeLayout) findViewById(R.id.tabs_container);
        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.tabs);

        // Get values.
        int appBarSize = (int) getResources().getDimension(R.dimen.reader_backdrop_height);
        int toolbarHeightDouble = (int) getResources().getDimension(R.dimen.reader_bar_height_double);
        int toolbarHeight = (int) getResources().getDimension(R.dimen.reader_bar_height);
        int userHeaderHeight = (int) getResources().getDimension(R.dimen.reader_story_height);
        int userHeaderMarginTop = (int) getResources().getDimension(R.dimen.reader_bar_height);
        int tabsContainerMarginTop = (int) getResources().getDimension(R.dimen.reader_tabs_translation);

        // Manage margins.
        ViewGroup.LayoutParams appBarParams = appBarLayout.getLayoutParams();
        appBarParams.height = appBarSize;
        appBarLayout.setLayoutParams(appBarParams);

        // The toolbar and the tabs container both get the double bar height. The tabs inside the
        // container get the single bar height.
        ViewGroup.MarginLayoutParams toolbarParams = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
        toolbarParams.height = toolbarHeightDouble;
        toolbar.setLayoutParams(toolbarParams);

        ViewGroup.MarginLayoutParams userHeaderContentParams = (ViewGroup.MarginLayoutParams) userHeaderContent.getLayoutParams();
        userHeaderContentParams.height = userHeaderHeight;
        userHeaderContentParams.topMargin = userHeaderMarginTop;
        userHeaderContent.setLayoutParams(userHeaderContentParams);

        ViewGroup.MarginLayoutParams tabsContainerParams = (ViewGroup.MarginLayoutParams) tabsContainer.getLayoutParams();
        tabsContainerParams.height = toolbarHeightDouble;
        tabsContainerParams.topMargin = tabsContainerMarginTop;
        tabsContainer.setLayoutParams(tabsContainerParams);

        ViewGroup.MarginLayoutParams tabsParams = (ViewGroup.MarginLayoutParams) slidingTabLayout.getLayoutParams();
        tabsParams.height = toolbarHeight;
        slidingTabLayout.setLayoutParams(tabsParams);

        // Layout.
        tabsContainer.requestLayout();
    }

    /**
     * Setup the toolbar.
     */
    private void setupToolbar() {
        // Set the toolbar as action bar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Must come before getSupportActionBar, which would otherwise return no toolbar-backed
        // bar.
        setSupportActionBar(toolbar);

        // Back button.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Get and initialize the views of this activity.
     */
    private void getViews() {
        // Header.
        mActivityTitle = (TextView) findViewById(R.id.user_title);
        mBlurredImageView = (BlurredImageView) findViewById(R.id.user_account_background);
        mUserProfileImg = (RoundImageView) findViewById(R.id.user_account_image);
        mContentContainer = findViewById(R.id.user_content);
        mProgressBar = findViewById(R.id.user_progress_bar);

        // Add item.
        mAddItemBtn = (FloatingActionButton) findViewById(R.id.user_action_button);

        // Buttons.
        mHeaderFollowButton = (Button) findViewById(R.id.user_follow_button);
        mHeaderUnfollowButton = (Button) findViewById(R.id.user_unfollow_button);

        // Viewpager.
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mTabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
    }

    /**
     * Retrieve the correct user thanks to the {@link Intent} extras information:
     * the user ID.
     */
    private void getUserInformation() {
        // Retrieve the user ID from the intent.
        String userId = getUserIdFromIntent(getIntent());
        // Covers a null ID from a failed deep link as well as an empty extra.
        if (TextUtils.isEmpty(userId)) {
            Utils.showToast(BaseApplication.getAppContext(), R.string.error_no_user);
            finish();
            return;
        }

        // Check the current user.
        String currentUserId = getCurrentUserId();
        // A profile can only be shown with a logged-in user, because the ID comparison below needs
        // the current user's ID.
        if (TextUtils.isEmpty(currentUserId)) {
            Utils.showToast(BaseApplication.getAppContext(), R.string.error_no_current_user);
            finish();
            return;
        }

        // Check is current user.
        mIsCurrentUser = userId.equals(currentUserId);

        // Download user information.
        apiCallToDownloadUserInformation(userId);
    }

    /**
     * Setup the on clicklisteners for the views.
     */
    private void addListeners() {
        // Profile picture listener.
        mUserProfileImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });

        // Follow user.
        if (!mIsCurrentUser) {
            // Follow buttons are only wired for other users. Both buttons share one handler, which
            // decides the action from the loaded follower list.
            View.OnClickListener subscriberClicked = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disable button.
                    v.setEnabled(false);

                    // Perform API call to follow or unfollow person.
                    if (mOtherUser.getFollowerUsers() != null && mOtherUser.getFollowerUsers().contains(AppData.getCurrentUser())) {
                        // false means unfollow. It is chosen when the current user is found in the
                        // profile's follower list. apiCallToFollowUnfollowUser re-enables the
                        // buttons on every path.
                        apiCallToFollowUnfollowUser(mHeaderFollowButton, mHeaderUnfollowButton, false, mOtherUser);
                    } else {
                        apiCallToFollowUnfollowUser(mHeaderFollowButton, mHeaderUnfollowButton, true, mOtherUser);
                    }
                }
            };
            // These listeners are cleared in onPause and reattached in onResume.
            mHeaderFollowButton.setOnClickListener(subscriberClicked);
            mHeaderUnfollowButton.setOnClickListener(subscriberClicked);
        }

        // Add button.
        mAddItemBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Page indices follow the add order in initViewPager: 0 is about (save), 1 is
                // reading lists (add). Other pages do nothing on click.
                if (mViewPager.getCurrentItem() == UserTabType.STATE_ABOUT) {
                    // Save user information.
                    mUserAboutFragment.save();

                } else if (mViewPager.getCurrentItem() == UserTabType.STATE_READING_LIST) {
                    // Add reading list.
                    AddReadingListFragment.newInstance().show(getSupportFragmentManager(), "TAG23");
                }
            }
        });
    }

    /**
     * Remove the on clicklisteners for the views.
     */
    private void removeListeners() {
        // Add button.
        mAddItemBtn.setOnClickListener(null);

        // Follow user buttons.
        mHeaderFollowButton.setOnClickListener(null);
        mHeaderUnfollowButton.setOnClickListener(null);

        // Profile picture listener.
        mUserProfileImg.setOnClickListener(null);
    }

    /**
     * Initialize the correct data and UI.
     */
    private void initUIAfterApiCall() {
        // Init user.
        User user = mIsCurrentUser ? AppData.getCurrentUser() : mOtherUser;

        // Refresh options.
        supportInvalidateOptionsMenu();

        // Init title.
        refreshActivityTitle();

        // Init follow buttons.
        ViewUtils.updateFollowBtnWithState(mHeaderFollowButton, mHeaderUnfollowButton, AppData.getCurrentUser(), user);

        // Init floating button.
        if (mIsCurrentUser) {

            // Hide the follow button for you.
            ((View) mHeaderFollowButton.getParent()).setVisibility(View.GONE);

            // Display floating button.
            displayFloatingButton();

        } else {
            // For other users the button is always hidden. onNewPageDisplayed never shows it for
            // them.
            hideFloatingButton();
        }

        // Init profile picture.
        Glide.with(this)
                .load(user.getProfileImageUrl())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.user_placeholder)
                .error(R.drawable.user_placeholder)
                .into(new SimpleTarget<GlideDrawable>() {
                    // The same loaded drawable feeds both the round avatar and the blurred header.
                    // On a load error the placeholder is shown instead.
                    @Override
                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                        mUserProfileImg.setImageDrawable(resource);
                        mBlurredImageView.setImageDrawable(resource);
                    }
                });

        // Init view pager with fragments.
        initViewPager();

        // Remove loading bar.
        mProgressBar.setVisibility(View.GONE);
        // Content is revealed only after the user data and tabs are ready.
        mContentContainer.setVisibility(View.VISIBLE);
    }

    private void refreshActivityTitle() {
        // Refresh title.
        User user = mIsCurrentUser ? AppData.getCurrentUser() : mOtherUser;
        ViewUtils.setTextSafeWithFirstLetterUppercase(mActivityTitle, user.getUsername());
    }

    /**
     * Init the viewpager with the correct number of Fragment Tabs.
     */
    private void initViewPager() {
        // Get the correct User.
        User user = mIsCurrentUser ? AppData.getCurrentUser() : mOtherUser;

        // Setup viewpager adapter.
        mViewPager.setOffscreenPageLimit(4);
        // With an offscreen limit of 4 and only four pages, every tab fragment stays attached.
        // This lets save() and title updates reach fragments that are not on screen.
        mAdapter = new UserPagerAdapter(getSupportFragmentManager());

        // Add tab: about.
        mUserAboutFragment = UserAboutFragment.newInstance();
        // The add order fixes positions 0–3. updateTabsTitle, the floating button click handler
        // and onNewPageDisplayed all rely on these indices.
        mAdapter.addFragment(mUserAboutFragment, UserAboutFragment.getTitleForTab(this));

        // Add tab: reading lists.
        mAdapter.addFragment(UserReadingListFragment.newInstance(), UserReadingListFragment.getTitleForTab(this, user.getNbReadingLists()));

        // Add tab: following.
        mUserFollowingFragment = UserFollowingFragment.newInstance();
        // Counts come from setFollowing and setFollowers in the fetch tasks, or from stored data
        // when offline.
        mAdapter.addFragment(mUserFollowingFragment, UserFollowingFragment.getTitleForTab(this, user.getFollowing()));

        // Add tab: followers.
        mUserFollowersFragment = UserFollowersFragment.newInstance();
        mAdapter.addFragment(mUserFollowersFragment, UserFollowersFragment.getTitleForTab(this, user.getFollowers()));

        // Refresh adapter.
        mViewPager.setAdapter(mAdapter);

        // Add the tabs.
        mTabLayout.setViewPager(mViewPager);

        // Add listener.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // During a drag this fires repeatedly with the page left of the scroll offset, so
                // the button can update before a page is selected.
                onNewPageDisplayed(position);
            }

            @Override
            public void onPageSelected(int position) {
                onNewPageDisplayed(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            /**
             * Call on every new or reselected page.
             * @param position the page displayed.
             */
            private void onNewPageDisplayed(int position) {
                // Only the current user's own profile shows the floating button: save on page 0,
                // add on page 1, hidden on pages 2 and 3.
                if (mIsCurrentUser) {
                    if (position == UserTabType.STATE_ABOUT) {
                        mAddItemBtn.setImageResource(R.drawable.ic_save_white_48dp);
                        displayFloatingButton();

                    } else if (position == UserTabType.STATE_READING_LIST) {
                        mAddItemBtn.setImageResource(R.drawable.ic_add_white_48dp);
                        displayFloatingButton();

                    } else if (position == UserTabType.STATE_FOLLOWING) {
                        // The icon is cleared when hidden, so it cannot show mid-animation.
                        mAddItemBtn.setImageDrawable(null);
                        hideFloatingButton();

                    } else if (position == UserTabType.STATE_FOLLOWERS) {
                        mAddItemBtn.setImageDrawable(null);
                        hideFloatingButton();
                    }
                }
            }
        });

        // Init current tab.
        mViewPager.setCurrentItem(getTabToOpenFromIntent(getIntent()));
    }

    /**
     * Display the floating action button.
     */
    private void displayFloatingButton() {
        // Translation 0 returns the button to its laid-out position.
        mAddItemBtn.animate()
                .translationX(0)
                .setInterpolator(new DecelerateInterpolator(2))
                .start();
    }

    /**
     * Hide the floating action button.
     */
    private void hideFloatingButton() {
        // Slides the button left by twice its width; for example, 56px wide becomes -112px. Before
        // layout the width is 0, so the button does not move.
        mAddItemBtn.animate()
                .translationX(mAddItemBtn.getWidth() * -2)
                .setInterpolator(new AccelerateInterpolator(2))
                .start();
    }

    /**
     * Perform the necessary API calls to get all the information needed by: the user,
     * Following, Followers.
     *
     * @param userId the ID of the user.
     */
    private void apiCallToDownloadUserInformation(final String userId) {
        // Check if network available.
        boolean hasNetwork = Utils.isNetworkConnection();
        // Offline, your own profile is built from stored data only. Another user's profile cannot
        // load offline, so the activity closes.
        if (mIsCurrentUser && !hasNetwork) {
            Utils.showToast(BaseApplication.getAppContext(), R.string.offline_mode);
            initUIAfterApiCall();

        } else if (!mIsCurrentUser && !hasNetwork) {
            Utils.showToast(BaseApplication.getAppContext(), R.string.error_app_offline);
            finish();

        } else {
            // Fetch user.
            fetchUserAsync(userId)
                    // Fetch other information.
                    .onSuccessTask(new Continuation<Void, Task<Void>>() {
                        // Runs only if fetchUserAsync succeeded, so mOtherUser is already set for
                        // other users. The following and followers calls run in parallel, and
                        // whenAll faults if either one fails.
                        @Override
                        public Task<Void> then(Task<Void> task) throws Exception {
                            // Fetch everything async.
                            ArrayList<Task<Void>> tasks = new ArrayList<>();
                            User user = mIsCurrentUser ? AppData.getCurrentUser() : mOtherUser;
                            tasks.add(fetchFollowingAsync(user.getId()));
                            tasks.add(fetchFollowersAsync(user.getId()));
                            return Task.whenAll(tasks);
                        }
                    })
                    // Launch UI.
                    .continueWith(new Continuation<Void, Void>() {
                        @Override
                        public Void then(Task<Void> task) throws Exception {
                            // continueWith runs on success and on failure. A failure in any
                            // earlier step arrives here faulted, and the activity closes.
                            // Nothing is shown once the user has closed it.
                            if (isFinishing()) {
                                return null;
                            }
                            if (task.isFaulted()) {
                                // Show message.
                                Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
                                finish();
                            } else {
                                // Init UI.
                                initUIAfterApiCall();
                            }
                            return null;
                        }
                    }, Task.UI_THREAD_EXECUTOR);
        }
    }

    /**
     * Perform the API call to get the user information.
     *
     * @param userId the ID of the user.
     * @return the task to wait for complete.
     */
    public Task<Void> fetchUserAsync(final String userId) {
        // Runs off the UI thread. The mOtherUser written here is read only by continuations that
        // start after this task completes.
        return Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Perform web call.
                String url = UrlHelper.getUserUrl(userId);
                JsonObject result = TokenHelper
                        .doCall(Ion.with(BaseApplication.getAppContext())
                                .load(url));

                // Parse and recover user.
                User user = ApiParser.parseUser(result);

                // Save user in DB.
                if (mIsCurrentUser) {
                    // The current user is stored through saveAppUser. Other users are kept in
                    // mOtherUser and saved to the users table.
                    DbUtils.saveAppUser(user);
                } else {
                    mOtherUser = user;
                    DbUtils.UsersAdapter.save(user);
                }

                return null;
            }
        });
    }

    /**
     * Perform the API call to get all the information about who the user is following.
     *
     * @param userId the ID of the user.
     * @return the task to wait for complete.
     */
    public Task<Void> fetchFollowingAsync(final String userId) {
        return Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Perform web call.
                String url = UrlHelper.getFollowUrl(userId);
                JsonObject result = TokenHelper
                        .doCall(Ion.with(BaseApplication.getAppContext())
                                .load(url));

                // Parse follow list.
                List<User> followingList = ApiParser.parseListOfUsers(result);

                // Get the correct users.
                User user = mIsCurrentUser ? AppData.getCurrentUser() : mOtherUser;

                // Save in app.
                if (mIsCurrentUser) {
                    // Only the current user's following list is kept in app data and the database.
                    AppData.setFollowingWithUserObject(followingList);
                    SubscriberDbHelper.saveMyFollowing(user.getId(), followingList);
                }

                // Following count.
                if (user.getFollowingUsers() != null) {
                    // Clearing empties the previous list object in place, so any other holder of
                    // that same list sees it empty too.
                    user.getFollowingUsers().clear();
                }
                user.setFollowingUsers(followingList);
                // A null list counts as 0 following.
                user.setFollowing(followingList != null ? followingList.size() : 0);

                return null;
            }
        });
    }

    /**
     * Perform the API call to get all the information about who the user's followers are.
     *
     * @param userId the ID of the user.
     * @return the task to wait for complete.
     */
    public Task<Void> fetchFollowersAsync(final String userId) {
        return Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Perform web call.
                String url = UrlHelper.getFollowersUrl(userId);
                JsonObject result = TokenHelper
                        .doCall(Ion.with(BaseApplication.getAppContext())
                                .load(url));

                // Parse follow list.
                List<User> followersList = ApiParser.parseListOfUsers(result);

                // Get the correct users.
                User user = mIsCurrentUser ? AppData.getCurrentUser() : mOtherUser;

                // Save in app.
                if (mIsCurrentUser) {
                    // As for following, only the current user's followers are persisted.
                    AppData.setFollowersWithUserObject(followersList);
                    SubscriberDbHelper.saveMyFollowers(user.getId(), followersList);
                }

                // Followers count.
                if (user.getFollowerUsers() != null) {
                    user.getFollowerUsers().clear();
                }
                user.setFollowerUsers(followersList);
                // A null list counts as 0 followers.
                user.setFollowers(followersList != null ? followersList.size() : 0);

                return null;
            }
        });
    }

    /**
     * Perform the follow or unfollow API call.
     *
     * @param followButton   the follow button to disable or to update its state.
     * @param unfollowButton the unfollow button to disable or to update its state.
     * @param follow         the follow event.
     * @param userStar    the user selected.
     */
    private void apiCallToFollowUnfollowUser(final TextView followButton, final TextView unfollowButton, final boolean follow, final User userStar) {
        // Check if network available.
        boolean hasNetwork = Utils.isNetworkConnection();
        // Both buttons are re-enabled here because the click handler disabled one before calling.
        if (!hasNetwork) {
            Utils.showToast(BaseApplication.getAppContext(), R.string.error_app_offline);
            followButton.setEnabled(true);
            unfollowButton.setEnabled(true);

        } else {
            // Perform request.
            SubscriberHelper.followOrUnfollowAsync(follow, userStar)
                    .continueWith(new Continuation<Void, Void>() {
                        @Override
                        public Void then(Task<Void> task) throws Exception {
                            // Runs on the UI thread via UI_THREAD_EXECUTOR, so views and the
                            // adapter can be touched here.
                            if (task.isFaulted()) {
                                // Show message.
                                Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
                            } else {

                                // Update tab titles.
                                mAdapter.notifyDataSetChanged();
                                // Tab titles are rebuilt from the counts the user object now
                                // holds.
                                updateTabsTitle();

                                // Update button state.
                                ViewUtils.updateFollowBtnWithState(followButton, unfollowButton, AppData.getCurrentUser(), userStar);
                            }
                            // Re-enabled on both success and failure, so the buttons never stay
                            // disabled.
                            followButton.setEnabled(true);
                            unfollowButton.setEnabled(true);
                            return null;
                        }
                    }, Task.UI_THREAD_EXECUTOR);
        }
    }

    // --------------
    // OPTIONS
    // --------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (mIsCurrentUser) {
            // Before another user's data loads, mOtherUser is null and no menu is inflated.
            // initUIAfterApiCall invalidates the menu so it is rebuilt afterwards.
            getMenuInflater().inflate(R.menu.current_user_menu, menu);
        } else if (mOtherUser != null) {
            // Block state comes from the local database and picks which of the two menus is shown.
            if (DbUtils.isBlocked(mOtherUser.getId())) {
                getMenuInflater().inflate(R.menu.user_menu_unblock, menu);
            } else {
                getMenuInflater().inflate(R.menu.user_menu_block, menu);
            }
        }

        // Hide the write story button.
        if (menu != null && menu.size() > 0) {
            // The write-story item is hidden in whichever menu was inflated. The loop stops at the
            // first match.
            for (int i = 0; i < menu.size(); i++) {
                MenuItem menuItem = menu.getItem(i);
                if (menuItem.getItemId() == R.id.action_write_story) {
                    menuItem.setVisible(false);
                    return true;
                }
            }
            return true;
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Get the right user.
        User user = mIsCurrentUser ? AppData.getCurrentUser() : mOtherUser;

        // Check item id.
        switch (item.getItemId()) {
            // Home closes this activity rather than navigating to a parent.
            case android.R.id.home:
                finish();
                return true;

            case R.id.action_unblock:
                UserUtils.unblockUser(this, user, new ApiCallback() {
                    @Override
                    public void onError(int code, Exception e) {

                    }

                    @Override
                    public void onSuccess(int code, JsonElement response) {
                        // Rebuilding the menu swaps block and unblock. On error the menu is left
                        // unchanged.
                        invalidateOptionsMenu();
                    }
                });
                return true;

            case R.id.action_block:
                UserUtils.blockUser(this, user, new ApiCallback() {
                    @Override
                    public void onError(int code, Exception e) {

                    }

                    @Override
                    public void onSuccess(int code, JsonElement response) {
                        invalidateOptionsMenu();
                    }
                });
                return true;

            case R.id.action_share:
                Utils.shareData(this, user);
                return true;

            case R.id.action_write_story:
                WriteStoryActivity.launch(this);
                return true;

            case R.id.action_message:
                // Opens the conversation with the displayed user's ID.
                startActivity(MainActivity.newInstanceForConversation(this, user.getId()));
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // --------------
    // USER DATA LISTENER
    // --------------

    @Override
    public User getProfileUser() {
        // Null for another user until fetchUserAsync has completed.
        return mIsCurrentUser ? AppData.getCurrentUser() : mOtherUser;
    }

    @Override
    public boolean isCurrentUser() {
        return mIsCurrentUser;
    }

    @Override
    public void updateTabsTitle() {
        // Get the right user.
        User user = mIsCurrentUser ? AppData.getCurrentUser() : mOtherUser;

        // Refresh title.
        mAdapter.updateTitle(UserTabType.STATE_ABOUT, UserAboutFragment.getTitleForTab(this));
        // Indices must match the add order in initViewPager.
        mAdapter.updateTitle(UserTabType.STATE_READING_LIST, UserReadingListFragment.getTitleForTab(this, user.getNbReadingLists()));
        mAdapter.updateTitle(UserTabType.STATE_FOLLOWING, UserFollowingFragment.getTitleForTab(this, user.getFollowing()));
        mAdapter.updateTitle(UserTabType.STATE_FOLLOWERS, UserFollowersFragment.getTitleForTab(this, user.getFollowers()));

        // Update header.
        mTabLayout.refreshTitle(mAdapter);
    }

    @Override
    public boolean updateUserWithNewPicture() {
        // Only your own picture is uploaded; on another profile the chosen one is a local preview.
        return mIsCurrentUser;
    }

    @Override
    public void onUserUpdated() {
        // Init title.
        refreshActivityTitle();
    }

    // --------------
    // FOLLOW EVENT
    // --------------

    @SuppressWarnings("unused")
    @Subscribe
    public void onFollowClickEvent(FollowClickEvent event) {
        // Perform API call to follow or unfollow person.
        apiCallToFollowUnfollowUser(event.followButton, event.unfollowButton, event.follow, event.userStar);
    }

    // --------------
    // FRAGMENT CALLBACK
    // --------------

    @Override
    public void onFragmentAttached(int fragmentUID) {

    }

    @Override
    public void onFragmentDetached(int fragmentUID) {

    }

    @Override
    public BlurredImageView getProfileBlurredView() {
        return mBlurredImageView;
    }

    @Override
    public ImageView getProfileImageView() {
        return mUserProfileImg;
    }

    @Override
    public DrawerAdapter getDrawerToRefresh() {
        // Returns null; this activity supplies no DrawerAdapter.
        return null;
    }
}
