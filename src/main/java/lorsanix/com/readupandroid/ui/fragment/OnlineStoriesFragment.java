/*
 * Shows a paged grid of online stories for one source, chosen by which factory filled the
 * arguments: a subcategory, a search field with its query, or a reading list. onAttach reads the
 * arguments and builds the shared request object mBodyParams. onCreateView wires the grid, filter
 * panel, search box and sort controls, and initSorting's closing updateSort makes the first load.
 * loadStories sends mBodyParams to StoryUtils.fetchStoriesAsync and either adds the result to
 * mStorySection or hands it to onFiltered, which swaps a filtered section into the adapter.
 * Scrolling, sorting, searching, filtering and bus events all rewrite mBodyParams and then call
 * loadStories. Stories picked in the grid collect in mMultiStories, which decides the options menu
 * and feeds the bulk save and reading-list actions.
 */
package lorsanix.com.readupandroid.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.model.Category;
import lorsanix.com.readupandroid.model.Filter;
import lorsanix.com.readupandroid.model.OnlineSort;
import lorsanix.com.readupandroid.model.ReadPosition;
import lorsanix.com.readupandroid.model.Story;
import lorsanix.com.readupandroid.model.enums.OnlineSortType;
import lorsanix.com.readupandroid.model.events.RemoveStoryFromReadingList;
import lorsanix.com.readupandroid.model.events.StoriesSynced;
import lorsanix.com.readupandroid.network.TokenHelper;
import lorsanix.com.readupandroid.network.UrlHelper;
import lorsanix.com.readupandroid.provider.BusProvider;
import lorsanix.com.readupandroid.service.StoriesSyncService;
import lorsanix.com.readupandroid.ui.BaseApplication;
import lorsanix.com.readupandroid.ui.activity.ReaderActivity;
import lorsanix.com.readupandroid.ui.activity.interfaces.StorySelectedListener;
import lorsanix.com.readupandroid.ui.activity.interfaces.ToolbarCollapsedListener;
import lorsanix.com.readupandroid.ui.adapter.OnlineFilterAdapter;
import lorsanix.com.readupandroid.ui.adapter.StoryAdapter;
import lorsanix.com.readupandroid.ui.adapter.helpers.FilterOptionsHelper;
import lorsanix.com.readupandroid.ui.adapter.interfaces.OnFilterListener;
import lorsanix.com.readupandroid.ui.dialog.DialogFactory;
import lorsanix.com.readupandroid.ui.inheritance.BaseFragment;
import lorsanix.com.readupandroid.ui.view.RecyclerScrollListener;
import lorsanix.com.readupandroid.ui.view.RightSlideLayout;
import lorsanix.com.readupandroid.util.Constants;
import lorsanix.com.readupandroid.util.DbUtils;
import lorsanix.com.readupandroid.util.ReadingListUtils;
import lorsanix.com.readupandroid.util.StoryUtils;
import lorsanix.com.readupandroid.util.UserUtils;
import lorsanix.com.readupandroid.util.Utils;

import timber.log.Timber;

/**
 * Passed to the StoryAdapter as its selection listener and to the OnlineFilterAdapter as its
 * filter listener, so both adapters report back through the overrides below.
 */
public class OnlineStoriesFragment extends BaseFragment implements StorySelectedListener, OnFilterListener {

    /**
     * Argument keys. onAttach checks them in the order subcategory, then the search pair, then
     * reading list, so the first group present wins.
     */
    private static String ARGS_SUBCATEGORY = "subcategory";
    private static String ARGS_SEARCH_FIELD = "SearchField";
    private static String ARGS_SEARCH_QUERY = "SearchQuery";
    private static String ARGS_READING_LIST = "ReadingListId";

    /**
     * Stays null when the activity does not implement the interface; it is passed as is to the
     * scroll listener.
     */
    private ToolbarCollapsedListener mToolbarCollapsedListener;
    private StoryAdapter mStoryAdapter;
    private OnlineFilterAdapter mFilterAdapter;
    private RecyclerView mStoryRecycler;
    private RecyclerScrollListener mStoryScrollListener;
    private View mLoadingLayout;
    private View mLoadingMore;
    private View mLibraryEmpty;
    private TextView mLibraryEmptyMessage;
    private EditText mSearchEdit;

    /**
     * Holds the open saved-filter dialog, so a new one can dismiss the previous before replacing
     * it.
     */
    private Dialog mDialog;

    private RightSlideLayout mFilterLayer;

    private Category mSubcategory;
    private String mSearchField;
    private String mSearchQuery;
    private String mReadingListId;
    /**
     * The default of views, descending, matches the sort_field and sort_order that resetBodyParams
     * writes, so the first request and the sort label agree.
     */
    private OnlineSort mSort = new OnlineSort(OnlineSortType.VIEWS, false);
    private List<StoryAdapter.StorySection> mSections = new ArrayList<>();
    /**
     * The section that loaded pages go into; the first page replaces its stories and later pages
     * are appended.
     */
    private StoryAdapter.StorySection mStorySection;
    /**
     * Number of save requests still pending from addStories; each callback lowers it, and the
     * callback that brings it to zero finishes the batch.
     */
    private int mRequestCount;
    /**
     * The current multi-selection. While it is non-empty the options menu switches to the
     * multi-select menus and the bulk actions work on it.
     */
    private List<Story> mMultiStories = new ArrayList<>();
    /**
     * True while the adapter shows a filter result in place of mSections; the next back press
     * restores the sections and clears it.
     */
    private boolean mStoriesChanged = false;

