/*
 * Hosts the navigation drawer and swaps content fragments into main_container in response to
 * drawer selections, Otto bus events and launch intent extras. Each content fragment reports its
 * attach and detach through FragmentStateCallback; that pushes its UID on a stack and stores an
 * action bar title. Back presses peek that stack to restore the title and the drawer selection.
 * Starter methods set mTitle before committing a fragment, so the title captured when it attaches
 * can use it. Logout tries to unregister the device on the server, then wipes local data and opens
 * the login screen.
 */
package lorsanix.com.readupandroid.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.facebook.FacebookSdk;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.model.Category;
import lorsanix.com.readupandroid.model.User;
import lorsanix.com.readupandroid.model.events.CategoryClickEvent;
import lorsanix.com.readupandroid.model.events.ConversationClickEvent;
import lorsanix.com.readupandroid.model.events.LogoutClickedEvent;
import lorsanix.com.readupandroid.model.events.SearchEvent;
import lorsanix.com.readupandroid.model.events.SearchStoriesByAuthorEvent;
import lorsanix.com.readupandroid.model.events.SeeMoreClickEvent;
import lorsanix.com.readupandroid.model.events.TakePictureEvent;
import lorsanix.com.readupandroid.network.TokenHelper;
import lorsanix.com.readupandroid.network.UrlHelper;
import lorsanix.com.readupandroid.provider.BusProvider;
import lorsanix.com.readupandroid.provider.auth.facebook.FacebookLogin;
import lorsanix.com.readupandroid.service.CurrentUserRefreshIntentService;
import lorsanix.com.readupandroid.ui.BaseApplication;
import lorsanix.com.readupandroid.ui.adapter.DrawerAdapter;
import lorsanix.com.readupandroid.ui.dialog.RateDialog;
import lorsanix.com.readupandroid.ui.fragment.ConversationFragment;
import lorsanix.com.readupandroid.ui.fragment.DiscoverFragment;
import lorsanix.com.readupandroid.ui.fragment.InboxFragment;
import lorsanix.com.readupandroid.ui.fragment.MyLibraryFragment;
import lorsanix.com.readupandroid.ui.fragment.NavigationDrawerFragment;
import lorsanix.com.readupandroid.ui.fragment.NewsfeedFragment;
import lorsanix.com.readupandroid.ui.fragment.NewsfeedMoreResultsFragment;
import lorsanix.com.readupandroid.ui.fragment.OnlineStoriesFragment;
import lorsanix.com.readupandroid.ui.fragment.ResultsFragment;
import lorsanix.com.readupandroid.ui.fragment.SearchFragment;
import lorsanix.com.readupandroid.ui.fragment.SettingsFragment;
import lorsanix.com.readupandroid.ui.fragment.SubcategoriesFragment;
import lorsanix.com.readupandroid.ui.fragment.interfaces.NavigationDrawerInteraction;
import lorsanix.com.readupandroid.ui.inheritance.BasePictureActivity;
import lorsanix.com.readupandroid.ui.inheritance.interfaces.FragmentStateCallback;
import lorsanix.com.readupandroid.ui.view.BlurredImageView;
import lorsanix.com.readupandroid.util.AppData;
import lorsanix.com.readupandroid.util.Constants;
import lorsanix.com.readupandroid.util.DbUtils;
import lorsanix.com.readupandroid.util.GcmUtils;
import lorsanix.com.readupandroid.util.PackageUtils;
import lorsanix.com.readupandroid.util.TypefaceUtil;
import lorsanix.com.readupandroid.util.Utils;

import timber.log.Timber;

/**
 * Main activity that displays the NavigationDrawer.
 */
public class MainActivity extends BasePictureActivity implements NavigationDrawerInteraction, FragmentStateCallback {
    /**
     * Intent extra holding a Category serialized as JSON; onCreate passes it to startCategory,
     * which deserializes it and shows it.
     */
    public static final String EXTRA_CATEGORY = "IntentExtraCategory";

