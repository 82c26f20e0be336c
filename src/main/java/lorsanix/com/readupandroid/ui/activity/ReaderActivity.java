/*
 * Shows one story for reading. It takes a story id from an intent extra or from a viewed /s/ link,
 * loads the story from the local database or the network, and builds a pager with an info page
 * followed by one page per chapter, opening at the saved reading position. The loaded story lives
 * in one field, exposed through the StoryProvider methods and replaced by matching bus refresh
 * events. Library add, library remove and reading-position updates are sent asynchronously, and a
 * JSON response counts as success only when its code is 200. Chapter pages start a timer that
 * hides the system bars, action bar and app bar, while the info page or the back key restores
 * them.
 */
package lorsanix.com.readupandroid.ui.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.squareup.otto.Subscribe;

import java.util.Locale;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.model.Chapter;
import lorsanix.com.readupandroid.model.ReadPosition;
import lorsanix.com.readupandroid.model.Story;
import lorsanix.com.readupandroid.model.db.DbStory;
import lorsanix.com.readupandroid.model.events.StoryRefreshed;
import lorsanix.com.readupandroid.network.TokenHelper;
import lorsanix.com.readupandroid.network.UrlHelper;
import lorsanix.com.readupandroid.provider.ApiParser;
import lorsanix.com.readupandroid.provider.BusProvider;
import lorsanix.com.readupandroid.service.StoriesSyncService;
import lorsanix.com.readupandroid.ui.BaseApplication;
import lorsanix.com.readupandroid.ui.activity.interfaces.StoryProvider;
import lorsanix.com.readupandroid.ui.adapter.ReaderPagerAdapter;
import lorsanix.com.readupandroid.ui.fragment.AddCommentFragment;
import lorsanix.com.readupandroid.ui.fragment.AddStoryReadingListFragment;
import lorsanix.com.readupandroid.ui.fragment.AddTagFragment;
import lorsanix.com.readupandroid.ui.fragment.CommentsListFragment;
import lorsanix.com.readupandroid.ui.fragment.StoryChapterFragment;
import lorsanix.com.readupandroid.ui.fragment.StoryInfoFragment;
import lorsanix.com.readupandroid.ui.inheritance.BaseActivity;
import lorsanix.com.readupandroid.ui.view.ProgressImageView;
import lorsanix.com.readupandroid.ui.view.SlidingTabLayout;
import lorsanix.com.readupandroid.util.DbUtils;
import lorsanix.com.readupandroid.util.Utils;

import timber.log.Timber;

/**
 * Class handling the reading functionality.
 */
public class ReaderActivity extends BaseActivity implements StoryProvider {

    /**
     * Extra key read from the starting intent to get the story id, and written into the result
     * intent both by finish and by a successful removal.
     */
    public static final String STORY_ID_KEY = "ReaderStoryId";
    /**
     * Extra set to true on the intent that starts MainActivity from the settings menu item.
     */
    public static final String OPEN_SETTINGS = "OpenSettings";
    public static final int READER_REQUEST_CODE = 1234;

    /** Currently opened story.*/
    private Story mStory;

    /** True if fullscreen mode has already been toggled on. */
    private boolean mIsFullscreen = false;

    /** Handler used to call runnables to toggle fullscreen. */
    private Handler mFullScreenHandler = new Handler();

    /** Layout displaying loading progress bar. */
    private View mLoadingLayout;

