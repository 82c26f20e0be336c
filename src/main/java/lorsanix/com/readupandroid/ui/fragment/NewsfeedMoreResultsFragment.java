/*
 * Shows an endlessly scrolling list of one kind of newsfeed item (reading lists, stories or
 * users), chosen by an int argument that newInstance stores and onAttach reads into mItemType.
 * onViewCreated builds the RecyclerView and loads offset 0, and a scroll listener asks for later
 * pages by offset. Each page is fetched on a background thread and appended to one of three shared
 * lists; a UI-thread continuation then hands all three lists to the adapter. While the fragment is
 * started it also listens on the Otto bus for follow clicks, calls the follow/unfollow API and
 * updates the two buttons carried by the event.
 */
package lorsanix.com.readupandroid.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.helper.SubscriberHelper;
import lorsanix.com.readupandroid.model.ReadingList;
import lorsanix.com.readupandroid.model.Story;
import lorsanix.com.readupandroid.model.User;
import lorsanix.com.readupandroid.model.events.FollowClickEvent;
import lorsanix.com.readupandroid.network.TokenHelper;
import lorsanix.com.readupandroid.network.UrlHelper;
import lorsanix.com.readupandroid.provider.ApiParser;
import lorsanix.com.readupandroid.provider.BusProvider;
import lorsanix.com.readupandroid.ui.BaseApplication;
import lorsanix.com.readupandroid.ui.adapter.NewsFeedAdapter;
import lorsanix.com.readupandroid.ui.inheritance.BaseFragment;
import lorsanix.com.readupandroid.ui.view.listener.EndlessRecyclerOnScrollListener;
import lorsanix.com.readupandroid.util.AppData;
import lorsanix.com.readupandroid.util.Constants;
import lorsanix.com.readupandroid.util.Utils;
import lorsanix.com.readupandroid.util.ViewUtils;

/**
 * This class gives the user the capability to view more items of one type of the Newsfeed (Reading lists, Users or Stories).
 */
public class NewsfeedMoreResultsFragment extends BaseFragment{


    //--------------------------------
    // CONSTANTS
    //--------------------------------

    public static final int TYPE_READING_LIST = 0;
    /**
     * Accepted values for ARG_TYPE_ITEM; apiCallToDownloadData picks the fetch method by comparing
     * mItemType against them.
     */
    public static final int TYPE_STORY = 1;
    public static final int TYPE_USER = 2;
    /**
     * Bundle key under which newInstance stores the item type and onAttach reads it back.
     */
    public static String ARG_TYPE_ITEM = "ARG_TYPE_ITEM";
    /**
     * Page size sent as the limit of each request and used to turn a page number into an offset,
     * e.g. page 3 gives (3 - 1) * 20 = 40.
     */
    private static final int NEWSFEED_ITEMS_LIMIT = 20;


    //--------------------------------
    // FIELDS
    //--------------------------------


    // LAYOUT
    private RecyclerView mRecyclerView;
    private ProgressBar mProgressBarInToolbar;
    private ProgressBar mProgressBar;
    private NewsFeedAdapter mAdapter;
    /**
     * Pages are appended here across loads. Only the list matching mItemType is filled; the other
     * two stay empty. Appends happen on background threads and reads happen on the UI thread.
     */
    private List<ReadingList> mReadingLists = new ArrayList<>();
    private List<Story> mStories = new ArrayList<>();
    private List<User> mUsers = new ArrayList<>();
    // DATA
    private int mItemType;
    //--------------------------------
    // CONSTRUCTOR
    //--------------------------------

    public NewsfeedMoreResultsFragment(){}

    /**
     * itemType should be one of the TYPE_* constants. Any other value makes apiCallToDownloadData
     * return without loading anything.
     */
    public static NewsfeedMoreResultsFragment newInstance(int itemType) {
        NewsfeedMoreResultsFragment fragment = new NewsfeedMoreResultsFragment();

        // Put args in the fragment
        Bundle args = new Bundle();
        args.putInt(Constants.FRAGMENT_UID, Constants.NEWSFEED_SEE_MORE_RESULTS_UID);
        args.putInt(ARG_TYPE_ITEM, itemType);
        fragment.setArguments(args);
        return fragment;
    }