    /**
     * Found in initUi from the layout; onCreateOptionsMenu, onBackPressed, onNewIntent and
     * startSettings use it without a null check, so initUi must run first.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;

    private String mTitle;

    /**
     * UIDs of attached content fragments in attach order, top being the one shown; the same UID
     * can appear more than once if a section is opened again.
     */
    private Stack<Integer> mFragmentStack = new Stack<>();
    /**
     * Title recorded per fragment UID on attach; a later attach of the same UID overwrites the
     * earlier title.
     */
    private Map<Integer, String> mFragmentTitles = new HashMap<>();
    /**
     * UIDs from 1 to the number of drawer menu entries stand for drawer positions offset by one
     * (see onBackPressed); other UIDs belong to screens outside the drawer.
     */
    private int mCurrentFragmentUID;

    /**
     * Set from GcmUtils.onActivityResult; while true, each onResume tries device registration
     * again.
     */
    private boolean mHasGooglePlayServicesReturnedError;

    /**
     * CLEAR_TOP with SINGLE_TOP makes an existing instance at the top of the task receive
     * onNewIntent rather than a new instance being created; both paths read the "ReceiverUserId"
     * extra.
     */
    public static Intent newInstanceForConversation(Context context, String userId) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("ReceiverUserId", userId);

        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CurrentUserRefreshIntentService.launch(getApplicationContext());

        TypefaceUtil.overrideFont(getApplicationContext(), "SERIF", "fonts/Roboto/Roboto.ttf");

        setContentView(R.layout.activity_main);

        addMoPubView();

        GcmUtils.registerDeviceIfNotRegistered(this);

        // Must come before the extras handling below, because startSettings uses the drawer
        // fragment that initUi looks up.
        initUi();

        Utils.startRecurringSyncService(this);

        // Extras are tested in a fixed priority, conversation, then settings, then search, then
        // category, and only the first match runs.
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();