    /**
     * Set once the filter adapter has been given stories or a filter result has been shown;
     * resetFilters does nothing while it is false.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private boolean mFilterApplied = false;

    /**
     * The request body sent with every fetch. It is rebuilt by resetBodyParams and changed in
     * place for paging, sort and text; a filter request builds its own and puts this one back.
     */
    private JsonObject mBodyParams = new JsonObject();

    /**
     * The last fetch started by loadStories; it is kept only to decide whether the token source
     * must be replaced before the next fetch.
     */
    private Task<List<Story>> mLoadStoriesTask;
    /**
     * One source per fetch. loadStories cancels it and makes a new one before starting another
     * request.
     */
    private CancellationTokenSource mCancelStoriesTask = new CancellationTokenSource();
    private TextWatcher mSearchWatcher = new TextWatcher() {
        public void onTextChanged(final CharSequence s, int start, int before, int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        // Runs on every edit, including the one that empties the box, so clearing the text also
        // goes through searchStories.
        public void afterTextChanged(Editable s) {
            if (s != null) {
                searchStories(s.toString());
            }
        }
    };

    /**
     * The subcategory travels as a JSON string; onAttach turns it back into an object and leaves
     * the screen if that fails.
     */
    public static OnlineStoriesFragment newInstance(Category subcategory) {
        OnlineStoriesFragment onlineStoriesFragment = new OnlineStoriesFragment();
        Bundle args = new Bundle();
        args.putInt(Constants.FRAGMENT_UID, Constants.ONLINE_STORIES_FRAGMENT_UID);
        args.putString(ARGS_SUBCATEGORY, Utils.serializeToJson(subcategory));
        onlineStoriesFragment.setArguments(args);
        return onlineStoriesFragment;
    }

    /**
     * Both values are needed. resetBodyParams sends the query under a key named by searchField,
     * and only when both are non-empty.
     */
    public static OnlineStoriesFragment newInstance(String searchField, String query) {
        OnlineStoriesFragment onlineStoriesFragment = new OnlineStoriesFragment();
        Bundle args = new Bundle();
        args.putInt(Constants.FRAGMENT_UID, Constants.ONLINE_STORIES_FRAGMENT_UID);
        args.putString(ARGS_SEARCH_QUERY, query);
        args.putString(ARGS_SEARCH_FIELD, searchField);
        onlineStoriesFragment.setArguments(args);
        return onlineStoriesFragment;
    }

    /**
     * A reading-list screen also enables the reading-list menus and the refresh on a sync event.
     */
    public static OnlineStoriesFragment newInstance(String readingListId) {
        OnlineStoriesFragment onlineStoriesFragment = new OnlineStoriesFragment();
        Bundle args = new Bundle();
        args.putInt(Constants.FRAGMENT_UID, Constants.ONLINE_STORIES_FRAGMENT_UID);
        args.putString(ARGS_READING_LIST, readingListId);
        onlineStoriesFragment.setArguments(args);
        return onlineStoriesFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // On a bad or missing argument the fragment pops the back stack and returns early, so
        // neither resetBodyParams nor onFragmentAttached runs.
        if (getArguments().containsKey(ARGS_SUBCATEGORY)) {
            try {
                mSubcategory = Utils.deserializeFromJson(getArguments().getString(ARGS_SUBCATEGORY));
            } catch (Exception e) {
                Timber.e("Failed to deserialize subcategory");
                Utils.showToast(getContext(), R.string.error_api_call);
                getActivity().getSupportFragmentManager().popBackStack();
                return;
            }
        } else if (getArguments().containsKey(ARGS_SEARCH_FIELD) && getArguments().containsKey(ARGS_SEARCH_QUERY)) {
            mSearchField = getArguments().getString(ARGS_SEARCH_FIELD);
            mSearchQuery = getArguments().getString(ARGS_SEARCH_QUERY);
        } else if (getArguments().containsKey(ARGS_READING_LIST)) {
            mReadingListId = getArguments().getString(ARGS_READING_LIST);
        } else {
            Utils.showToast(getContext(), R.string.error_api_call);
            getActivity().getSupportFragmentManager().popBackStack();
            return;
        }

        // The cast is guarded, so the fragment also works in an activity without a collapsing
        // toolbar.
        if (getActivity() instanceof ToolbarCollapsedListener) {
            mToolbarCollapsedListener = (ToolbarCollapsedListener) getActivity();
        }

        // No view exists yet, so mStoryAdapter is still null and the reading-list id is not passed
        // to it here. The resetBodyParams run inside updateSort from initSorting does pass it,
        // once the adapter exists.
        resetBodyParams();
        mStateCallback.onFragmentAttached(Constants.ONLINE_STORIES_FRAGMENT_UID);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu would never be called and the selection and
        // reading-list menus would not appear.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_online_stories, container, false);

        mLoadingLayout = mainView.findViewById(R.id.loading_layout);
        mLoadingMore = mainView.findViewById(R.id.loading_more);
        mLibraryEmpty = mainView.findViewById(R.id.online_empty_layout);
        mLibraryEmptyMessage = (TextView) mainView.findViewById(R.id.online_empty_message);

        mStoryRecycler = (RecyclerView) mainView.findViewById(R.id.online_stories);
        mStorySection = new StoryAdapter.StorySection(null, null, false);

        // mSections holds the single unfiltered section. Filter and search results swap other
        // lists into the adapter, and this list is what gets restored. A view made again (back
        // from the back stack) drops the section of the view before.
        mSections.clear();
        mSections.add(mStorySection);
        mStoryAdapter = new StoryAdapter(this, mSections, this);
        // The adapter supplies its own grid layout manager; the scroll listener captures it to
        // read item counts and the first visible position.
        final GridLayoutManager gridManager = (GridLayoutManager) mStoryAdapter.getLayoutManager();

        mStoryRecycler.setHasFixedSize(false);
        mStoryRecycler.setAdapter(mStoryAdapter);
        mStoryRecycler.setLayoutManager(gridManager);
        mStoryScrollListener = new RecyclerScrollListener(mainView.findViewById(R.id.online_filter), mToolbarCollapsedListener) {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Only downward scrolls can trigger paging, so scrolling back up never sends a
                // request.
                if (dy > 0) {
                    int visibleItemCount = mStoryRecycler.getChildCount();
                    int totalItemCount = gridManager.getItemCount();
                    int firstVisibleItem = gridManager.findFirstVisibleItemPosition();

                    // mLoadingMore is shown by loadStories for any request with an offset above
                    // zero and hidden when it ends, so its visibility serves as the in-progress
                    // flag that stops duplicate page requests.
                    boolean loading = mLoadingMore.getVisibility() == View.VISIBLE;

                    // Loads the next page once the rows left below the viewport are covered. For
                    // example, 20 items, 8 visible and first visible 12 gives 12 <= 12, so the
                    // next page is requested. A checked filter shows its own one-page result, so
                    // the section behind it does not page meanwhile.
                    if (!loading && mFilterAdapter.getCheckedCount() == 0 && (totalItemCount - visibleItemCount) <= (firstVisibleItem)) {
                        int storiesCount = 0;
                        if (mStorySection != null) {
                            storiesCount = mStorySection.getStoriesCount();
                        }
                        Timber.d("Over-scroll detected: " + storiesCount);

                        // The offset is the number of stories already held. With 40 loaded, offset
                        // becomes 40 and the limit of 20 set by resetBodyParams asks for stories
                        // 40 to 59. Changing the object in place keeps the sort and search text of
                        // the current list.
                        mBodyParams.addProperty("offset", storiesCount);
                        loadStories(false);
                    }
                }
            }
        };
        mStoryRecycler.addOnScrollListener(mStoryScrollListener);

        initFilters(mainView);
        initSearch(mainView);
        initSorting(mainView);

        // gets the focus off of the fields
        mainView.setFocusableInTouchMode(true);
        mainView.requestFocus();

        // The root view forwards this key code to onBackPressed so the filter panel, filtered view
        // or selection can be unwound before leaving. Only the key's release counts, so one press
        // unwinds one level.
        mainView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && onBackPressed();
            }
        });

        return mainView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // With a selection the menu depends on the source: no reading list, an own list, or
        // another user's list. With no selection only reading lists get a menu, so subcategory and
        // search screens add no items.
        if (mMultiStories != null && !mMultiStories.isEmpty()) {
            if (TextUtils.isEmpty(mReadingListId)) {
                inflater.inflate(R.menu.menu_library_multi_online, menu);
            } else if (UserUtils.isOwnReadingList(mReadingListId)) {
                inflater.inflate(R.menu.reading_list_owned_multi, menu);
            } else {
                inflater.inflate(R.menu.reading_list_other, menu);
            }
        } else if (!TextUtils.isEmpty(mReadingListId)) {
            if (UserUtils.isOwnReadingList(mReadingListId)) {
                inflater.inflate(R.menu.reading_list_owned, menu);
            } else {
                inflater.inflate(R.menu.reading_list_other, menu);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_share:
                // A selection takes precedence over the reading list, so sharing with stories
                // selected never shares the whole list.
                if (mMultiStories != null && !mMultiStories.isEmpty()) {
                    Utils.shareData(getContext(), mMultiStories);
                } else if (!TextUtils.isEmpty(mReadingListId)) {
                    Utils.shareData(getContext(), mReadingListId);
                }
                break;
            case R.id.action_add_reading_list:
                if (mMultiStories != null && !mMultiStories.isEmpty()) {
                    // The add dialog gets the selected stories; with nothing selected the item
                    // does nothing.
                    AddStoryReadingListFragment.newInstance(mMultiStories).show(getActivity().getSupportFragmentManager(), "TAG24");
                }
                break;
            case R.id.action_save:
                addStories();
                break;
            case R.id.action_delete_list:
                if (!TextUtils.isEmpty(mReadingListId)) {
                    // The removal call's result is not awaited here.
                    ReadingListUtils.removeReadingList(mReadingListId);
                }
                break;
            case R.id.action_remove_stories:
                removeStoriesFromReadingList();
                break;
            default:
                // Items not handled here go to the superclass; each handled item returns true,
                // even when its guard let nothing happen.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            Timber.d("Bus Event Register");
            // The adapter is registered along with the fragment so it gets bus events only while
            // the fragment is started. A failing registration is logged and does not crash.
            BusProvider.getBus().register(this);
            BusProvider.getBus().register(mStoryAdapter);
        } catch (Exception e) {
            Timber.e("Bus Register Error: " + e.getMessage());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            Timber.d("Bus Event Unregister");
            // Unregistered in reverse order; a failing unregister is logged the same way.
            BusProvider.getBus().unregister(mStoryAdapter);
            BusProvider.getBus().unregister(this);
        } catch (Exception e) {
            Timber.e("Bus Unregister Error: " + e.getMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back to the screen always shows the unfiltered sections and empty filter choices,
        // if a filter had been applied.
        resetFilters();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Removing the listener stops scroll-driven paging after the fragment leaves its activity.
        mStoryRecycler.removeOnScrollListener(mStoryScrollListener);
        mStateCallback.onFragmentDetached(Constants.ONLINE_STORIES_FRAGMENT_UID);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case ReaderActivity.READER_REQUEST_CODE:
                // Only a result with a non-null story id counts; filters are reset first so the
                // update shows in the unfiltered section.
                if (data != null && data.hasExtra("ReaderStoryId") && data.getStringExtra("ReaderStoryId") != null) {
                    resetFilters();
                    String storyId = data.getStringExtra("ReaderStoryId");

                    // Only RESULT_FIRST_USER reloads the read position from the local database;
                    // other result codes leave the stories as they are.
                    if (resultCode == Activity.RESULT_FIRST_USER) {
                        Timber.d("Updating reading position for story: " + storyId);
                        ReadPosition readPosition = DbUtils.ReadPositionAdapter.get(storyId);

                        if (mStorySection != null && mStorySection.getStories() != null && !mStorySection.getStories().isEmpty()) {
                            // Every story with the id gets the new position, and the adapter is
                            // refreshed on each match.
                            for (int i = 0; i < mStorySection.getStories().size(); i++) {
                                Story story = mStorySection.getStories().get(i);

                                if (story != null && story.getId() != null && story.getId().equals(storyId)) {
                                    mStorySection.getStories().get(i).setReadPosition(readPosition);
                                    mStoryAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                } else {
                    Timber.e("Empty result from reader");
                }
                break;
        }
    }

    @Override
    public void onStorySelected(Story story) {
        // Selecting a story twice does not add it twice. Rebuilding the menu lets
        // onCreateOptionsMenu switch to the multi-select menu.
        if (!mMultiStories.contains(story)) {
            mMultiStories.add(story);
        }

        if (mMultiStories.size() > 0) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onStoryDeselected(Story story) {
        if (mMultiStories.contains(story)) {
            mMultiStories.remove(story);
        }

        // The menu is rebuilt only when the last story is deselected, which switches it back from
        // the multi-select menu.
        if (mMultiStories.size() == 0) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * The request is rebuilt in this order: fresh params, then sort, then filter options, so
     * filter options can override sort fields. loadStories(true) sends the result to onFiltered.
     * The section's own params are put back afterwards, so its paging goes on as before.
     */
    @Override
    public void onFilteringStarted() {
        JsonObject sectionParams = mBodyParams;
        resetBodyParams();
        setSortParams();
        // The filter options are written into the fresh object, which starts at offset 0 with
        // limit 20, so the filter result is a single page.
        FilterOptionsHelper.convertOptions(mBodyParams, mFilterAdapter.getFilters());
        loadStories(true);
        mBodyParams = sectionParams;
    }

    @Override
    public void onFiltered(final List<Story> filtered) {
        // Marks the filter as applied so resetFilters will later clear the choices and put
        // mSections back.
        mFilterApplied = true;
        mLoadingMore.setVisibility(View.GONE);
        mLoadingLayout.setVisibility(View.GONE);

        // A non-empty result becomes one titled section in place of mSections, and mStoriesChanged
        // lets the back key undo it.
        if (filtered != null && !filtered.isEmpty()) {
            List<StoryAdapter.StorySection> filterSection = new ArrayList<>();
            StoryAdapter.StorySection filteredSection = new StoryAdapter.StorySection(getString(R.string.my_library_filter), filtered, true);
            filterSection.add(filteredSection);
            if (mStoryAdapter != null) {
                mStoryAdapter.setStorySections(filterSection);
                mStoriesChanged = true;
            }
        } else {
            // An empty result shows a toast and the unfiltered sections, and leaves
            // mStoriesChanged as it was.
            Utils.showToast(getContext(), R.string.my_library_filter_result_empty);
            if (mStoryAdapter != null) {
                mStoryAdapter.setStorySections(mSections);
            }
        }
    }

    @Subscribe
    public void onStorySyncedEvent(final StoriesSynced event) {
        // Only reading-list screens reload, from offset 0, when a sync asks for a refresh. Every
        // other case just hides the full loading layout. Both paths post to the UI thread because
        // views are touched.
        if (event != null && event.shouldRefresh && !TextUtils.isEmpty(mReadingListId)) {
            Timber.i("Stories synced. Refreshing library");
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resetBodyParams();
                    loadStories(false);
                }
            });
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mLoadingLayout != null) {
                        mLoadingLayout.setVisibility(View.GONE);
                    }
                }
            });
            Timber.e("Stories synced: null");
        }
    }

    @Subscribe
    public void onRemoveStoryFromReadingListEvent(final RemoveStoryFromReadingList event) {
        // The event must name a story and a reading list with ids, and the list must be the one
        // this screen shows; events for other lists are only logged.
        if (event != null && event.story != null&& event.readingList != null && !TextUtils.isEmpty(event.story.getId()) && !TextUtils.isEmpty(event.readingList.getId()) && event.readingList.getId().equals(mReadingListId)) {
            ReadingListUtils.removeStoryFromReadingList(mReadingListId, event.story.getId()).continueWith(new Continuation<Void, Void>() {
                @Override
                public Void then(Task<Void> task) throws Exception {
                    // The continuation runs on the UI thread executor. On success a sync is
                    // started and the list reloads from its first page.
                    if (task.isFaulted()) {
                        Utils.showToast(getContext(), R.string.error_api_call);
                    } else {
                        getActivity().startService(new Intent(getContext(), StoriesSyncService.class));

                        resetBodyParams();
                        loadStories(false);
                    }
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);

        } else {
            Timber.e("Could not remove story from reading list: null");
        }
    }

    /**
     * Rebuilds the request from scratch with the same precedence as onAttach. A reading list with
     * id "abc" gives reading_list_id "abc", sort_order "desc", sort_field "nb_views", offset 0 and
     * limit 20. The chosen sort is not included, so callers that want it call setSortParams
     * afterwards.
     */
    private void resetBodyParams() {
        mBodyParams = new JsonObject();

        if (mSubcategory != null) {
            mBodyParams.addProperty("category_id", mSubcategory.getId());
        } else if (!TextUtils.isEmpty(mSearchField) && !TextUtils.isEmpty(mSearchQuery)) {
            mBodyParams.addProperty(mSearchField, mSearchQuery);
        } else if (!TextUtils.isEmpty(mReadingListId)) {
            mBodyParams.addProperty("reading_list_id", mReadingListId);
            // The adapter is told the reading-list id only once it exists; the run from onAttach
            // happens before it does.
            if (mStoryAdapter != null) {
                mStoryAdapter.setReadingListId(mReadingListId);
            }
        }

        mBodyParams.addProperty("sort_order", "desc");
        mBodyParams.addProperty("sort_field", "nb_views");

        mBodyParams.addProperty("offset", 0);
        mBodyParams.addProperty("limit", 20);
    }

    private void loadStories(boolean isFiltering) {
        // Offline, both loading indicators are hidden and a toast is shown; no request is made and
        // the list is kept.
        if (!Utils.isNetworkConnection()) {
            Timber.e("Could not load stories: offline");
            mLoadingLayout.setVisibility(View.GONE);
            mLoadingMore.setVisibility(View.GONE);
            Utils.showToast(BaseApplication.getAppContext(), R.string.error_app_offline);
        } else {
            // A page after the first shows the small loading-more view under the grid; a first
            // page or a filter request shows the full loading layout.
            if (mBodyParams.has("offset") && mBodyParams.get("offset").getAsInt() > 0) {
                mLoadingMore.setVisibility(View.VISIBLE);
            } else {
                mLoadingLayout.setVisibility(View.VISIBLE);
            }

            // A Bolts task that was cancelled also counts as completed, so this check is false
            // only when the previous task ended cancelled. In every other case the current source
            // is cancelled and replaced, and the new fetch gets a fresh token.
            if (mLoadStoriesTask != null && (!mLoadStoriesTask.isCancelled() || !mLoadStoriesTask.isCompleted())) {
                Timber.i("Cancel current task and restart with new value");
                mCancelStoriesTask.cancel();
                mCancelStoriesTask = new CancellationTokenSource();
            }

            Timber.i("Loading stories");
            // The fetch gets the object mBodyParams points to at this moment; a later swap of
            // mBodyParams, as in onFilteringStarted, does not change this request.
            mLoadStoriesTask = StoryUtils.fetchStoriesAsync(mCancelStoriesTask.getToken(), mBodyParams);
            mLoadStoriesTask.continueWith(new Continuation<List<Story>, Void>() {
                @Override
                public Void then(Task<List<Story>> task) throws Exception {
                    // Success means the task did not fail and returned at least one story; a
                    // failed task and an empty result both take the empty branch below.
                    if (task != null && !task.isFaulted() && task.getResult() != null && !task.getResult().isEmpty()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mLoadingMore.setVisibility(View.GONE);
                                mLoadingLayout.setVisibility(View.GONE);
                                mLibraryEmpty.setVisibility(View.GONE);
                            }
                        });

                        List<Story> stories = task.getResult();
                        Timber.i("Stories found: " + stories.size());

                        if (!isFiltering) {
                            if (mStorySection == null) {
                                mStorySection = new StoryAdapter.StorySection(null, null, false);
                            }
                            // The offset is compared as a string. "0" marks a first page, which
                            // replaces the section's stories; any other offset appends, so 20 held
                            // plus a page of 20 at offset 20 gives 40.
                            if (mBodyParams.has("offset") && mBodyParams.get("offset").getAsString().equals("0")) {
                                mStorySection.clear();
                            }

                            mStorySection.addStories(stories);
                            mStoryAdapter.notifyDataSetChanged();

                            // Every unfiltered page refreshes the stories the filter panel works
                            // from.
                            updateFilters();
                        } else {
                            // Filter results never touch mStorySection; onFiltered shows them in a
                            // separate section.
                            onFiltered(stories);
                        }
                    } else {
                        Timber.i("No stories found");
                        // An empty next page (or filter result) after stories were already shown
                        // means the end of the list. An empty first load empties the list and
                        // shows the empty-state layout.
                        if ((isFiltering || mBodyParams.has("offset") && mBodyParams.get("offset").getAsInt() > 0) && mStorySection != null && mStorySection.getStoriesCount() != 0) {
                            Utils.showToast(getContext(), R.string.online_empty_more);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mLoadingMore.setVisibility(View.GONE);
                                    mLoadingLayout.setVisibility(View.GONE);
                                }
                            });
                        } else {
                            if (mStorySection != null) {
                                mStorySection.clear();
                                mStoryAdapter.notifyDataSetChanged();
                            }
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mLoadingMore.setVisibility(View.GONE);
                                    mLoadingLayout.setVisibility(View.GONE);
                                    mLibraryEmpty.setVisibility(View.VISIBLE);
                                    // A reading list found in the local database gets the
                                    // reading-list message. An id with no local list hides the
                                    // message, and every other source shows the generic text.
                                    if (mReadingListId != null) {
                                        if (DbUtils.ReadingListsAdapter.get(mReadingListId) != null) {
                                            mLibraryEmptyMessage.setText(R.string.online_empty_reading_list_text);
                                        } else {
                                            mLibraryEmptyMessage.setVisibility(View.GONE);
                                        }
                                    } else {
                                        mLibraryEmptyMessage.setText(R.string.online_empty_text);
                                    }
                                }
                            });
                        }
                    }
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }
    }

    private void initSearch(View mainView) {
        mSearchEdit = (EditText) mainView.findViewById(R.id.subcategory_filter_edit);
        // Tints the search field's underline with the accent color.
        mSearchEdit.getBackground().setColorFilter(ContextCompat.getColor(getContext(), R.color.theme_accent), PorterDuff.Mode.SRC_ATOP);
        mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The search key only closes the keyboard and drops focus; the watcher has already
                // searched on each edit.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    mSearchEdit.clearFocus();
                    Utils.hideSoftKeyboard(getContext(), mSearchEdit);
                    handled = true;
                }
                return handled;
            }
        });
        mSearchEdit.addTextChangedListener(mSearchWatcher);
        
        // The search field takes the back key while it has focus, so the same unwinding as on the
        // root view is attached here.
        mSearchEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && onBackPressed();
            }
        });
    }

    private void initFilters(View mainView) {
        mFilterLayer = (RightSlideLayout) mainView.findViewById(R.id.library_filter_layout);
        // The panel starts closed and cannot take focus, so the first key events reach the root
        // view.
        mFilterLayer.setFocusableInTouchMode(false);
        mFilterLayer.setFocusable(false);
        mFilterLayer.clearFocus();
        mFilterLayer.close();

        RecyclerView filterRecycler = (RecyclerView) mainView.findViewById(R.id.library_filter_list);
        // The filter adapter reports back through this fragment's onFilteringStarted and
        // onFiltered.
        mFilterAdapter = new OnlineFilterAdapter(getActivity(), null, this);

        filterRecycler.setHasFixedSize(false);
        filterRecycler.setNestedScrollingEnabled(true);
        filterRecycler.setAdapter(mFilterAdapter);
        filterRecycler.setFocusableInTouchMode(true);
        filterRecycler.requestFocus();
        filterRecycler.setLayoutManager(mFilterAdapter.getLayoutManager());

        mainView.findViewById(R.id.subcategory_filter_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFilterLayer.isOpened()) {
                    mFilterLayer.close();
                } else {
                    mFilterLayer.open();
                }
            }
        });

        mainView.findViewById(R.id.library_filter_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The apply button only closes the panel; no request is made here.
                mFilterLayer.close();
            }
        });

        mainView.findViewById(R.id.library_filter_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing checked, the clear button also closes the panel. resetFilters runs
                // either way but acts only if a filter had been applied.
                if (mFilterAdapter != null && mFilterAdapter.getCheckedCount() == 0) {
                    mFilterLayer.close();
                }
                resetFilters();
            }
        });

        mainView.findViewById(R.id.library_filter_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFilterAdapter != null) {
                    // The current filter choices are handed to a dialog that saves them.
                    AddFilterFragment.newInstance(mFilterAdapter.getFilters()).show(getActivity().getSupportFragmentManager(), "TAG20");
                }
            }
        });
        
        mainView.findViewById(R.id.library_filter_load).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name list is built in the same order as the filters, so the clicked position
                // picks the matching saved filter.
                final List<Filter> filters = DbUtils.FiltersAdapter.getAll();
                
                if (filters != null && !filters.isEmpty()) {
                    List<String> filterNames = new ArrayList<>();
                    
                    for (Filter filter : filters) {
                        filterNames.add(filter.getName());
                    }
                    AdapterView.OnItemClickListener itemClickedListener = new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            if (mFilterAdapter != null) {
                                mFilterAdapter.setFilters(filters.get(position));
                            }
                            Utils.dismissDialog(mDialog);
                        }
                    };

                    // Any earlier dialog is dismissed before the field points at the new one.
                    Utils.dismissDialog(mDialog);
                    mDialog = DialogFactory.getSimpleListDialog(getContext(), getString(R.string.library_filter_load), filterNames.toArray(new String[filterNames.size()]), itemClickedListener);
                    mDialog.setOwnerActivity(getActivity());
                    mDialog.show();
                } else {
                    Utils.showToast(getContext(), R.string.library_filter_no_saved);
                }
            }
        });
    }

    private void initSorting(View mainView) {
        // The array order must match the switch positions 0 to 4 below and the cases in
        // setSortParams, because the sort type's value is used as an index into it.
        final String[] sortTypes = getResources().getStringArray(R.array.subcategory_sorting_options);
        final TextView sortLabel = (TextView) mainView.findViewById(R.id.library_sort_label);
        final ListView sortOptions = (ListView) mainView.findViewById(R.id.library_sort_options);
        final LinearLayout sortLayout = (LinearLayout) mainView.findViewById(R.id.library_sort_layout);
        final LinearLayout sortOptionsLayout = (LinearLayout) mainView.findViewById(R.id.library_sort_options_layout);
        final ImageView sortOrder = (ImageView) mainView.findViewById(R.id.library_filter_sort_order);

        // The guard keeps a sort value beyond the array from causing an out-of-range read; in that
        // case the label is not set.
        if (mSort.getSortType().getValue() < sortTypes.length) {
            sortLabel.setText(getString(R.string.library_sort_by_label, sortTypes[mSort.getSortType().getValue()]));
            sortOptionsLayout.setVisibility(View.GONE);
        }

        sortLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortOptionsLayout.setVisibility(sortOptionsLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });

        sortOptions.setAdapter(new ArrayAdapter(getContext(), R.layout.list_item_simple_small, R.id.list_item_text, Arrays.asList(sortTypes)));
        sortOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking the current option or a position past the array leaves the sort type as
                // it is, but the list still closes and updateSort still reloads.
                if (position < sortTypes.length && position != mSort.getSortType().getValue()) {
                    sortLabel.setText(getString(R.string.library_sort_by_label, sortTypes[position]));

                    switch (position) {
                        case 0:
                            mSort.setSortType(OnlineSortType.TITLE);
                            break;
                        case 1:
                            mSort.setSortType(OnlineSortType.AUTHOR);
                            break;
                        case 2:
                            mSort.setSortType(OnlineSortType.VIEWS);
                            break;
                        case 3:
                            mSort.setSortType(OnlineSortType.LAST_UPDATE);
                            break;
                        case 4:
                            mSort.setSortType(OnlineSortType.WORDS);
                            break;
                    }
                }
                sortOptionsLayout.setVisibility(View.GONE);

                updateSort();
            }
        });

        sortOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean order = !mSort.isAscending();
                // The arrow shows "less" for ascending and "more" for descending, and the flag is
                // flipped before the reload.
                sortOrder.setImageResource(order ? R.drawable.ic_expand_less_black_vector : R.drawable.ic_expand_more_black_vector);
                mSort.setIsAscending(order);
                updateSort();
            }
        });

        // The first load happens here, after the adapter exists, with the default sort of views
        // descending.
        updateSort();
    }

    /**
     * Returns whether the back key was used, unwinding one level per press: close the filter
     * panel, then restore the unfiltered list, then clear the selection. Returning false lets the
     * activity handle back.
     */
    private boolean onBackPressed() {
        boolean refresh = true;

        if (mFilterLayer != null && mFilterLayer.isOpened()) {
            mFilterLayer.close();
        } else if (mStoriesChanged) {
            Timber.i("Restoring stories");
            mStoriesChanged = false;
            if (mStoryAdapter != null) {
                mStoryAdapter.setStorySections(mSections);
            }
            if (mSearchEdit != null) {
                // Clearing a non-empty search box fires the watcher, so searchStories gets the
                // empty text and reloads the first page without it.
                mSearchEdit.setText("");
            }
        } else {
            // If nothing was selected there is nothing to unwind, so false is returned and back
            // goes to the activity.
            refresh = clearMultiSelection();
            if (refresh && mStoryAdapter != null) {
                mStoryAdapter.notifyDataSetChanged();
            }
        }
        return refresh;
    }

    private void setSortParams() {
        // Maps the sort type's value to a server field. Value 1 ascending gives sort_field
        // "fanFictionAuthor" and sort_order "asc". A value outside 0 to 4 keeps the sort_field
        // already in the object, while the order is always written.
        switch (mSort.getSortType().getValue()) {
            case 0:
                mBodyParams.addProperty("sort_field", "title");
                break;
            case 1:
                mBodyParams.addProperty("sort_field", "fanFictionAuthor");
                break;
            case 2:
                mBodyParams.addProperty("sort_field", "nb_views");
                break;
            case 3:
                mBodyParams.addProperty("sort_field", "updated_at");
                break;
            case 4:
                mBodyParams.addProperty("sort_field", "nb_words");
                break;
        }
        mBodyParams.addProperty("sort_order", mSort.isAscending() ? "asc" : "desc");
    }

    /**
     * The order matters: resetBodyParams wipes the sort, so setSortParams must come after it. The
     * reset offset of 0 makes the reload replace the section.
     */
    private void updateSort() {
        resetFilters();
        resetBodyParams();
        setSortParams();
        loadStories(false);
    }

    private void updateFilters() {
        if (mFilterAdapter != null) {
            // A copy of the section's stories is passed, so the filter adapter gets its own list,
            // or an empty one when nothing is loaded.
            List<Story> stories = new ArrayList<>();

            if (mStorySection != null && mStorySection.getStories() != null && !mStorySection.getStories().isEmpty()) {
                stories.addAll(mStorySection.getStories());
            }

            mFilterAdapter.updateStories(stories);
            // This runs after every unfiltered page, so mFilterApplied is set after any successful
            // load even when no filter was chosen.
            mFilterApplied = true;
        }
    }

    /**
     * This does nothing unless updateFilters or onFiltered ran since the last reset. It clears the
     * filter choices and puts the unfiltered mSections back into the adapter.
     */
    private void resetFilters() {
        if (mFilterApplied) {
            if (mFilterAdapter != null) {
                mFilterAdapter.clearFilters();
            }
            if (mStoryAdapter != null) {
                mStoryAdapter.setStorySections(mSections);
            }
            mFilterApplied = false;
        }
    }

    private boolean clearMultiSelection() {
        // Returns true only when a selection was actually cleared, so onBackPressed knows whether
        // the back key was used.
        boolean result = false;

        if (mMultiStories != null && !mMultiStories.isEmpty()) {
            mMultiStories.clear();
            if (mStoryAdapter != null) {
                mStoryAdapter.clearMulti();
            }
            getActivity().supportInvalidateOptionsMenu();
            result = true;
        }

        return result;
    }

    /**
     * Every non-empty text change starts a new request from offset 0 with a "text" parameter. The
     * previous in-flight load is cancelled by loadStories. Empty text restores the unfiltered
     * sections and loads them again without the text, since a search loads into that section.
     */
    private void searchStories(String s) {
        if (s != null && s.length() > 0) {
            resetFilters();
            resetBodyParams();
            setSortParams();
            // The text is added after the sort, so a search keeps the chosen order and loads into
            // mStorySection from offset 0.
            mBodyParams.addProperty("text", s);
            loadStories(false);
        }
        if (s == null || s.isEmpty()) {
            if (mStoryAdapter != null) {
                mStoryAdapter.setStorySections(mSections);
            }
            // A cleared flag makes the next back press skip the restore step and go on to the
            // selection.
            mStoriesChanged = false;
            updateSort();
        }
    }

    private void addStories() {
        // Nothing is sent offline or with an empty selection.
        if (mMultiStories != null && !mMultiStories.isEmpty()) {
            if (!Utils.isNetworkConnection()) {
                Timber.e("Could not make save story request");
                Utils.showToast(getContext(), R.string.error_app_offline);
            } else {
                // The counter restarts for each batch, and only stories with an id are counted and
                // sent.
                mRequestCount = 0;
                for (Story story : mMultiStories) {
                    if (story != null && !TextUtils.isEmpty(story.getId())) {
                        mRequestCount++;
                        addStory(story);
                    }
                }
            }
        }
    }

    private void addStory(Story story) {
        try {
            // Each story is posted to its own library URL; TokenHelper wraps the Ion request.
            TokenHelper.doCallAsync(Ion.with(this).load("POST", UrlHelper.getLibraryUrl(story.getId())), new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {
                    if (e != null) {
                        Timber.e("Error loading stories: " + e.getMessage());
                        Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
                    } else if (result != null && result.has("code") && result.get("code").getAsInt() != 200) {
                        Timber.e("Failed to remove story" + (result.has("message") ? ": " + result.get("message") : ""));
                    }
                    // Failed and successful calls both lower the counter, so the batch ends when
                    // the last reply arrives, whatever the single results were.
                    mRequestCount--;
                    if (mRequestCount == 0) {
                        // When the batch ends, the added toast is shown, a sync is started and the
                        // selection is cleared.
                        Utils.showToast(BaseApplication.getAppContext(), R.string.my_library_added_multi);
                        getActivity().startService(new Intent(BaseApplication.getAppContext(), StoriesSyncService.class));
                        clearMultiSelection();
                    }
                }
            });
        } catch (Exception e) {
            // A failure while building the request shows the error toast.
            Timber.e("Failed to make api call: " + e.getMessage());
            Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
        }
    }

    private void removeStoriesFromReadingList() {
        if (!TextUtils.isEmpty(mReadingListId) && mMultiStories != null && !mMultiStories.isEmpty()) {
            // Stories without an id are left out; the remaining ids go in one request for the
            // whole selection.
            final List<String> ids = new ArrayList<>();
            for (Story story : mMultiStories) {
                if (story != null && !TextUtils.isEmpty(story.getId())) {
                    ids.add(story.getId());
                }
            }
            ReadingListUtils.removeStoriesFromReadingList(mReadingListId, ids).continueWith(new Continuation<Void, Void>() {
                @Override
                public Void then(Task<Void> task) throws Exception {
                    if (task.isFaulted()) {
                        Utils.showToast(getContext(), R.string.error_api_call);
                    } else {
                        // The plural message is used only when more than one id was sent.
                        Utils.showToast(getContext(), ids.size() > 1 ? R.string.reading_list_stories_removed : R.string.reading_list_story_removed);
                        getActivity().startService(new Intent(getContext(), StoriesSyncService.class));
                        clearMultiSelection();

                        // After a successful removal the selection is cleared and the list reloads
                        // from its first page, so removed stories disappear.
                        resetBodyParams();
                        loadStories(false);
                    }
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }
    }
}