    /**
     * Shows the loading layout first, and it stays visible until initUI finishes building the
     * pages. The story id comes from the STORY_ID_KEY extra when present; otherwise only an
     * ACTION_VIEW intent with a logged-in user is handled, and in every other case nothing is
     * loaded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reader);

        addMoPubInterstitial();

        mLoadingLayout = findViewById(R.id.loading_layout);
        if (mLoadingLayout != null)
            mLoadingLayout.setVisibility(View.VISIBLE);

        // Initialize Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The up arrow enabled here reaches onOptionsItemSelected as android.R.id.home, which
            // finishes the reader.
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Get the story id
        Intent startIntent = getIntent();
        if (startIntent != null) {
            Bundle extras = startIntent.getExtras();
            if (extras != null && extras.containsKey(STORY_ID_KEY)) {
                // A key stored with a null value yields null here, which loadStory rejects as an
                // invalid id.
                String id = extras.getString(STORY_ID_KEY, null);
                loadStory(id);
            }
            else {
                String action = startIntent.getAction();
                if (action != null && action.equals(Intent.ACTION_VIEW)) {
                    // A viewed link without a signed-in user goes to the login screen instead;
                    // mStory is still null at this point, so the overridden finish sets no result.
                    if (DbUtils.getAppUser() == null) {
                        startActivity(new Intent(this, LoginActivity.class));
                        finish();
                        Utils.showToast(this, R.string.login_error_not_logged_in);
                    }
                    else {
                        Uri data = startIntent.getData();
                        if (data != null) {
                            // Only paths of the form /s/<id> or /s/<id>/<more> load a story. The
                            // "/s/" prefix is cut off and anything from the next slash on is
                            // dropped, so "/s/12345/some-title" gives "12345". A path without the
                            // prefix loads nothing and the loading layout stays up.
                            String storyId = data.getPath();
                            Timber.e("PATH: " + storyId);
                            if (storyId.startsWith("/s/")) {
                                storyId = storyId.substring(3);
                                // A slash at index 0, as in "/s//x", is not trimmed, so the id
                                // keeps its leading slash ("/x").
                                if (storyId.indexOf("/") > 0)
                                    storyId = storyId.substring(0, storyId.indexOf("/"));

                                loadStory(storyId);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Registers for bus events only while the activity is started, so onStoryRefreshed runs only
     * between onStart and onStop; a failed registration is logged and the reader carries on
     * without refresh events.
     */
    @Override
    public void onStart() {
        super.onStart();

        try {
            BusProvider.getBus().register(this);
            Timber.d("Bus Event Register");
        }
        catch (Exception e) {
            Timber.e("Bus Register Error: " + e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-toggle settings screen on setting after changes
        SharedPreferences settingsPrefs = BaseApplication.getAppContext().getSharedPreferences("ReadUpPreferences", Context.MODE_PRIVATE);
        // The keep-screen-on preference is read again on every resume, so a change made in the
        // settings screen applies on return. With no stored value the screen is kept on.
        if (settingsPrefs.getBoolean("SettingsScreenOn", true))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStop() {
        super.onStop();

        try {
            // Unregisters in the stop step that matches the registration in onStart; any exception
            // is only logged.
            BusProvider.getBus().unregister(this);
            Timber.d("Bus Event Unregister");
        }
        catch (Exception e) {
            Timber.e("Bus Unregister Error: " + e.getMessage());
        }
    }

    @Override
    public void finish() {
        // Once a story is loaded, every exit through this method reports RESULT_FIRST_USER with
        // the story id; before that the result is left unset.
        if (mStory != null) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra(STORY_ID_KEY, mStory.getId());
            setResult(RESULT_FIRST_USER, resultIntent);
        }

        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated only once a story with an id is loaded, so the item handlers below
        // can use mStory without a null check. initUI and a successful add call
        // supportInvalidateOptionsMenu to rebuild it, choosing the offline variant when the story
        // has a local database row and the online variant otherwise.
        if (mStory != null && mStory.getId() != null) {
            DbStory storyDb = DbUtils.StoriesAdapter.getDb(mStory.getId());
            getMenuInflater().inflate(storyDb != null ? R.menu.story_reader_offline : R.menu.story_reader_online, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not listed in the switch go to the base class, whose result is returned.
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_share:
                Utils.shareData(this, mStory);
                break;
            case R.id.action_remove:
                // removeStory and addStory only send the request; the menu, FAB and activity
                // change later in their response callbacks.
                removeStory();
                break;
            case R.id.action_tag:
                AddTagFragment addTagFragment = AddTagFragment.newInstance(mStory.getId());
                addTagFragment.show(getSupportFragmentManager(), "TAG17");
                break;
            case R.id.action_add_reading_list:
                AddStoryReadingListFragment addStory = AddStoryReadingListFragment.newInstance(mStory.getId());
                addStory.show(getSupportFragmentManager(), "TAG24");
                break;
            case R.id.action_save:
                addStory();
                break;
            case R.id.action_comment:
                AddCommentFragment addCommentFragment = AddCommentFragment.newInstance(mStory.getId(), null);
                addCommentFragment.show(getSupportFragmentManager(), "TAG21");
                break;
            case R.id.action_see_comments:
                CommentsListFragment commentsListFragment = CommentsListFragment.newInstance(mStory.getId(), null);
                commentsListFragment.show(getSupportFragmentManager(), "TAG22");
                break;
            case R.id.action_settings:
                // Return to main screen and open settings
                Intent intent = new Intent(this, MainActivity.class);
                // The reader itself is not finished here.
                intent.putExtra(OPEN_SETTINGS, true);
                startActivity(intent);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        // While fullscreen, the first back press only restores the bars, and a later press leaves
        // the reader.
        if (mIsFullscreen)
            toggleFullScreen(false);
        else
            super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        final SlidingTabLayout tabs = (SlidingTabLayout) findViewById(R.id.tabs);
        if (tabs != null) {
            ViewTreeObserver vto = tabs.getViewTreeObserver();
            // After a handled configuration change the layout is redone once, because the listener
            // removes itself on its first call. Margins are reapplied only outside fullscreen,
            // since setCustomMargins resets the app bar to full height and would undo the zero
            // height set while it is hidden.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                // removeOnGlobalLayoutListener exists from API 16, hence the target API
                // annotation.
                @Override
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                public void onGlobalLayout() {
                    if (!mIsFullscreen)
                        setCustomMargins();

                    tabs.refreshLayoutSize();

                    tabs.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
    }

    /**
     * The attach and detach callbacks of StoryProvider are only logged.
     */
    @SuppressWarnings("unused")
    @Override
    public void onFragmentAttached(int fragmentUID) {
        Timber.d("Fragment attached " + fragmentUID);
    }

    @SuppressWarnings("unused")
    @Override
    public void onFragmentDetached(int fragmentUID) {
        Timber.d("Fragment detached " + fragmentUID);
    }

    @Override
    public Story getStory() {
        // Null until loading finishes; the instance may later be replaced by updateStory or a
        // refresh event.
        return mStory;
    }

    @Override
    public void updateStory(Story story) {
        // Replaces the shared story without rebuilding the pages or the menu.
        mStory = story;
    }

    @Override
    public void saveReadingPosition(ReadPosition readPosition) {
        Timber.d("Saving reading position: " + readPosition.getChapterId() + " " + readPosition.getWordIndex());
        // The position is stored locally before uploading, so it is kept even when offline, in
        // which case uploadReadPosition only shows a toast. A loaded story is required because its
        // id keys both calls.
        DbUtils.ReadPositionAdapter.save(readPosition, mStory.getId());

        uploadReadPosition(readPosition);
    }

    /**
     * Listener for StoryRefreshed events
     * @param event StoryRefreshed instance with updated story
     */
    @Subscribe
    public void onStoryRefreshed(StoryRefreshed event) {
        // The refresh is taken only when both stories have non-empty, equal ids, so events for
        // other stories, or events arriving before a story is loaded, are ignored. Only the field
        // is replaced; the views built by initUI are not redrawn.
        if (event != null && event.story != null && !TextUtils.isEmpty(event.story.getId()) &&
                mStory != null && !TextUtils.isEmpty(mStory.getId()) && mStory.getId().equals(event.story.getId())) {
            Timber.d("Refreshing story");
            mStory = event.story;
        }
    }

    /**
     * Loads story information from the local database, or downloads it if it is not stored.
     * @param storyId The id of the story we need to load.
     */
    private void loadStory(String storyId) {
        // Null or empty ids show an error and close the reader. A story found in the database
        // builds the UI at once; otherwise downloadStory builds it later from its callback, and
        // mStory stays null meanwhile.
        if (storyId != null && !storyId.isEmpty()) {
            mStory = DbUtils.StoriesAdapter.get(storyId);
            if (mStory == null)
                downloadStory(storyId);
            else
                initUI();
        }
        else {
            Timber.e("Invalid story id");
            Utils.showToast(this, R.string.error_api_call);
            finish();
        }
    }

    /**
     * Initializes the UI by showing information about the story.
     */
    private void initUI() {
        // Needs mStory set; it is reached from loadStory for a stored story or from the download
        // callback.
        Timber.i("Initializing Reader");

        // Reload menu
        supportInvalidateOptionsMenu();

        TextView title = (TextView) findViewById(R.id.reader_title);
        TextView storyTitle = (TextView) findViewById(R.id.story_item_title);
        TextView storyAuthor = (TextView) findViewById(R.id.story_item_author);
        ProgressImageView storyProgress = (ProgressImageView) findViewById(R.id.story_item_progress);
        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.reader_action_button);
        // All five views must exist. If any is missing, the reader shows an error and finishes
        // rather than showing a partial screen.
        if (title != null && storyAuthor != null && storyTitle != null && fab != null && storyProgress != null) {
            title.setText(mStory.getTitle());
            setTitle(mStory.getTitle());
            storyTitle.setText(mStory.getTitle());

            // Show story author
            String author = null;
            // A fan-fiction author name takes precedence over the account username; with neither,
            // the author view keeps its layout text.
            if (mStory.getFanFictionAuthor() != null && !mStory.getFanFictionAuthor().isEmpty())
                author = mStory.getFanFictionAuthor();
            else if (mStory.getAuthor() != null && mStory.getAuthor().getUsername() != null)
                author = mStory.getAuthor().getUsername();

            if (author != null) {
                // Only the name is wrapped in bold tags before HTML parsing, so the label prefix
                // stays plain.
                String authorStr = BaseApplication.getAppContext().getString(R.string.story_item_by) + "<b>" + author + "</b>";
                storyAuthor.setText(Html.fromHtml(authorStr));
            }

            // Show reading progress
            ReadPosition readPosition = DbUtils.ReadPositionAdapter.get(mStory.getId());
            if (readPosition != null && mStory.getWordsCount() > 0) {
                storyProgress.setVisibility(View.VISIBLE);

                // Word index 250 of 1000 words gives 100 * 250 / 1000 = 25.0, cast to 25. The cast
                // drops any fraction, so 999 of 1000 shows 99, and the wordsCount check above
                // rules out division by zero.
                int progress = (int) ((100.f * readPosition.getWordIndex()) / mStory.getWordsCount());
                storyProgress.setProgress(progress);
            }
            else {
                storyProgress.setVisibility(View.GONE);
            }

            setCustomMargins();

            // Show FAB
            if (DbUtils.StoriesAdapter.get(mStory.getId()) != null)
                fab.setVisibility(View.GONE);

            // The click looks up the database again at click time instead of relying on the
            // visibility set above; a story that is already stored only produces a toast.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (DbUtils.StoriesAdapter.get(mStory.getId()) == null)
                        addStory();
                    else
                        Utils.showToast(getBaseContext(), R.string.reader_story_saved);
                }
            });

            // Show story pages
            final ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
            if (viewPager != null) {
                if (readPosition != null)
                    Timber.d("Restoring reading position: " + readPosition.getStoryId() + " " +
                            readPosition.getChapterId() + " " + readPosition.getWordIndex());

                ReaderPagerAdapter adapter = new ReaderPagerAdapter(getSupportFragmentManager());
                // Page 0 is always the info page, so chapter i is page i + 1, and the tab title
                // shows i + 1 as the chapter number.
                adapter.addFragment(StoryInfoFragment.newInstance(),  getString(R.string.reader_info_title));

                // currentItem stays 0, the info page, when there is no saved position or no
                // chapter matches it. currentWordIndex is the running count of words before the
                // chapter being checked.
                int currentItem = 0;
                int currentWordIndex = 0;
                if (mStory.getChapters() != null) {
                    for (int i=0; i<mStory.getChapters().size(); i++) {
                        Chapter chapter = mStory.getChapters().get(i);
                        if (chapter != null) {
                            adapter.addFragment(StoryChapterFragment.newInstance(i), getString(R.string.reader_chapter_title, i + 1));

                            if (readPosition != null) {
                                if (readPosition.getChapterId() != null) {
                                    // A saved chapter id is matched directly against each
                                    // chapter's id.
                                    if (readPosition.getChapterId().equals(chapter.getId()))
                                        currentItem = i + 1;
                                }
                                else if (chapter.getText() != null) {
                                    // A stored position may carry a word index but no chapter id.
                                    // In that case the chapter is found by adding up word counts
                                    // from splitting each chapter on non-word runs. For example,
                                    // with chapters of 100 and 80 words and word index 150, the
                                    // first chapter covers 0..99 and misses, so the running count
                                    // becomes 100. The second covers 100..179 and matches, so the
                                    // reader opens on page 2. An index exactly on a boundary (100)
                                    // is the first word of the later chapter.
                                    int wordsCount = chapter.getText().split("\\W+").length;
                                    if (currentWordIndex <= readPosition.getWordIndex() &&
                                            currentWordIndex + wordsCount > readPosition.getWordIndex()) {
                                        // Once the chapter is found, its id is written back and
                                        // saved, so later loop steps and later openings match by
                                        // id without counting words again.
                                        readPosition.setChapterId(chapter.getId());
                                        DbUtils.ReadPositionAdapter.save(readPosition, mStory.getId());

                                        currentItem = i + 1;
                                    }
                                    else
                                        currentWordIndex += wordsCount;
                                }
                            }
                        }
                    }
                }

                viewPager.setAdapter(adapter);
                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Chapter pages start the hide timer unless the reader is already
                        // fullscreen. Returning to the info page either restores the bars or
                        // cancels a pending timer, so a timer started on a chapter page does not
                        // fire on the info page.
                        Timber.e("onPageSelected " + position);

                        // Start or stop time out for fullscreen mode
                        if (position > 0 && !mIsFullscreen)
                            startFullscreenTimer();
                        else if (position == 0) {
                            if (mIsFullscreen)
                                toggleFullScreen(false);
                            else
                                mFullScreenHandler.removeCallbacksAndMessages(null);
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });

                final int currentItemFinal = currentItem;
                // Posted so it runs after the current pass, with the adapter set and the page
                // listener in place; jumping to a chapter therefore triggers onPageSelected and
                // starts the fullscreen timer.
                viewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        viewPager.setCurrentItem(currentItemFinal);
                    }
                });

                SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
                // The tabs are bound only after the adapter has been set on the pager.
                if (slidingTabLayout != null)
                    slidingTabLayout.setViewPager(viewPager);
            }