            if (bundle.containsKey("ReceiverUserId")) {
                Timber.d("onCreate start conversation");
                // The receiver is loaded from the local users table; if no row matches,
                // startConversation receives null and does nothing.
                startConversation(DbUtils.UsersAdapter.get(bundle.getString("ReceiverUserId")));

            } else if (bundle.containsKey("OpenSettings")
                    && bundle.getBoolean("OpenSettings", false)) {

                startSettings();
            } else if (bundle.containsKey("SearchFieldKey")
                    && bundle.containsKey("SearchQueryKey")) {

                // Both keys must be present here; startStorySearch then rejects empty values with
                // an error toast.
                startStorySearch(bundle.getString("SearchFieldKey"),
                        bundle.getString("SearchQueryKey"));
            } else if (bundle.containsKey(EXTRA_CATEGORY)) {
                startCategory(bundle.getString(EXTRA_CATEGORY));
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Timber.d("OnNewIntent");

        if (intent != null) {
            Bundle extras = intent.getExtras();

            if (extras != null && extras.containsKey("ReceiverUserId")) {
                Timber.d("OnNewIntent start conversation");

                // The drawer is closed first so the conversation opened below is not left covered
                // by it.
                if (mNavigationDrawerFragment.isDrawerOpen()) {
                    mNavigationDrawerFragment.closeDrawer();
                }

                startConversation(DbUtils.UsersAdapter.get(extras.getString("ReceiverUserId")));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every activity result replaces the flag, so a later result can clear an earlier error.
        mHasGooglePlayServicesReturnedError = GcmUtils.onActivityResult(requestCode, resultCode);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered in onResume and unregistered in onPause, so the @Subscribe handlers below
        // receive events only while this activity is in the foreground.
        BusProvider.getBus().register(this);

        if (mHasGooglePlayServicesReturnedError) {
            GcmUtils.registerDeviceIfNotRegistered(this);
        }

        // Redraws the drawer list on each resume, so changes made while the activity was away,
        // such as a new profile picture, show up.
        if (getDrawerToRefresh() != null) {
            getDrawerToRefresh().notifyDataSetChanged();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        BusProvider.getBus().unregister(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With the drawer closed only the title is restored and no menu is inflated; returning
        // true still lets the menu show.
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            restoreActionBar();

            return true;
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // The drawer is closed first; with a single back stack entry the activity finishes instead
        // of popping to an empty container; otherwise the top entry is popped.
        if (mNavigationDrawerFragment.isDrawerOpen()) {
            getDrawerLayout().closeDrawer(getDrawerContainer());
        } else if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        } else {
            super.onBackPressed();

            // The top of the stack is taken as the fragment now visible; this is right only if the
            // popped fragment already reported its detach before this point.
            if (mFragmentStack.size() > 0) {
                mCurrentFragmentUID = mFragmentStack.peek();

                restoreActionBar();
            }

            // Drawer UIDs are positions plus one, so UID 3 selects position 2; UIDs outside
            // 1..menu length, such as results or conversation, leave the selection as it was.
            if (mNavigationDrawerFragment != null && mCurrentFragmentUID > 0
                    && mCurrentFragmentUID <= getResources().getStringArray(R.array.menu_options_text).length) {
                mNavigationDrawerFragment.setCurrentSelectedPosition(mCurrentFragmentUID - 1);
            }
        }
    }

    @Override
    public void onFragmentAttached(int fragmentUID) {
        Timber.i("Adding fragment: " + fragmentUID);

        // The UID must be set before getActionBarTitle runs, since that method switches on
        // mCurrentFragmentUID.
        mCurrentFragmentUID = fragmentUID;
        mFragmentStack.push(fragmentUID);
        mFragmentTitles.put(mCurrentFragmentUID, getActionBarTitle());

        // Do this to NotifyDataSetChanged for menu items
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onFragmentDetached(int fragmentUID) {
        Timber.i("Removing fragment: " + fragmentUID);

        // Integer.valueOf selects Stack.remove(Object), which removes the first matching UID;
        // passing the int would remove by index instead.
        if (mFragmentStack.contains(fragmentUID)) {
            mFragmentStack.remove(Integer.valueOf(fragmentUID));
        }
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void onSearchResultEvent(SearchEvent searchEvent) {
        // Each search adds a new back stack entry without popping earlier ones, so repeated
        // searches stack up and back walks through them.
        Fragment fragment = ResultsFragment.newInstance(searchEvent.resultsType, searchEvent.searchQuery);
        int fragmentUID = Constants.RESULTS_FRAGMENT_UID;

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, fragment)
                .addToBackStack("BackStack" + fragmentUID)
                .commit();
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void onCategoryClickedEvent(final CategoryClickEvent event) {
        // A null event or category is only logged, so nothing changes on screen.
        if (event == null || event.category == null) {
            Timber.w("Null category event");
        } else {
            showCategory(event.category);
        }
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void onSearchStoriesByAuthorEvent(SearchStoriesByAuthorEvent event) {
        // Only the query is checked for emptiness; the field is passed through unchanged.
        if (event == null || TextUtils.isEmpty(event.query)) {
            Timber.w("Null search story by author event");
        } else {
            Fragment fragment = OnlineStoriesFragment.newInstance(event.field, event.query);
            int fragmentUID = Constants.ONLINE_STORIES_FRAGMENT_UID;

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_container, fragment)
                    .addToBackStack("BackStack" + fragmentUID)
                    .commit();
        }
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void onConversationClickedEvent(ConversationClickEvent event) {
        if (event.receiver == null || event.receiver.getId() == null) {
            Timber.e("Could not start conversation fragment: null receiver id");
        } else {
            // Saving puts the receiver in the local users table, where onCreate and onNewIntent
            // look users up by id.
            DbUtils.UsersAdapter.save(event.receiver);
            startConversation(event.receiver);
        }
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void onSeeMoreClicked(SeeMoreClickEvent seeMoreClickEvent) {
        // Opens the full list for the section whose "see more" was tapped, on top of the newsfeed.
        Fragment fragment = NewsfeedMoreResultsFragment.newInstance(seeMoreClickEvent.type);
        int fragmentUID = Constants.NEWSFEED_SEE_MORE_RESULTS_UID;

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, fragment)
                .addToBackStack("BackStack" + fragmentUID)
                .commit();
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        Fragment fragment = null;
        int fragmentUID = -1;

        // Rate and buy-pro positions act and return without changing the content; a position not
        // listed keeps fragment null and UID -1, so nothing is replaced.
        switch (position) {
            case Constants.SEARCH_POSITION:
                fragment = SearchFragment.newInstance();
                fragmentUID = Constants.SEARCH_FRAGMENT_UID;
                break;
            case Constants.MY_LIBRARY_POSITION:
                fragment = MyLibraryFragment.newInstance();
                fragmentUID = Constants.MY_LIBRARY_FRAGMENT_UID;
                break;
            case Constants.INBOX_POSITION:
                fragment = InboxFragment.newInstance();
                fragmentUID = Constants.INBOX_FRAGMENT_UID;
                break;
            case Constants.NEWSFEED_POSITION:
                fragment = NewsfeedFragment.newInstance();
                fragmentUID = Constants.NEWSFEED_FRAGMENT_UID;
                break;
            case Constants.DISCOVER_POSITION:
                fragment = DiscoverFragment.newInstance();
                fragmentUID = Constants.DISCOVER_FRAGMENT_UID;
                break;
            case Constants.RATE_POSITION:
                new RateDialog()
                        .setTitle(getString(R.string.rate_dialog_title))
                        .setRateText(getString(R.string.rate_dialog_message))
                        .setSupportEmail(getString(R.string.rate_dialog_support_email))
                        .setSupportSubject(getString(R.string.mail_feedback_subject))
                        .show(this);

                return;
            case Constants.BUY_PRO_VERSION_POSITION:
                PackageUtils.openMarket(this, false);
                return;
            case Constants.SETTINGS_POSITION:
                fragment = SettingsFragment.newInstance();
                fragmentUID = Constants.SETTINGS_FRAGMENT_UID;
                break;
        }

        // Popping inclusively to this tag first removes an earlier copy of the same section and
        // everything above it; for example, with entries NAVIGATION2 then BackStack7, selecting
        // UID 2 pops both and adds a fresh NAVIGATION2. If the tag is absent nothing is popped.
        String fragmentTag = "NAVIGATION" + fragmentUID;

        // Replace fragment
        if (fragmentUID > 0 && fragment != null) {
            getSupportFragmentManager().popBackStack(fragmentTag, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.main_container, fragment);
            fragmentTransaction.addToBackStack(fragmentTag).commit();
        }
    }

    @Override
    public DrawerLayout getDrawerLayout() {
        // Looked up on every call rather than cached.
        return (DrawerLayout) findViewById(R.id.drawer_layout);
    }

    @Override
    public android.support.v7.app.ActionBar getBaseActionBar() {
        return getSupportActionBar();
    }

    @Override
    public View getDrawerContainer() {
        return findViewById(R.id.navigation_drawer);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow behaves exactly like the back button.
        onBackPressed();
        return true;
    }

    private void initUi() {
        mTitle = getString(R.string.app_name);

        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        ProgressBar progressBarInToolbar = (ProgressBar) findViewById(R.id.progress_spinner_toolbar);

        setSupportActionBar(toolbar);

        // Tints the toolbar spinner white; the checks let layouts without the spinner or drawable
        // pass.
        if (progressBarInToolbar != null && progressBarInToolbar.getIndeterminateDrawable() != null) {
            progressBarInToolbar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }

        // Set up the drawer.
        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);

        // Set up listener for back stack changes
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Runs on every push or pop so the drawer toggle matches the current back stack
                // depth.
                mNavigationDrawerFragment.syncDrawerToggle();
            }
        });
    }

    private void restoreActionBar() {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            String title = getString(R.string.app_name);

            // Falls back to the app name when the current UID never attached and so has no stored
            // title.
            if (mFragmentTitles.containsKey(mCurrentFragmentUID)) {
                title = mFragmentTitles.get(mCurrentFragmentUID);
            }

            actionBar.setTitle(title);
        }
    }

    private String getActionBarTitle() {
        String title;

        // Drawer sections get fixed titles; conversation, subcategories and online stories use
        // mTitle set by the starter methods, with a fallback when it is empty; results and
        // see-more screens fall to the default app name.
        switch (mCurrentFragmentUID) {
            case Constants.SEARCH_FRAGMENT_UID:
                title = getString(R.string.search_title);
                break;
            case Constants.MY_LIBRARY_FRAGMENT_UID:
                title = getString(R.string.my_library_title);
                break;
            case Constants.INBOX_FRAGMENT_UID:
                title = getString(R.string.inbox_title);
                break;
            case Constants.NEWSFEED_FRAGMENT_UID:
                title = getString(R.string.newsfeed_title);
                break;
            case Constants.DISCOVER_FRAGMENT_UID:
                title = getString(R.string.discover_title);
                break;
            case Constants.BUY_PRO_VERSION_FRAGMENT_UID:
                title = getString(R.string.buy_pro_version_title);
                break;
            case Constants.SETTINGS_FRAGMENT_UID:
                title = getString(R.string.settings_title);
                break;
            case Constants.CONVERSATION_FRAGMENT_UID:
                title = !TextUtils.isEmpty(mTitle) ? mTitle : getString(R.string.app_name);
                break;
            case Constants.SUBCATEGORIES_FRAGMENT_UID:
                title = !TextUtils.isEmpty(mTitle) ? mTitle : getString(R.string.discover_title);
                break;
            case Constants.ONLINE_STORIES_FRAGMENT_UID:
                title = !TextUtils.isEmpty(mTitle) ? mTitle : getString(R.string.discover_title);
                break;
            default:
                title = getString(R.string.app_name);
        }

        return title;
    }

    private void startConversation(User receiver) {
        if (receiver != null) {
            // Set before the commit, which runs later on the main thread, so the fragment's attach
            // captures the username as its title.
            mTitle = receiver.getUsername();
            Fragment fragment = ConversationFragment.newInstance(receiver.getId());
            int fragmentUID = Constants.CONVERSATION_FRAGMENT_UID;

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.main_container, fragment, "TAG" + fragmentUID)
                    .addToBackStack("BackStack" + fragmentUID)
                    .commit();
        }
    }

