/*
 * Shows the user's saved stories in a recycler split into an updates section and a library
 * section, and lets the user sort, search, filter and multi-select them. loadStories reads the
 * local database first and falls back to a server fetch when that task faults. The loaded stories
 * are split by update time, sorted with the shared mSort and handed to the filter adapter. Search
 * and filter results temporarily replace the adapter's sections with a one-section list, and
 * mStoriesChanged and mFilterApplied record what is shown so the back key and resetFilters can
 * restore mLibSections. Bus events received between onStart and onStop patch the sections in
 * place, and the multi-selection decides which menu is shown and what the bulk actions act on.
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
import lorsanix.com.readupandroid.model.Filter;
import lorsanix.com.readupandroid.model.ReadPosition;
import lorsanix.com.readupandroid.model.Sort;
import lorsanix.com.readupandroid.model.Story;
import lorsanix.com.readupandroid.model.enums.SortType;
import lorsanix.com.readupandroid.model.events.FiltersChangedEvent;
import lorsanix.com.readupandroid.model.events.StoriesSynced;
import lorsanix.com.readupandroid.model.events.StoryRemoved;
import lorsanix.com.readupandroid.network.TokenHelper;
import lorsanix.com.readupandroid.network.UrlHelper;
import lorsanix.com.readupandroid.provider.BusProvider;
import lorsanix.com.readupandroid.provider.StorySortProvider;
import lorsanix.com.readupandroid.service.StoriesSyncService;
import lorsanix.com.readupandroid.ui.BaseApplication;
import lorsanix.com.readupandroid.ui.activity.ReaderActivity;
import lorsanix.com.readupandroid.ui.activity.interfaces.StorySelectedListener;
import lorsanix.com.readupandroid.ui.adapter.FilterAdapter;
import lorsanix.com.readupandroid.ui.adapter.StoryAdapter;
import lorsanix.com.readupandroid.ui.adapter.interfaces.OnFilterListener;
import lorsanix.com.readupandroid.ui.dialog.DialogFactory;
import lorsanix.com.readupandroid.ui.inheritance.BaseFragment;
import lorsanix.com.readupandroid.ui.view.RecyclerScrollListener;
import lorsanix.com.readupandroid.ui.view.RightSlideLayout;
import lorsanix.com.readupandroid.util.Constants;
import lorsanix.com.readupandroid.util.DbUtils;
import lorsanix.com.readupandroid.util.StoryUtils;
import lorsanix.com.readupandroid.util.Utils;

import timber.log.Timber;

/**
 * Passed as the listener to both StoryAdapter and FilterAdapter, so selection changes and
 * filtering progress come back through these interface methods.
 */
public class MyLibraryFragment extends BaseFragment implements StorySelectedListener, OnFilterListener {

    private EditText mSearchEdit;
    private View mLibraryEmpty;
    private View mLoadingLayout;
    private Dialog mDialog;
    /**
     * One sort setting shared by every section; the sorting listeners change it in place and then
     * call updateSort to reapply it.
     */
    private Sort mSort = new Sort(SortType.LAST_READ, false);
    /**
     * Stories currently multi-selected. A non-empty list switches the options menu to
     * menu_library_multi and is the input for the share, tag, reading-list and remove actions;
     * clearMultiSelection empties it.
     */
    private List<Story> mMultiStories = new ArrayList<>();
    private StoryAdapter mStoryAdapter;
    private RightSlideLayout mFilterLayer;
    private RecyclerView mStoryRecycler;
    /**
     * The default two-section list, updates first and library second. Search and filter results
     * give the adapter a new one-section list, and every restore path passes this same list object
     * back, so in-place edits to the two sections are still present after a restore.
     */
    private List<StoryAdapter.StorySection> mLibSections;
    private StoryAdapter.StorySection mUpdatesSection;
    private StoryAdapter.StorySection mLibrarySection;
    /**
     * Last non-empty filter result. It is kept so updateSort can reorder it while it is shown, and
     * nothing here clears it on reset.
     */
    private StoryAdapter.StorySection mFilteredSection;
    private RecyclerScrollListener mStoryScrollListener;
    private FilterAdapter mFilterAdapter;
    /**
     * Number of DELETE calls started by removeStories that have not yet answered. Each callback
     * decrements it, and the callback that brings it to zero shows the summary toast, starts a
     * sync and clears the selection.
     */
    private int mRequestCount = 0;
    /**
     * True while the adapter shows a search or filter result instead of mLibSections;
     * onBackPressed checks it to restore the library before clearing any selection.
     */
    private boolean mStoriesChanged = false;
    /**
     * Set by updateFilters and onFiltered. resetFilters does nothing until one of them has run
     * again since the last reset.
     */
    private boolean mFilterApplied = false;

