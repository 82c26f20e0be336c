/*
 * Shows one reading list. Its id comes either from an extra under READING_LIST_ID_KEY or from a
 * VIEW link whose path starts with /r/, and loadReadingList fetches it through downloadReadingList
 * before initUI fills in the title, owner, follow buttons, images and a story fragment. The parsed
 * list is kept in mReadingList, which initUI, initFollow, openUser and followUser read, so those
 * steps only make sense once a list is set. While started, the activity listens on the event bus
 * and closes itself when the list on screen is removed. It reports whether the collapsing toolbar
 * is collapsed through a flag kept current by an app bar offset listener.
 */
package lorsanix.com.readupandroid.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.squareup.otto.Subscribe;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.helper.SubscriberHelper;
import lorsanix.com.readupandroid.model.ReadingList;
import lorsanix.com.readupandroid.model.events.ReadingListRemoved;
import lorsanix.com.readupandroid.network.TokenHelper;
import lorsanix.com.readupandroid.network.UrlHelper;
import lorsanix.com.readupandroid.provider.ApiParser;
import lorsanix.com.readupandroid.provider.BusProvider;
import lorsanix.com.readupandroid.ui.BaseApplication;
import lorsanix.com.readupandroid.ui.activity.interfaces.ToolbarCollapsedListener;
import lorsanix.com.readupandroid.ui.fragment.OnlineStoriesFragment;
import lorsanix.com.readupandroid.ui.inheritance.BaseActivity;
import lorsanix.com.readupandroid.ui.view.BlurredImageView;
import lorsanix.com.readupandroid.util.AppData;
import lorsanix.com.readupandroid.util.DbUtils;
import lorsanix.com.readupandroid.util.ImageBuilder;
import lorsanix.com.readupandroid.util.UserUtils;
import lorsanix.com.readupandroid.util.Utils;

import timber.log.Timber;

/**
 * Reading List View Activity
 */
public class ReadingListActivity extends BaseActivity implements ToolbarCollapsedListener {
    /**
     * Intent extra key for the id of the list to show; when the extras contain it, any VIEW link
     * on the same intent is ignored.
     */
    public static final String READING_LIST_ID_KEY = "ReadingListId";

    /**
     * Null until the download callback parses a response; the UI setup and the click handlers
     * below read it.
     */
    private ReadingList mReadingList;

    /**
     * Shown at the start of onCreate and hidden only at the end of initUI.
     */
    private View mLoadingLayout;
    private Button mFollowButton;
    private Button mUnFollowButton;