    private void startSettings() {
        // Pop back stack to home
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        mNavigationDrawerFragment.selectItemOnMenu(Constants.SETTINGS_POSITION);
    }

    private void startStorySearch(String searchField, String searchQuery) {
        if (!TextUtils.isEmpty(searchField) && !TextUtils.isEmpty(searchQuery)) {
            // Pop back stack to home
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            // Added without a back stack entry, so it becomes the base content; back from it with
            // an empty stack reaches the default handling in onBackPressed.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.main_container, OnlineStoriesFragment.newInstance(searchField, searchQuery))
                    .commit();

            // Rating and locale fields are formatted through string resources with the query; any
            // other field uses the raw query as the title, e.g. field "author" and query "Smith"
            // gives "Smith".
            switch (searchField) {
                case "rating[]":
                    mTitle = getString(R.string.online_search_rating, searchQuery);
                    break;
                case "locale[]":
                    mTitle = getString(R.string.online_search_language, searchQuery);
                    break;
                default:
                    mTitle = searchQuery;
                    break;
            }
        } else {
            Utils.showToast(this, R.string.error_api_call);
        }
    }

    private void startCategory(String serializedCategory) {
        Category category = null;
        try {
            // Any exception leaves category null, and showCategory then shows an error toast and
            // finishes the activity.
            category = Utils.deserializeFromJson(serializedCategory);
        } catch (Exception e) {
            Timber.e("Failed to deserialize category");
        }

        showCategory(category);
    }