            // Hiding the loading layout is the last step, so the layout stays visible whenever no
            // story gets this far.
            if (mLoadingLayout != null)
                mLoadingLayout.setVisibility(View.GONE);
        }
        else {
            Utils.showToast(this, R.string.error_api_call);
            finish();
        }
    }

    /**
     * Sets the top margins of the story cover and tabs layout and the height of the app bar.
     */
    private void setCustomMargins() {
        RelativeLayout storyCover = (RelativeLayout) findViewById(R.id.story_cover);
        LinearLayout tabsLayout = (LinearLayout) findViewById(R.id.tabs_layout);
        // getDimension returns pixels as a float, and the cast drops the fraction. The cover and
        // tabs get fixed top margins and the app bar its full backdrop height; toggleAppBar calls
        // this after restoring the bar.
        int storyCoverMargin = (int) getResources().getDimension(R.dimen.reader_bar_height);
        int tabsLayoutMargin = (int) getResources().getDimension(R.dimen.reader_tabs_translation);

        if (storyCover != null) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) storyCover.getLayoutParams();
            layoutParams.topMargin = storyCoverMargin;
            storyCover.setLayoutParams(layoutParams);
        }

        if (tabsLayout != null) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) tabsLayout.getLayoutParams();
            layoutParams.topMargin = tabsLayoutMargin;
            tabsLayout.setLayoutParams(layoutParams);
        }

        View appBar = findViewById(R.id.appbar);
        int height = (int) getResources().getDimension(R.dimen.reader_backdrop_height);
        if (appBar != null)
            appBar.getLayoutParams().height = height;
    }

    /**
     * Retrieves a story from the api.
     * @param storyId The id of the story to be retrieved.
     */
    private void downloadStory(String storyId) {
        // When offline, only a toast is shown: no UI is built and the loading layout stays up.
        if (!Utils.isNetworkConnection()) {
            Timber.e("Could not make save story request");
            Utils.showToast(this, R.string.error_app_offline);
        }
        else {
            try {
                // The GET request for the story is passed to TokenHelper.doCallAsync together with
                // the callback that handles the JSON result or the error.
                TokenHelper.doCallAsync(
                        Ion.with(BaseApplication.getAppContext()).load(UrlHelper.getStoryUrl(storyId)),
                        new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                if (e != null) {
                                    Timber.e("Error loading story: " + e.getMessage());
                                    Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
                                } else {
                                    try {
                                        // A fresh Story is filled from the complete response and
                                        // the UI is built from it. A parse or build failure is
                                        // logged and shown as an API error, and the loading layout
                                        // is left up.
                                        mStory = new Story();
                                        ApiParser.parseCompleteStory(mStory, result);
                                        initUI();
                                    } catch (Exception error) {
                                        Timber.e("Error parsing story response: " + error.getMessage());
                                        Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
                                    }
                                }
                            }
                        });
            } catch (Exception e) {
                Timber.e("Failed to make api call: " + e.getMessage());
                Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
            }
        }
    }

    /**
     * Makes an api call to add a story to the user library.
     */
    private void addStory() {
        if (!Utils.isNetworkConnection()) {
            Timber.e("Could not make save story request");
            Utils.showToast(this, R.string.error_app_offline);
        }
        else {
            try {
                // A POST to the story's library URL adds the story to the user's library. Success
                // needs a JSON body whose code is 200; a response without a code field is ignored
                // without any message.
                TokenHelper.doCallAsync(
                        Ion.with(this).load("POST", UrlHelper.getLibraryUrl(mStory.getId())),
                        new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                if (e != null) {
                                    Timber.e("Error loading stories: " + e.getMessage());
                                    Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
                                } else {
                                    if (result != null && result.has("code")) {
                                        if (result.get("code").getAsInt() == 200) {
                                            // On success the sync service is started, the FAB is
                                            // hidden and the menu is rebuilt. The offline menu
                                            // appears only once a local database row for the story
                                            // exists.
                                            Utils.showToast(BaseApplication.getAppContext(), R.string.my_library_added);

                                            // Run service to retrieve new data
                                            startService(new Intent(BaseApplication.getAppContext(), StoriesSyncService.class));

                                            // Reset menu and hide fab
                                            View fab = findViewById(R.id.reader_action_button);
                                            if (fab != null)
                                                fab.setVisibility(View.GONE);
                                            supportInvalidateOptionsMenu();
                                        } else {
                                            // Any message field is added to the log line only; the
                                            // user sees the generic API error.
                                            String message = result.has("message") ? ": " + result.get("message") : "";
                                            Timber.e("Failed to remove story" + message);
                                            Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
                                        }
                                    }
                                }
                            }
                        });
            } catch (Exception e) {
                Timber.e("Failed to make api call: " + e.getMessage());
                Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
            }
        }
    }

    /**
     * Makes an api call to remove a story from the user library.
     */
    private void removeStory() {
        if (!Utils.isNetworkConnection()) {
            Timber.e("Could not make save story request");
            Utils.showToast(this, R.string.error_app_offline);
        }
        else {
            try {
                // A DELETE on the same library URL removes the story, and as with adding, only a
                // JSON code of 200 counts as success.
                TokenHelper.doCallAsync(
                        Ion.with(this).load("DELETE", UrlHelper.getLibraryUrl(mStory.getId())),
                        new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                if (e != null) {
                                    Timber.e("Error loading stories: " + e.getMessage());
                                    Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
                                } else {
                                    if (result != null && result.has("code")) {
                                        if (result.get("code").getAsInt() == 200) {
                                            // On success the local row is deleted before the sync
                                            // service starts, and the reader then closes with
                                            // RESULT_OK and the story id.
                                            Utils.showToast(BaseApplication.getAppContext(), R.string.my_library_removed);

                                            // Remove story from database and return to main screen
                                            DbUtils.StoriesAdapter.delete(mStory.getId());

                                            // Run service to retrieve new data
                                            startService(new Intent(getApplicationContext(), StoriesSyncService.class));

                                            // Return to home activity. The base finish keeps
                                            // RESULT_OK, which this class's finish would replace.
                                            Intent resultIntent = new Intent();
                                            resultIntent.putExtra(STORY_ID_KEY, mStory.getId());
                                            setResult(RESULT_OK, resultIntent);

                                            ReaderActivity.super.finish();
                                        } else {
                                            String message = result.has("message") ? ": " + result.get("message") : "";
                                            Timber.e("Failed to remove story" + message);
                                            Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
                                        }
                                    }
                                }
                            }
                        });
            } catch (Exception e) {
                Timber.e("Failed to make api call: " + e.getMessage());
                Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
            }
        }
    }

    /**
     * Makes an api call to update the user reading position.
     * @param readPosition The ReadPosition object to be saved
     */
    private void uploadReadPosition(final ReadPosition readPosition) {
        // The position was already stored locally by saveReadingPosition, so going offline here
        // only skips the upload.
        if (!Utils.isNetworkConnection()) {
            Timber.e("Could not make save story request");
            Utils.showToast(BaseApplication.getAppContext(), R.string.error_app_offline);
        } else {
            try {
                // The body carries the word index as readPosition and the read time as read_at.
                // Both are formatted with Locale.US so the digits stay ASCII whatever the device
                // locale. Failures are only logged and show no toast.
                TokenHelper.doCallAsync(
                        Ion.with(BaseApplication.getAppContext()).load("PUT", UrlHelper.getLibraryUrl(mStory.getId()))
                        .setBodyParameter("readPosition", String.format(Locale.US, "%d", readPosition.getWordIndex()))
                        .setBodyParameter("read_at", String.format(Locale.US, "%d", readPosition.getReadAt())),
                        new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                if (e != null) {
                                    Timber.e("Error saving read position: " + e.getMessage());
                                } else {
                                    if (result != null && result.has("code")) {
                                        if (result.get("code").getAsInt() != 200) {
                                            String message = result.has("message") ? ": " + result.get("message") : "";
                                            Timber.e("Failed to save read position " + message);
                                        }
                                        else
                                            Timber.d("ReadPosition uploaded successfully");
                                    }
                                }
                            }
                        });
            } catch (Exception e) {
                Timber.e("Failed to make api call: " + e.getMessage());
            }
        }
    }

    /**
     * Starts the fullscreen timer if necessary.
     */
    private void startFullscreenTimer() {
        Timber.i("Starting fullscreen timer");

        SharedPreferences settingsPrefs = BaseApplication.getAppContext().getSharedPreferences("ReadUpPreferences", Context.MODE_PRIVATE);
        // The preference holds a choice position, not seconds. Position 0 turns the timer off; 1,
        // 2 and 3 map to 3, 5 and 10 seconds; any other value leaves 0, so no timer starts. The
        // default position 2 gives 5 seconds.
        int timeoutPosition = settingsPrefs.getInt("ReaderFullscreenTimerTimeout", 2);
        int fullScreenTimeOut = 0;
        switch (timeoutPosition) {
            case 0:
                fullScreenTimeOut = 0;
                break;
            case 1:
                fullScreenTimeOut = 3;
                break;
            case 2:
                fullScreenTimeOut = 5;
                break;
            case 3:
                fullScreenTimeOut = 10;
                break;
        }

        if (fullScreenTimeOut > 0) {
            // One timer at a time: a pending one from an earlier page would toggle the bars back.
            mFullScreenHandler.removeCallbacksAndMessages(null);
            // The delay is in milliseconds, so position 3 waits 10 * 1000 = 10000 ms before hiding
            // the bars.
            mFullScreenHandler.postDelayed(new Runnable() {
                public void run() {
                    toggleFullScreen(true);
                }
            }, fullScreenTimeOut * 1000);
        }
    }

    /**
     * Toggles fullscreen mode.
     */
    private void toggleFullScreen(final boolean makeFullScreen) {

        // The flags are combined by XOR with the decor view's current visibility. Each is gated to
        // the API level where it first exists: 14 for hiding navigation, 16 for fullscreen and 19
        // for sticky immersive.
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        if (makeFullScreen) {
            Timber.i("Making fullscreen");

            if (android.os.Build.VERSION.SDK_INT >= 14)
                uiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // hide nav bar

            if (android.os.Build.VERSION.SDK_INT >= 16)
                uiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN; // hide status bar

            if (android.os.Build.VERSION.SDK_INT > 18)
                uiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY; // sticky immersive mode
        }
        else {
            Timber.i("Turning fullscreen off");
            // Leaving fullscreen replaces every flag with SYSTEM_UI_FLAG_VISIBLE, which clears
            // them all.
            uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
        }

        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        // The action bar and app bar change in a posted runnable after the system UI update, and
        // mIsFullscreen is set only there, so it reflects the new state once both bars have been
        // toggled.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                toggleActionBar(!makeFullScreen);
                toggleAppBar(!makeFullScreen);

                mIsFullscreen = makeFullScreen;
            }
        });
    }

    /**
     * Toggles the app bar on or off
     * @param show True if app bar is to be shown
     */
    private void toggleActionBar(boolean show) {
        ActionBar actionBar = getSupportActionBar();
        // Without an action bar, the call only logs a warning.
        if (actionBar == null)
            Timber.w("Null ActionBar");
        else if (show)
            actionBar.show();
        else
            actionBar.hide();
    }

    /**
     * Toggles the reader bar on or off
     * @param show True if reader bar is to be shown
     */
    private void toggleAppBar(boolean show) {
        AppBarLayout appbar = (AppBarLayout) findViewById(R.id.appbar);
        if (appbar == null)
            Timber.w("Null AppBar");
        else {
            // Hiding collapses the app bar to zero height rather than changing its visibility.
            // Showing restores the backdrop height with getDimensionPixelSize, then reapplies the
            // margins and height through setCustomMargins.
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) appbar.getLayoutParams();

            if (show)
                lp.height = getResources().getDimensionPixelSize(R.dimen.reader_backdrop_height);
            else
                lp.height = 0;

            appbar.setLayoutParams(lp);
            if (show) setCustomMargins();
        }
    }
}