    //--------------------------------
    // LIFECYCLE
    //--------------------------------

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Monitoring the current fragment opened
        mStateCallback.onFragmentAttached(Constants.NEWSFEED_SEE_MORE_RESULTS_UID);
        // Attaching fails fast when the type argument is missing, so the fragment must be built
        // through newInstance or given the same arguments.
        if (!getArguments().containsKey(ARG_TYPE_ITEM)) {
            throw new IllegalArgumentException(ARG_TYPE_ITEM +"  not found ");
        }
           mItemType =  getArguments().getInt(ARG_TYPE_ITEM);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate layout
        return inflater.inflate(R.layout.fragment_newsfeed_more_results, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Init Views
        mProgressBarInToolbar = (ProgressBar) getActivity().findViewById(R.id.progress_spinner_toolbar);
        // The toolbar spinner above is looked up in the host activity's layout, not in this
        // fragment's view, which is why onDestroyView hides it. The other two views come from this
        // fragment's own layout.
        mProgressBar = (ProgressBar) view.findViewById(R.id.scroll_progressBar);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.newsfeed_all_items);



        // Init the recycler
        setupRecycler();

        //Init first download
        apiCallToDownloadData(0);

    }

    /**
     * Registration here is paired with unregistration in onStop, so follow events are handled only
     * while the fragment is started.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Register "this" to bus
        BusProvider.getBus().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // mAdapter already exists here because onViewCreated runs before onResume. Each resume
        // redraws the rows from the adapter's current data.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStop() {

        // Unregister "this" from the bus
        BusProvider.getBus().unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The toolbar spinner belongs to the activity and outlives this view, so it is hidden
        // here; otherwise it would stay visible after a page load started by scrolling.
        mProgressBarInToolbar.setVisibility(View.GONE);
        super.onDestroyView();
    }


    @Override
    public void onDetach() {
        super.onDetach();

        // Monitoring the current fragment opened
        mStateCallback.onFragmentDetached(Constants.NEWSFEED_SEE_MORE_RESULTS_UID);
    }

    //--------------------------------
    // FUNCTIONS
    //--------------------------------


    /**
     * Initialize the RecyclerView and link it to the Adapter
     */
    private void setupRecycler(){
        // Create the adapter
        mAdapter = new NewsFeedAdapter(getContext(), false);

        // The adapter is attached before the layout manager, and both are attached before the
        // scroll listener that drives paging.
        mRecyclerView.setHasFixedSize(false);
        mRecyclerView.setAdapter(mAdapter);

        LinearLayoutManager linearLayoutManager= new LinearLayoutManager(BaseApplication.getAppContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        mRecyclerView.setLayoutManager(linearLayoutManager);

        mRecyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(linearLayoutManager)  {
            @Override
            public void onLoadMore(final int current_page)
            {
                mProgressBarInToolbar.setVisibility(View.VISIBLE);
                // Turns the listener's page number into an item offset: page 2 gives (2 - 1) * 20
                // = 20, so it skips the first 20 items loaded by onViewCreated.
                apiCallToDownloadData((current_page - 1) * NEWSFEED_ITEMS_LIMIT);
            }
        });
    }


    /**
     * Launch the download of a page of items of the newsfeed, starting at the given offset.
     */
    private void apiCallToDownloadData(int offset) {
        //Test if internet
        boolean networkAvailable = Utils.isNetworkConnection();
        // When offline, both spinners are hidden and a toast is shown, and no request is made.
        if (!networkAvailable) {
            mProgressBar.setVisibility(View.GONE);
            mProgressBarInToolbar.setVisibility(View.GONE);
            Toast.makeText(getContext(), R.string.error_app_offline, Toast.LENGTH_SHORT).show();
            return;
        }

        Task<Void> task = null;

        // Only the fetch method matching the type is used, so each page request fills a single
        // list.
        if(mItemType == TYPE_STORY) {
            task = fetchStoriesAsync(offset);
        }else if(mItemType == TYPE_USER){
            task = fetchUsersAsync(offset);
        }else if(mItemType == TYPE_READING_LIST){
            task = fetchReadingListsAsync(offset);
        }else{
            return;
        }

        // Once the call to server finished and if everything was ok,
        // we will update the adapter with all items downloaded.
        task.continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                // The continuation runs on the UI thread through UI_THREAD_EXECUTOR whether or not
                // the task failed, so the spinners are hidden in both cases.
                mProgressBar.setVisibility(View.GONE);
                mProgressBarInToolbar.setVisibility(View.GONE);
                // The user may have left the screen before the page arrived.
                if (!isAdded()) {
                    return null;
                }

                // A faulted task means the background call threw; the toast is shown and the
                // adapter is not refreshed.
                if(task.isFaulted()) {
                    Toast.makeText(getContext(), R.string.error_api_call, Toast.LENGTH_SHORT).show();
                }else{
                    // The adapter receives the full accumulated lists, not only the new page, and
                    // then redraws every row.
                    mAdapter.refresh(mReadingLists, mStories, mUsers);
                    mAdapter.notifyDataSetChanged();
                }

                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Runs on a Bolts background thread. It builds the URL from offset and limit, runs the request
     * through TokenHelper.doCall and parses stories. A null parse counts as an empty page. Any
     * exception faults the returned task. The append finishes before the task completes, so the UI
     * continuation sees the new items.
     */
    public Task<Void> fetchStoriesAsync(final int offset) {
        return Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                String url = UrlHelper.getStoryUrl(offset, NEWSFEED_ITEMS_LIMIT);
                JsonObject result = TokenHelper.doCall(Ion.with(BaseApplication.getAppContext()).load(url));
                List<Story> newStories = ApiParser.parseCompactStories(result);
                if(newStories == null ) newStories = new ArrayList<>();
                mStories.addAll(newStories);
                return null;
            }
        });
    }

    /**
     * Same flow as fetchStoriesAsync, but it parses users and appends them to mUsers.
     */
    public Task<Void> fetchUsersAsync(final int offset) {
        return Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                String url = UrlHelper.getUserUrl(offset, NEWSFEED_ITEMS_LIMIT);
                JsonObject result = TokenHelper.doCall(Ion.with(BaseApplication.getAppContext()).load(url));
                List<User> newUsers = ApiParser.parseListOfUsers(result);
                if(newUsers == null ) newUsers = new ArrayList<>();
                mUsers.addAll(newUsers);
                return null;
            }
        });
    }

    /**
     * Same flow as fetchStoriesAsync for reading lists. It asks the server to sort by updated_at
     * in descending order.
     */
    public Task<Void> fetchReadingListsAsync(final int offset) {
        return Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                String url = UrlHelper.getReadingListsUrl(offset, NEWSFEED_ITEMS_LIMIT, "updated_at", "desc");
                JsonObject result = TokenHelper.doCall(Ion.with(BaseApplication.getAppContext()).load(url));
                List<ReadingList> readingLists = ApiParser.parseReadingLists(result);
                if(readingLists == null ) readingLists = new ArrayList<>();
                mReadingLists.addAll(readingLists);
                return null;
            }
        });
    }

    //--------------------------------
    // OTTO
    //--------------------------------

    @Subscribe
    public void onFollowClickEvent(FollowClickEvent event) {
        // Otto calls this for each FollowClickEvent posted while the fragment is registered. The
        // buttons and target user come from the event.
        apiCallToFollowUnfollowUser(event.followButton, event.unfollowButton, event.follow, event.userStar);
    }
    /**
     * Follow/Unfollow a user Star
     */
    private void apiCallToFollowUnfollowUser(final TextView followButton, final TextView unfollowButton,
                                             final boolean follow, final User userStar){

        //Test if internet
        boolean networkAvailable = Utils.isNetworkConnection();
        // Both buttons are re-enabled on every exit path, including this offline return, so
        // neither stays disabled after a click.
        if (!networkAvailable) {
            Utils.showToast(BaseApplication.getAppContext(), R.string.error_app_offline);

            followButton.setEnabled(true);
            unfollowButton.setEnabled(true);

            return;
        }

        // Follow or unfollow the user for the current user
        SubscriberHelper.followOrUnfollowAsync(follow, userStar).continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {

                // On failure the button texts stay as they were and only a toast is shown.
                if (task.isFaulted()) {
                    Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);

                } else {
                    // On success the list is redrawn, and both buttons are updated from the
                    // current user's state and the target user.
                    mAdapter.notifyDataSetChanged();

                    //Update button text
                    ViewUtils.updateFollowBtnWithState(followButton, unfollowButton, AppData.getCurrentUser(), userStar);
                }

                // Re-enable button
                followButton.setEnabled(true);
                // Runs after both outcomes, on the UI thread.
                unfollowButton.setEnabled(true);

                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);

    }

}