    private void showCategory(final Category category) {
        // A null category finishes the whole activity, since this path is reached when the screen
        // was opened for that category.
        if (category == null) {
            Timber.e("Null category");
            Utils.showToast(this, R.string.error_api_call);
            finish();
        } else {
            mTitle = category.getTitle();
            Fragment fragment;
            int fragmentUID;

            // In this case we already have subcategories and we can show them
            if (category.getParentCategory() == null && !TextUtils.isEmpty(category.getPicture())) {
                fragment = SubcategoriesFragment.newInstance(category);
                fragmentUID = Constants.SUBCATEGORIES_FRAGMENT_UID;
            } else {
                fragment = OnlineStoriesFragment.newInstance(category);
                fragmentUID = Constants.ONLINE_STORIES_FRAGMENT_UID;
            }

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_container, fragment)
                    .addToBackStack("BackStack" + fragmentUID)
                    .commit();
        }
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void onPopupMenuTakePictureClicked(TakePictureEvent takePictureEvent) {
        takePicture();
    }

    @Override
    public BlurredImageView getProfileBlurredView() {
        return null;
    }

    @Override
    public ImageView getProfileImageView() {
        return null;
    }

    @Override
    public DrawerAdapter getDrawerToRefresh() {
        return mNavigationDrawerFragment == null
                ? null
                : mNavigationDrawerFragment.getDrawerAdapter();
    }