    /**
     * Read by isCollapsed and written by the offset listener from initToolbarCollapsedListener; it
     * stays false until the first offset change.
     */
    private boolean mIsToolbarCollapsed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reading_list);

        mLoadingLayout = findViewById(R.id.loading_layout);
        if (mLoadingLayout != null) {
            mLoadingLayout.setVisibility(View.VISIBLE);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Two entry routes: an explicit id extra, or a VIEW intent carrying a link; an intent with
        // neither loads nothing and leaves the loading layout showing.
        Intent startIntent = getIntent();
        if (startIntent != null) {
            Bundle extras = startIntent.getExtras();
            if (extras != null && extras.containsKey(READING_LIST_ID_KEY)) {
                // A key that is present with a null value still reaches loadReadingList, which
                // rejects it as empty and finishes.
                String readingListId = extras.getString(READING_LIST_ID_KEY, null);
                this.loadReadingList(readingListId);
            } else {
                String action = startIntent.getAction();
                if (action != null && action.equals(Intent.ACTION_VIEW)) {
                    // Opening by link needs a signed-in app user; otherwise the login screen is
                    // started and this activity finishes before any load.
                    if (DbUtils.getAppUser() == null) {
                        startActivity(new Intent(this, LoginActivity.class));
                        finish();
                        Utils.showToast(this, R.string.login_error_not_logged_in);
                        return;
                    }

                    Uri data = startIntent.getData();

                    if (data != null) {
                        String webPath = data.getPath();
                        Timber.e("PATH: " + webPath);
                        // Link path has the form /r/{readingListId}[/...]
                        if (webPath.startsWith("/r/")) {
                            // Example: for /r/abc12/stories, dropping the three-character prefix
                            // gives abc12/stories and the cut at the first slash leaves abc12; a
                            // bare /r/ gives an empty id that loadReadingList rejects.
                            String readingListId = webPath.substring(3);
                            if (readingListId.indexOf("/") > 0) {
                                readingListId = readingListId.substring(0, readingListId.indexOf("/"));
                            }
                            this.loadReadingList(readingListId);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Registered only between onStart and onStop, so removal events are handled only while
            // the activity is started; a failure to register or unregister is logged instead of
            // thrown.
            BusProvider.getBus().register(this);
            Timber.d("Bus Event Register");
        } catch (Exception exception) {
            Timber.e("Bus Register Error: " + exception.getMessage());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            BusProvider.getBus().unregister(this);
            Timber.d("Bus Event Unregister");
        } catch (Exception exception) {
            Timber.e("Bus Unregister Error: " + exception.getMessage());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean consumed;
        switch (itemId) {
            // The up arrow only closes this activity and does not start any parent screen.
            case android.R.id.home:
                finish();
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    @Override
    public void onFragmentAttached(int fragmentUID) {
        Timber.d("Fragment attached " + fragmentUID);
    }

    @Override
    public void onFragmentDetached(int fragmentUID) {
        Timber.d("Fragment detached " + fragmentUID);
    }

    /**
     * Delivered by the bus while registered; an event without a list or an id, or one arriving
     * before a list is loaded, is ignored.
     */
    @Subscribe
    public void onReadingListRemovedEvent(ReadingListRemoved event) {
        if (event == null || event.readingList == null) {
            Timber.w("Received null reading list");
            return;
        }

        Timber.d("Received removed reading list event");

        if (TextUtils.isEmpty(event.readingList.getId())) {
            return;
        }

        if (mReadingList == null || TextUtils.isEmpty(mReadingList.getId())) {
            return;
        }

        // Ids are compared case-insensitively; a match means the list on screen was removed, so
        // the screen closes.
        if (mReadingList.getId().equalsIgnoreCase(event.readingList.getId())) {
            Timber.i("Current Reading List removed");
            finish();
        }
    }

    @Override
    public boolean isCollapsed() {
        return mIsToolbarCollapsed;
    }

    /**
     * Loads reading list
     *
     * @param readingListId Reading List Id
     */
    private void loadReadingList(String readingListId) {
        // A null or empty id, from an empty extra or a link like /r/, shows a generic error and
        // closes the screen.
        if (TextUtils.isEmpty(readingListId)) {
            Timber.e("Invalid reading list id");
            // Show generic error
            Utils.showToast(this, R.string.error_api_call);

            finish();
            return;
        }

        // A list already held is shown directly; otherwise initUI runs only from the download
        // callback, after a successful parse.
        if (mReadingList == null) {
            // Download reading list
            downloadReadingList(readingListId);
        } else {
            this.initUI();
        }
    }

    /**
     * Initialize User Interface
     */
    private void initUI() {
        Timber.i("Initializing Reading List");

        // Rebuilds the options menu now that list data is available.
        supportInvalidateOptionsMenu();

        // Get views
        final TextView title = (TextView) findViewById(R.id.reading_list_title);
        final TextView owner = (TextView) findViewById(R.id.reading_list_owner);
        final BlurredImageView backDrop = (BlurredImageView) findViewById(R.id.backdrop);
        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.reading_list_fab);

        // All four views are used below, so a missing one closes the screen with a generic error
        // instead of failing later.
        if (title == null || fab == null || backDrop == null || owner == null) {
            Timber.e("Failed to load views");
            // Show generic error
            Utils.showToast(this, R.string.error_api_call);

            finish();
            return;
        }

        // Set title
        title.setText(mReadingList.getTitle());
        setTitle(mReadingList.getTitle());

        // initFollow reads the owner of mReadingList, so it has to run after the list is set.
        this.initFollow();

        this.initToolbarCollapsedListener();

        // The owner name is shown and clickable only when a username exists; otherwise the view is
        // removed from the layout.
        if (mReadingList.getOwner() != null && !TextUtils.isEmpty(mReadingList.getOwner().getUsername())) {
            owner.setText(mReadingList.getOwner().getUsername());
            owner.setVisibility(View.VISIBLE);
            owner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUser();
                }
            });
        } else {
            owner.setVisibility(View.GONE);
        }

        // Load user's profile image and set it as backdrop and fab image
        if (mReadingList.getOwner() != null && !TextUtils.isEmpty(mReadingList.getOwner().getProfileImageUrl())) {
            // Glide is bound to the application context, not to this activity. On success the fab
            // gets a round-cropped bitmap of the profile image and the backdrop gets the full
            // drawable.
            Glide.with(BaseApplication.getAppContext()).load(mReadingList.getOwner().getProfileImageUrl())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.user_placeholder)
                    .error(R.drawable.user_placeholder)
                    .into(new SimpleTarget<GlideDrawable>() {
                        @Override
                        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable>
                                glideAnimation) {
                            fab.setImageBitmap(ImageBuilder.getRoundBitmap(ImageBuilder.drawableToBitmap(resource)));
                            // Padding is cleared so the round image fills the button.
                            fab.setPadding(0, 0, 0, 0);
                            backDrop.setImageDrawable(resource);
                        }
                    });
        }

        // The fab opens the owner's profile, the same as tapping the owner name.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUser();
            }
        });

        // Add fragment
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, OnlineStoriesFragment.newInstance(mReadingList.getId()))
                .commitAllowingStateLoss();

        // Hidden last, after the story fragment for this list id is committed;
        // commitAllowingStateLoss lets that commit go ahead even if the download finished after
        // the activity state was saved.
        if (mLoadingLayout != null) {
            mLoadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Downloads reading list given its id
     *
     * @param readingListId Reading List Id
     */
    private void downloadReadingList(String readingListId) {
        // Offline, the method stops with a toast and makes no later retry, so the loading layout
        // stays in place.
        if (!Utils.isNetworkConnection()) {
            Timber.e("Could not make save story request");
            Utils.showToast(this, R.string.error_app_offline);
            return;
        }

        try {
            // The request for the list URL is sent through TokenHelper.doCallAsync; the callback
            // gets either an exception or the JSON body.
            TokenHelper.doCallAsync(Ion.with(BaseApplication.getAppContext())
                    .load(UrlHelper.getReadingListUrl(readingListId)), new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {
                    // Request errors only show a toast; the screen stays open.
                    if (e != null) {
                        Timber.e("Error loading reading list: " + e.getMessage());
                        // Show generic error
                        Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
                        return;
                    }

                    try {
                        // Parse reading list
                        mReadingList = ApiParser.parseReadingList(result);
                        // An exception thrown while parsing or inside initUI is caught below and
                        // reported as a generic error.
                        initUI();
                    } catch (Exception exception) {
                        Timber.e("Error parsing reading list response: " + exception.getMessage());
                        // Show generic error
                        Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
                    }
                }
            });
        } catch (Exception exception) {
            // Catches failures while building or sending the request, apart from the errors passed
            // to the callback.
            Timber.e("Failed to make api call: " + exception.getMessage());
            // Show generic error
            Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
        }
    }

    /**
     * initializes toolbar collapsed listener
     */
    private void initToolbarCollapsedListener() {
        final AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        final CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout)
                findViewById(R.id.collapsing_toolbar);
        // Without either view no listener is added and the flag stays false.
        if (appBarLayout == null || collapsingToolbar == null) {
            return;
        }

        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // verticalOffset is 0 when the bar is fully expanded and grows more negative as it
                // scrolls up. Example: a height of 600 and a minimum of 168 count as collapsed
                // from an offset of -432 onward, since 600 - 432 = 168.
                mIsToolbarCollapsed = collapsingToolbar.getHeight() + verticalOffset <= ViewCompat
                        .getMinimumHeight(collapsingToolbar);
            }
        });
    }

    /**
     * Initializes Follow buttons
     */
    private void initFollow() {
        mFollowButton = (Button) findViewById(R.id.reading_list_follow_button);
        mUnFollowButton = (Button) findViewById(R.id.reading_list_unfollow_button);
        if (mFollowButton == null || mUnFollowButton == null) {
            return;
        }

        // The reader's own lists show neither button and get no click handlers.
        if (UserUtils.isOwnReadingList(mReadingList)) {
            // Hide buttons
            mFollowButton.setVisibility(View.GONE);
            mUnFollowButton.setVisibility(View.GONE);
        } else {
            // With no current user, isFollowing is false and the Follow button shows.
            boolean isFollowing = AppData.getCurrentUser() != null && AppData.getCurrentUser().isFollowing(mReadingList
                    .getOwner());
            mFollowButton.setVisibility(isFollowing ? View.GONE : View.VISIBLE);
            mUnFollowButton.setVisibility(isFollowing ? View.VISIBLE : View.GONE);

            mFollowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled before the request so repeated taps cannot start a second one;
                    // followUser re-enables it on every outcome.
                    mFollowButton.setEnabled(false);
                    followUser(mFollowButton, true);
                }
            });
            mUnFollowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mUnFollowButton.setEnabled(false);
                    followUser(mUnFollowButton, false);
                }
            });
        }
    }

    /**
     * Opens User's Activity
     */
    private void openUser() {
        // Shared by the owner label and the fab; an owner without an id shows a generic error
        // instead of opening a profile.
        if (mReadingList.getOwner() == null || TextUtils.isEmpty(mReadingList.getOwner().getId())) {
            Timber.w("Null reading list owner id");
            Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
            return;
        }

        Intent userActivity = new Intent(ReadingListActivity.this, UserActivity.class);
        // The owner id is passed under the literal extra name USER_ID_KEY.
        userActivity.putExtra("USER_ID_KEY", mReadingList.getOwner().getId());
        startActivity(userActivity);
    }

    /**
     * Follows or Unfollows User
     *
     * @param button       Button to disable and enable with follow/unfollow
     * @param shouldFollow True follow, False otherwise
     */
    private void followUser(final Button button, final boolean shouldFollow) {
        // Each early exit re-enables the button that the click handler disabled.
        if (!Utils.isNetworkConnection()) {
            Utils.showToast(BaseApplication.getAppContext(), R.string.error_app_offline);
            button.setEnabled(true);
            return;
        }

        // Needs both the current user's id and the list owner's id; otherwise a no-user error is
        // shown.
        if (TextUtils.isEmpty(AppData.getCurrentId()) || mReadingList == null || mReadingList.getOwner() == null
                || TextUtils.isEmpty(mReadingList.getOwner().getId())) {
            Utils.showToast(BaseApplication.getAppContext(), R.string.error_no_user);
            button.setEnabled(true);
            return;
        }

        // The continuation runs on the UI thread executor because it touches views. It re-enables
        // the button whatever the result, and on success swaps which of the two buttons is
        // visible.
        SubscriberHelper.followOrUnfollowAsync(shouldFollow, mReadingList.getOwner())
                .continueWith(new Continuation<Void, Void>() {
                    @Override
                    public Void then(Task<Void> task) throws Exception {
                        button.setEnabled(true);
                        if (task.isFaulted()) {
                            Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
                        } else {
                            // SubscriberHelper has already updated the local following list, so
                            // initFollow() shows the right button next time.
                            mFollowButton.setVisibility(shouldFollow ? View.GONE : View.VISIBLE);
                            mUnFollowButton.setVisibility(shouldFollow ? View.VISIBLE : View.GONE);
                        }
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
    }
}