    /**
     * Runs searchStories after every edit, so the list narrows as the user types and clearing the
     * text brings the library sections back.
     */
    private TextWatcher mSearchWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Do nothing
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Do nothing
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s != null) {
                searchStories(s.toString());
            }
        }
    };

    /**
     * Tags the fragment with MY_LIBRARY_FRAGMENT_UID, the same id reported to mStateCallback in
     * onAttach and onDetach.
     */
    public static BaseFragment newInstance() {
        MyLibraryFragment fragment = new MyLibraryFragment();
        Bundle args = new Bundle();
        args.putInt(Constants.FRAGMENT_UID, Constants.MY_LIBRARY_FRAGMENT_UID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mStateCallback.onFragmentAttached(Constants.MY_LIBRARY_FRAGMENT_UID);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The init helpers run before mStoryAdapter exists, so the updateSort call at the end of
        // initSorting does nothing yet. Sorting is first applied when loadStories finishes.
        View mainView = inflater.inflate(R.layout.fragment_my_library, container, false);

        initFilters(mainView);

        initSorting(mainView);

        initSearch(mainView);

        mLoadingLayout = mainView.findViewById(R.id.loading_layout);
        mLibraryEmpty = mainView.findViewById(R.id.library_empty_layout);

        mStoryScrollListener = new RecyclerScrollListener(mainView.findViewById(R.id.library_filter));
        // Both sections start without stories; loadStories fills them later through clear and
        // addStories.
        mUpdatesSection = new StoryAdapter.StorySection(getString(R.string.my_library_updates), null, true);
        mLibrarySection = new StoryAdapter.StorySection(getString(R.string.my_library_title), null, true);
        mLibSections = new ArrayList<>();
        mLibSections.add(mUpdatesSection);
        mLibSections.add(mLibrarySection);
        // The adapter starts on mLibSections, the list object that all restore paths hand back to
        // it.
        mStoryAdapter = new StoryAdapter(this, mLibSections, this);
        mStoryRecycler = mainView.findViewById(R.id.my_library_stories);
        mStoryRecycler.setHasFixedSize(false);
        mStoryRecycler.setAdapter(mStoryAdapter);
        mStoryRecycler.setLayoutManager(mStoryAdapter.getLayoutManager());
        mStoryRecycler.addOnScrollListener(mStoryScrollListener);

        // The root view must hold focus to receive the back key handled below, once per press on
        // its release.
        mainView.setFocusableInTouchMode(true);
        mainView.requestFocus();
        mainView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Consumes the back key only when onBackPressed actually changed something.
                // Otherwise it returns false so the activity handles back as usual.
                return (keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_UP && onBackPressed();
            }
        });

        return mainView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // The adapter is registered so it gets its own bus events. Registration is paired with
            // the unregister in onStop, so the @Subscribe methods fire only while the fragment is
            // started. Registration errors, such as registering twice, are logged instead of
            // thrown.
            BusProvider.getBus().register(mStoryAdapter);
            BusProvider.getBus().register(this);
            Timber.d("Bus Event Register");
        } catch (Exception e) {
            Timber.e("Bus Register Error: " + e.getMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so returning from another screen rereads the database and
        // reapplies sort and filter data. On success this also clears any multi-selection.
        loadStories();
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            BusProvider.getBus().unregister(mStoryAdapter);
            BusProvider.getBus().unregister(this);
            Timber.d("Bus Event Unregister");
        } catch (Exception e) {
            Timber.e("Bus Unregister Error: " + e.getMessage());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Both fields are set together in onCreateView, so a non-null listener implies the
        // recycler exists.
        if (mStoryScrollListener != null) {
            mStoryRecycler.removeOnScrollListener(mStoryScrollListener);
        }
        mStateCallback.onFragmentDetached(Constants.MY_LIBRARY_FRAGMENT_UID);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The reader returns the story id with RESULT_OK when the story was removed and with
        // RESULT_FIRST_USER when only its reading position changed. Both cases reset filters
        // first, so the library sections are on screen while they are patched.
        switch (requestCode) {
            case ReaderActivity.READER_REQUEST_CODE:
                if (data != null && data.hasExtra("ReaderStoryId") && data.getStringExtra("ReaderStoryId") != null) {
                    resetFilters();
                    String storyId = data.getStringExtra("ReaderStoryId");
                    if (resultCode == Activity.RESULT_OK) {
                        // Remove the story
                        Timber.d("Removing story: " + storyId);
                        // Builds a Story carrying only the id, because the removal handler matches
                        // entries by id alone.
                        Story story = new Story();
                        story.setId(storyId);
                        onStoryRemovedEvent(new StoryRemoved(story));
                    } else if (resultCode == Activity.RESULT_FIRST_USER) {
                        Timber.d("Updating reading position for story: " + storyId);
                        // Update the reading progress markers
                        ReadPosition readPosition = DbUtils.ReadPositionAdapter.get(storyId);
                        if (mLibrarySection != null && mLibrarySection.getStories() != null && !mLibrarySection.getStories().isEmpty()) {
                            for (int i = 0; i < mLibrarySection.getStories().size(); i++) {
                                Story temp = mLibrarySection.getStories().get(i);
                                if (temp != null && temp.getId() != null && temp.getId().equals(storyId)) {
                                    mLibrarySection.getStories().get(i).setReadPosition(readPosition);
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
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Rebuilt on every supportInvalidateOptionsMenu call: the plain menu with no selection,
        // and the bulk-action menu once at least one story is selected.
        if (mMultiStories == null || mMultiStories.isEmpty()) {
            inflater.inflate(R.menu.menu_library, menu);
        } else {
            inflater.inflate(R.menu.menu_library_multi, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_share:
                Utils.shareData(getContext(), mMultiStories);
                return true;
            case R.id.action_refresh:
                // Shows the loading overlay and starts the sync service. The result comes back
                // later as a StoriesSynced bus event.
                forceSyncStories();
                return super.onOptionsItemSelected(item);
            case R.id.action_remove:
                removeStories();
                return true;
            case R.id.action_tag:
                if (mMultiStories != null && !mMultiStories.isEmpty()) {
                    // The tag and reading-list dialogs both receive the current selection and do
                    // nothing when it is empty.
                    AddTagFragment.newInstance(mMultiStories)
                            .show(getActivity().getSupportFragmentManager(), "TAG17");
                }
                return true;
            case R.id.action_add_reading_list:
                if (mMultiStories != null && !mMultiStories.isEmpty()) {
                    AddStoryReadingListFragment.newInstance(mMultiStories)
                            .show(getActivity().getSupportFragmentManager(), "TAG24");
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStorySelected(Story story) {
        // contains relies on Story.equals, so a story already in the list is not added twice. The
        // menu is rebuilt so the bulk-action menu appears.
        if (!mMultiStories.contains(story)) {
            mMultiStories.add(story);
        }
        if (mMultiStories.size() > 0) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onStoryDeselected(Story story) {
        // The menu is rebuilt only when the last selected story is removed, which switches back to
        // menu_library.
        if (mMultiStories.contains(story)) {
            mMultiStories.remove(story);
        }
        if (mMultiStories.size() == 0) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onFilteringStarted() {
        // Covers the list while FilterAdapter works; onFiltered hides it again.
        mLoadingLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFiltered(List<Story> stories) {
        mFilterApplied = true;
        mLoadingLayout.setVisibility(View.GONE);
        // A non-empty result replaces the adapter's sections and sets mStoriesChanged so back
        // restores the library. An empty result shows a toast and restores mLibSections without
        // touching mStoriesChanged.
        if (stories != null && !stories.isEmpty()) {
            List<StoryAdapter.StorySection> filterSection = new ArrayList<>();
            mFilteredSection = new StoryAdapter.StorySection(getString(R.string.my_library_filter), stories, true);
            filterSection.add(mFilteredSection);
            if (mStoryAdapter != null) {
                mStoryAdapter.setStorySections(filterSection);
                mStoriesChanged = true;
            }
        } else {
            Utils.showToast(getContext(), R.string.my_library_filter_result_empty);
            if (mStoryAdapter != null) {
                mStoryAdapter.setStorySections(mLibSections);
            }
        }
    }

    /**
     * Replaces each entry in both sections with the database copy fetched by its id, so changes
     * saved elsewhere show up without a full reload. The filter adapter then gets the refreshed
     * stories.
     */
    @Subscribe
    public void onFiltersChangedEvent(FiltersChangedEvent filtersChangedEvent) {
        // Update all local stories
        if (mUpdatesSection != null && mUpdatesSection.getStories() != null) {
            for (int i = 0; i < mUpdatesSection.getStories().size(); i++) {
                mUpdatesSection.getStories().set(i, DbUtils.StoriesAdapter.get(mUpdatesSection.getStories().get(i).getId()));
            }
        }
        if (mLibrarySection != null && mLibrarySection.getStories() != null) {
            for (int i = 0; i < mLibrarySection.getStories().size(); i++) {
                mLibrarySection.getStories().set(i, DbUtils.StoriesAdapter.get(mLibrarySection.getStories().get(i).getId()));
            }
        }
        // Update the filter list
        updateFilters();
    }

    /**
     * Reached from the bus, from removeStory's post and directly from onActivityResult. Entries
     * are matched by id in both sections, and the adapter is refreshed only if something was
     * removed. The filter list is rebuilt in every case.
     */
    @Subscribe
    public void onStoryRemovedEvent(StoryRemoved storyRemoved) {
        if (storyRemoved != null && storyRemoved.story != null) {
            // Update the story list
            boolean updateFlag = false;
            if (mLibrarySection != null && mLibrarySection.getStories() != null && !mLibrarySection.getStories().isEmpty()) {
                for (int i = 0; i < mLibrarySection.getStories().size(); i++) {
                    Story temp = mLibrarySection.getStories().get(i);
                    if (temp != null && temp.getId() != null && storyRemoved.story.getId() != null && temp.getId().equals(storyRemoved.story.getId())) {
                        mLibrarySection.getStories().remove(i);
                        updateFlag = true;
                    }
                }
            }
            if (mUpdatesSection != null && mUpdatesSection.getStories() != null && !mUpdatesSection.getStories().isEmpty()) {
                for (int i = 0; i < mUpdatesSection.getStories().size(); i++) {
                    Story temp = mUpdatesSection.getStories().get(i);
                    if (temp != null && temp.getId() != null && storyRemoved.story.getId() != null && temp.getId().equals(storyRemoved.story.getId())) {
                        mUpdatesSection.getStories().remove(i);
                        updateFlag = true;
                    }
                }
            }

            if (mStoryAdapter != null && updateFlag) {
                mStoryAdapter.notifyDataSetChanged();
            }
            // Update the filter list
            updateFilters();
        } else {
            Timber.e("StorySavedEvent: null story");
        }
    }

    @Subscribe
    public void onStorySyncedEvent(StoriesSynced storiesSynced) {
        // UI work is wrapped in runOnUiThread because the event may be posted off the main thread.
        // A refresh request reloads the stories. Any other event only hides the overlay shown by
        // forceSyncStories.
        if (storiesSynced != null && storiesSynced.shouldRefresh) {
            Timber.i("Stories synced. Refreshing library");
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadStories();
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

    private void loadStories() {
        mLoadingLayout.setVisibility(View.VISIBLE);
        // Load locally first
        StoryUtils.fetchDbStoriesAsync().continueWith(new Continuation<List<Story>, Void>() {
            @Override
            public Void then(Task<List<Story>> task) throws Exception {
                // A faulted local fetch triggers a server fetch. When that succeeds, loadStories
                // runs again and rereads the database; when it faults, the empty-library layout is
                // shown. Both continuations run on Task.UI_THREAD_EXECUTOR.
                if (task == null || task.isFaulted()) {
                    // Can't fetch from local DB, make a remote call
                    Timber.i("There no stories in the local DB. Checking online...");
                    StoryUtils.fetchRemoteStoriesAsync(getActivity(), false).continueWith(new Continuation<Void, Void>() {
                        @Override
                        public Void then(Task<Void> task) throws Exception {
                            if (task == null || task.isFaulted()) {
                                // No stories for current user
                                Timber.e("No stories for current user");
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mLoadingLayout.setVisibility(View.GONE);
                                        mLibraryEmpty.setVisibility(View.VISIBLE);
                                    }
                                });
                            } else {
                                // Will call the continuation above once more
                                loadStories();
                            }
                            return null;
                        }
                    }, Task.UI_THREAD_EXECUTOR);
                } else {
                    // Stories found in local DB. Update views
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mLoadingLayout.setVisibility(View.GONE);
                            mLibraryEmpty.setVisibility(View.GONE);
                        }
                    });
                    List<Story> response = task.getResult();
                    Timber.i("Stories found in local DB: " + response.size());
                    List<Story> lib = new ArrayList<>();
                    List<Story> updates = new ArrayList<>();
                    // Time is taken in seconds to match getUpdatedAt. For example, a story updated
                    // 100 seconds ago gives a difference of 100 and goes to updates whenever 100
                    // is below STORY_NEW_UPDATE_INTERVAL.
                    long now = System.currentTimeMillis() / 1000L;
                    for (Story s : response) {
                        // Stories updated within the last day go to the updates section
                        if (now - s.getUpdatedAt() < Constants.STORY_NEW_UPDATE_INTERVAL) {
                            updates.add(s);
                        } else {
                            lib.add(s);
                        }
                    }
                    // The sections are cleared and refilled in place rather than replaced, so
                    // mLibSections and the adapter keep pointing at the same objects.
                    mLibrarySection.clear();
                    mLibrarySection.addStories(lib);
                    mUpdatesSection.clear();
                    mUpdatesSection.addStories(updates);

                    // The selection is cleared because the story objects were reloaded. The
                    // sections are then sorted, and the filter adapter is rebuilt from the sorted
                    // lists, which also sets mFilterApplied.
                    clearMultiSelection();
                    updateSort();
                    updateFilters();
                }

                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    private void initSearch(View mainView) {
        // Search
        mSearchEdit = mainView.findViewById(R.id.library_filter_edit);
        // Tints the edit field's background with the theme accent color.
        mSearchEdit.getBackground().setColorFilter(ContextCompat.getColor(getContext(), R.color.theme_accent), PorterDuff.Mode.SRC_ATOP);
        // The search IME action only drops focus and hides the keyboard, because the text watcher
        // has already applied the search.
        mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    mSearchEdit.clearFocus();
                    Utils.hideSoftKeyboard(getContext(), mSearchEdit);
                    handled = true;
                }
                return handled;
            }
        });
        mSearchEdit.addTextChangedListener(mSearchWatcher);
        // The focused edit field receives key events before the root view, so back is routed to
        // the same handler here.
        mSearchEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return (keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_UP && onBackPressed();
            }
        });
    }

    /**
     * The filter panel starts closed and non-focusable so it does not take focus from the root
     * view's back handling.
     */
    private void initFilters(View mainView) {
        // Filters
        mFilterLayer = mainView.findViewById(R.id.library_filter_layout);
        mFilterLayer.setFocusableInTouchMode(false);
        mFilterLayer.setFocusable(false);
        mFilterLayer.clearFocus();
        mFilterLayer.close();
        RecyclerView filterRecycler = mainView.findViewById(R.id.library_filter_list);
        mFilterAdapter = new FilterAdapter(getActivity(), null, this);
        filterRecycler.setHasFixedSize(false);
        filterRecycler.setNestedScrollingEnabled(true);
        filterRecycler.setAdapter(mFilterAdapter);
        filterRecycler.setFocusableInTouchMode(true);
        filterRecycler.requestFocus();
        filterRecycler.setLayoutManager(mFilterAdapter.getLayoutManager());

        mainView.findViewById(R.id.library_filter_btn).setOnClickListener(new View.OnClickListener() {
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
                mFilterLayer.close();
            }
        });

        mainView.findViewById(R.id.library_filter_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel closes only when nothing was checked before the press, so pressing
                // clear on an empty selection dismisses it. Filters are reset either way.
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
                    // Passes the adapter's current filters to the save dialog.
                    AddFilterFragment.newInstance(mFilterAdapter.getFilters())
                            .show(getActivity().getSupportFragmentManager(), "TAG20");
                }
            }
        });

        mainView.findViewById(R.id.library_filter_load).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dialog positions map to the same index in filters because the names are built in
                // list order. Any open dialog is dismissed first so only one is shown.
                List<Filter> filters = DbUtils.FiltersAdapter.getAll();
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
                    Utils.dismissDialog(mDialog);
                    mDialog = DialogFactory.getSimpleListDialog(getContext(), getString(R.string.library_filter_load),
                            filterNames.toArray(new String[filterNames.size()]), itemClickedListener);
                    mDialog.setOwnerActivity(getActivity());
                    mDialog.show();
                } else {
                    Utils.showToast(getContext(), R.string.library_filter_no_saved);
                }
            }
        });
    }

    private void initSorting(View mainView) {
        // Sorting
        String[] sortTypes = getResources().getStringArray(R.array.library_sorting_options);
        TextView sortLabel = mainView.findViewById(R.id.library_sort_label);
        ListView sortOptions = mainView.findViewById(R.id.library_sort_options);
        LinearLayout sortLayout = mainView.findViewById(R.id.library_sort_layout);
        LinearLayout sortOptionsLayout = mainView.findViewById(R.id.library_sort_options_layout);
        ImageView sortOrder = mainView.findViewById(R.id.library_filter_sort_order);
        // The SortType value is used as an index into library_sorting_options, so the array order
        // must match those values. For example, LAST_READ is case 3 below, so entry 3 must be its
        // label.
        if (mSort.getSortType().getValue() < sortTypes.length) {
            sortLabel.setText(getString(R.string.library_sort_by_label, sortTypes[mSort.getSortType().getValue()]));
            sortOptionsLayout.setVisibility(View.GONE);
        }
        sortLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortOptionsLayout.setVisibility((sortOptionsLayout.getVisibility() != View.VISIBLE) ? View.VISIBLE : View.GONE);
            }
        });

        sortOptions.setAdapter(new ArrayAdapter(getContext(), R.layout.list_item_simple_small, R.id.list_item_text,
                Arrays.asList(getResources().getStringArray(R.array.library_sorting_options))));
        sortOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking the current type skips the label and type change, but the list still
                // closes and updateSort runs. Positions 0 to 5 map to the sort types in the
                // switch.
                if (position < sortTypes.length && position != mSort.getSortType().getValue()) {
                    sortLabel.setText(getString(R.string.library_sort_by_label, sortTypes[position]));
                    switch (position) {
                        case 0:
                            mSort.setSortType(SortType.TITLE);
                            break;
                        case 1:
                            mSort.setSortType(SortType.AUTHOR);
                            break;
                        case 2:
                            mSort.setSortType(SortType.CATEGORY);
                            break;
                        case 3:
                            mSort.setSortType(SortType.LAST_READ);
                            break;
                        case 4:
                            mSort.setSortType(SortType.LAST_UPDATE);
                            break;
                        case 5:
                            mSort.setSortType(SortType.WORDS);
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
                // Flips the ascending flag and shows the "less" arrow for ascending and the "more"
                // arrow for descending before re-sorting.
                boolean order = !mSort.isAscending();
                sortOrder.setImageResource((order) ? R.drawable.ic_expand_less_black_vector : R.drawable.ic_expand_more_black_vector);
                mSort.setIsAscending(order);
                updateSort();
            }
        });

        // Sets the initial order. It has no effect until mStoryAdapter exists.
        updateSort();
    }

    /**
     * Handles back in priority order: close the filter panel, then restore the library after a
     * search or filter, then clear the multi-selection. It returns false only when there was no
     * selection to clear. Setting the search text to empty also fires the watcher, which calls
     * searchStories with an empty string.
     */
    private boolean onBackPressed() {
        boolean refresh = true;
        if (mFilterLayer != null && mFilterLayer.isOpened()) {
            mFilterLayer.close();
        } else if (mStoriesChanged) {
            Timber.i("Restoring stories");
            mStoriesChanged = false;
            if (mStoryAdapter != null) {
                mStoryAdapter.setStorySections(mLibSections);
            }
            if (mSearchEdit != null) {
                mSearchEdit.setText("");
            }
        } else {
            refresh = clearMultiSelection();
            if (refresh && mStoryAdapter != null) {
                mStoryAdapter.notifyDataSetChanged();
            }
        }
        return refresh;
    }

    /**
     * Sorts each non-empty section list in place with mSort, including the last filter result,
     * then sends a single adapter refresh.
     */
    private void updateSort() {
        if (mStoryAdapter != null) {
            if (mUpdatesSection != null && mUpdatesSection.getStories() != null && !mUpdatesSection.getStories().isEmpty()) {
                StorySortProvider.sort(mUpdatesSection.getStories(), mSort);
            }
            if (mLibrarySection != null && mLibrarySection.getStories() != null && !mLibrarySection.getStories().isEmpty()) {
                StorySortProvider.sort(mLibrarySection.getStories(), mSort);
            }
            if (mFilteredSection != null && mFilteredSection.getStories() != null && !mFilteredSection.getStories().isEmpty()) {
                StorySortProvider.sort(mFilteredSection.getStories(), mSort);
            }
            mStoryAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Gives FilterAdapter the stories from the updates section and then the library section. It
     * marks filters as applied so the next resetFilters clears them.
     */
    private void updateFilters() {
        if (mFilterAdapter != null) {
            List<Story> stories = new ArrayList<>();
            if (mUpdatesSection != null && mUpdatesSection.getStories() != null && !mUpdatesSection.getStories().isEmpty()) {
                stories.addAll(mUpdatesSection.getStories());
            }
            if (mLibrarySection != null && mLibrarySection.getStories() != null && !mLibrarySection.getStories().isEmpty()) {
                stories.addAll(mLibrarySection.getStories());
            }
            mFilterAdapter.updateStories(stories);
            mFilterApplied = true;
        }
    }

    /**
     * The flag makes repeated resets do nothing until updateFilters or onFiltered runs again.
     */
    private void resetFilters() {
        if (mFilterApplied) {
            if (mFilterAdapter != null) {
                mFilterAdapter.clearFilters();
            }
            if (mStoryAdapter != null) {
                mStoryAdapter.setStorySections(mLibSections);
            }
            mFilterApplied = false;
        }
    }

    /**
     * Returns true only when there was a selection to clear. onBackPressed uses this to decide
     * whether back was consumed.
     */
    private boolean clearMultiSelection() {
        boolean ret = false;
        if (mMultiStories != null && !mMultiStories.isEmpty()) {
            mMultiStories.clear();
            if (mStoryAdapter != null) {
                mStoryAdapter.clearMulti();
            }
            getActivity().supportInvalidateOptionsMenu();
            ret = true;
        }

        return ret;
    }

    /**
     * A non-empty query first resets filters, then does a case-insensitive prefix match on the
     * title, then the author's username, then the fan-fiction author. The else-if chain adds each
     * story at most once. For example, "the" matches the title "The Road" or the username "theo".
     * Matches go into a new one-section list even when none are found.
     */
    private void searchStories(String name) {
        if (name != null && name.length() > 0) {
            resetFilters();
            List<Story> foundStories = new ArrayList<>();
            List<Story> searchStories = new ArrayList<>();
            if (mLibrarySection != null && mLibrarySection.getStories() != null && !mLibrarySection.getStories().isEmpty()) {
                searchStories.addAll(mLibrarySection.getStories());
            }
            if (mUpdatesSection != null && mUpdatesSection.getStories() != null && !mUpdatesSection.getStories().isEmpty()) {
                searchStories.addAll(mUpdatesSection.getStories());
            }
            for (Story story : searchStories) {
                if (story.getTitle() != null && story.getTitle().toLowerCase().startsWith(name.toLowerCase())) {
                    foundStories.add(story);
                } else if (story.getAuthor() != null && story.getAuthor().getUsername() != null && story.getAuthor().getUsername().toLowerCase().startsWith(name.toLowerCase())) {
                    foundStories.add(story);
                } else if (story.getFanFictionAuthor() != null && story.getFanFictionAuthor().toLowerCase().startsWith(name.toLowerCase())) {
                    foundStories.add(story);
                }
            }
            List<StoryAdapter.StorySection> filterSection = new ArrayList<>();
            filterSection.add(new StoryAdapter.StorySection(getString(R.string.my_library_search), foundStories, true));
            if (mStoryAdapter != null) {
                mStoryAdapter.setStorySections(filterSection);
                mStoriesChanged = true;
            }
        }
        // An empty query restores the library sections and clears mStoriesChanged; this is also
        // the path taken when onBackPressed empties the field.
        if (name == null || name.isEmpty()) {
            if (mStoryAdapter != null) {
                mStoryAdapter.setStorySections(mLibSections);
            }
            mStoriesChanged = false;
        }
    }

    /**
     * The overlay stays visible until onStorySyncedEvent hides it or reloads the stories.
     */
    private void forceSyncStories() {
        mLoadingLayout.setVisibility(View.VISIBLE);
        getActivity().startService(new Intent(getActivity(), StoriesSyncService.class));
    }

    /**
     * The counter is reset and then incremented once per story that has a non-empty id; stories
     * without an id are skipped and not counted. When offline, only a toast is shown.
     */
    private void removeStories() {
        if (mMultiStories != null && !mMultiStories.isEmpty()) {
            if (!Utils.isNetworkConnection()) {
                Timber.e("Could not make save story request");
                Utils.showToast(getContext(), R.string.error_app_offline);
            } else {
                mRequestCount = 0;
                for (Story story : mMultiStories) {
                    if (story != null && !TextUtils.isEmpty(story.getId())) {
                        mRequestCount++;
                        removeStory(story);
                    }
                }
            }
        }
    }

    /**
     * Sends a DELETE for the story's library URL through TokenHelper. A response whose "code" is
     * 200 deletes the local copy and posts StoryRemoved, which removes the story from the sections
     * when this fragment is registered.
     */
    private void removeStory(final Story story) {
        // Remove the story from the library on the server
        try {
            TokenHelper.doCallAsync(Ion.with(this)
                    .load("DELETE", UrlHelper.getLibraryUrl(story.getId())), new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(final Exception e, final JsonObject result) {
                    if (e != null) {
                        Timber.e("Error loading stories: " + e.getMessage());
                        Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
                    } else if (result != null && result.has("code")) {
                        if (result.get("code").getAsInt() == 200) {
                            DbUtils.StoriesAdapter.delete(story.getId());
                            BusProvider.getBus().post(new StoryRemoved(story));
                        } else {
                            Timber.e("Failed to remove story" + ((result.has("message")) ? ": " + result.get("message") : ""));
                        }
                    }
                    // Every completed callback counts down, whether it failed or succeeded, so the
                    // final toast, sync and selection clearing run after the last response
                    // arrives.
                    mRequestCount--;
                    if (mRequestCount == 0) {
                        Utils.showToast(BaseApplication.getAppContext(), R.string.my_library_removed_multi);
                        // Sync with the server
                        getActivity().startService(new Intent(getContext(), StoriesSyncService.class));
                        clearMultiSelection();
                    }
                }
            });
        } catch (Exception e) {
            Timber.e("Failed to make api call: " + e.getMessage());
            Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
        }
    }
}