    @Override
    public boolean updateUserWithNewPicture() {
        return true;
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void onLogoutClicked(LogoutClickedEvent logoutClickedEvent) {
        logout();
    }

    private void logout() {
        // If the device id cannot be read it stays null, and only the local cleanup runs.
        String gcmDeviceId = null;
        try {
            gcmDeviceId = GcmUtils.getDeviceId(this);
        } catch (Exception e) {
            Timber.e("Failed to get device ID in 'logout' method. Do you have permission?");
        }

        // The server-side device record is deleted only when there is an id and a network
        // connection; every path ends in clearAndClose.
        if (!TextUtils.isEmpty(gcmDeviceId) && Utils.isNetworkConnection()) {
            try {
                String url = UrlHelper.getDeviceUrl(DbUtils.getAppUser().getUid(), gcmDeviceId);

                TokenHelper.doCallAsync(
                        Ion.with(BaseApplication.getAppContext()).load("DELETE", url),
                        new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, final JsonObject result) {
                                // Runs whether or not the request failed, because e is not
                                // inspected.
                                clearAndClose();
                            }
                        });
            } catch (Exception e) {
                // Building the URL or the request threw, so the local cleanup runs at once without
                // a server call.
                clearAndClose();
            }
        } else {
            clearAndClose();
        }
    }

    private void clearAndClose() {
        // The list of database names is read before clearing so that every app database is deleted
        // below.
        String[] databaseList = databaseList();

        AppData.clear();
        // The GCM registration belongs to this user: the next sign-in registers the device again.
        GcmUtils.getGcmPreferences(this).edit().clear().apply();

        if (databaseList != null) {
            for (String dbName : databaseList) {
                deleteDatabase(dbName);
            }
        }

        // Facebook logout runs only when the SDK was initialized.
        if (FacebookSdk.isInitialized()) {
            FacebookLogin.logout();
        }

        Utils.showToast(getApplicationContext(), R.string.logout_success);
        // LoginActivity.newInstance(this, true) builds the intent that opens the login screen
        // after the wipe.
        startActivity(LoginActivity.newInstance(this, true));
    }
}
