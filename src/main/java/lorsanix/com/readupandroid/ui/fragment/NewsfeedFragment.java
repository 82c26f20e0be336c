/*
 * Shows a newsfeed holding the most recent reading lists, stories and users, requesting up to
 * NEWSFEED_ITEMS_LIMIT of each. Once its view is created it checks connectivity: offline shows a
 * message, otherwise three Bolts background tasks fetch the lists in parallel, each replacing its
 * own list field, and a single UI-thread continuation either shows an error or hands all three
 * lists to NewsFeedAdapter. While started it is registered on the Otto bus: it posts
 * SeeMoreClickEvent when the adapter reports a see-more tap and handles FollowClickEvent by
 * running a follow or unfollow request and refreshing the buttons involved. Attach and detach are
 * reported to mStateCallback with the newsfeed UID.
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
import lorsanix.com.readupandroid.model.events.SeeMoreClickEvent;
import lorsanix.com.readupandroid.network.TokenHelper;
import lorsanix.com.readupandroid.network.UrlHelper;
import lorsanix.com.readupandroid.provider.ApiParser;
import lorsanix.com.readupandroid.provider.BusProvider;
import lorsanix.com.readupandroid.ui.BaseApplication;
import lorsanix.com.readupandroid.ui.adapter.NewsFeedAdapter;
import lorsanix.com.readupandroid.ui.adapter.interfaces.OnSeeMoreNewsFeedListener;
import lorsanix.com.readupandroid.ui.inheritance.BaseFragment;
import lorsanix.com.readupandroid.util.AppData;
import lorsanix.com.readupandroid.util.Constants;
import lorsanix.com.readupandroid.util.Utils;
import lorsanix.com.readupandroid.util.ViewUtils;

import timber.log.Timber;

public class NewsfeedFragment extends BaseFragment {

    /**
     * Sent with offset 0 in every list request, so each section asks for at most the first five
     * items.
     */
    private static final int NEWSFEED_ITEMS_LIMIT = 5;

    /**
     * Replaced as a whole by fetchStoriesAsync on a background thread; the fetches turn a null
     * parse result into an empty list, so the adapter never receives null.
     */
    private List<Story> mStories = new ArrayList<>();
    private List<User> mUsers = new ArrayList<>();
    private List<ReadingList> mReadingLists = new ArrayList<>();

    private RecyclerView mRecyclerView;

    private NewsFeedAdapter mAdapter;

    private ProgressBar mProgressBar;

    private ViewGroup mNoContent;
    private TextView mErrorMsg;

    /**
     * This method is used to create the Newsfeed Fragment.
     */
    public static NewsfeedFragment newInstance() {
        NewsfeedFragment newsfeedFragment = new NewsfeedFragment();

        Bundle args = new Bundle();
        // The UID in the arguments identifies this fragment; onAttach and onDetach report the same
        // constant to mStateCallback.
        args.putInt(Constants.FRAGMENT_UID, Constants.NEWSFEED_FRAGMENT_UID);
        newsfeedFragment.setArguments(args);

        return newsfeedFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Paired with onFragmentDetached in onDetach, so the state callback always sees attach and
        // detach for the same UID.
        mStateCallback.onFragmentAttached(Constants.NEWSFEED_FRAGMENT_UID);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_newsfeed, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.newsfeed_list);

        mNoContent = (ViewGroup) view.findViewById(R.id.no_content);
        mErrorMsg = (TextView) view.findViewById(R.id.error_msg);

        mProgressBar = (ProgressBar) view.findViewById(R.id.scroll_progressBar);

        // The adapter has to exist before refreshView starts the requests, because their
        // continuation calls mAdapter.refresh.
        setupRecycler();
        refreshView();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Register in Bus Provider
        BusProvider.getBus().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refresh the adapter here
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStop() {
        // Unregister from Bus Provider
        BusProvider.getBus().unregister(this);
        // Unregistering before super.onStop stops follow events from reaching this fragment once
        // it is no longer started.
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mStateCallback.onFragmentDetached(Constants.NEWSFEED_FRAGMENT_UID);
    }

    /**
     * Private Methods
     */

    private void setupRecycler(){
        mAdapter = new NewsFeedAdapter(getContext(), true);

        mAdapter.setOnSeeMoreListener(new OnSeeMoreNewsFeedListener() {
            @Override
            public void onSeeMoreClicked(int itemType) {
                // Post a see-more event for the selected item type
                BusProvider.getBus().post(new SeeMoreClickEvent(itemType));
            }
        });

        mRecyclerView.setHasFixedSize(false);
        mRecyclerView.setAdapter(mAdapter);

        // Built with the application context rather than the activity.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(BaseApplication.getAppContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        mRecyclerView.setLayoutManager(linearLayoutManager);
    }


    // Show the no-content container with the error message
    private void showNoContentContainer(int stringId) {
        // Hides both the list and the progress bar so only the message is visible; used both for
        // the offline case and for a failed request.
        mRecyclerView.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
        mNoContent.setVisibility(View.VISIBLE);

        ViewUtils.setTextSafe(mErrorMsg, getString(stringId));
    }

    private void refreshView() {
        // Download the lists and bind them with the adapter
        apiCallToDownloadData();
    }

    // Init/Refresh UI after an API call.
    private void initUIAfterApiCall() {

        // All three lists are handed over together, after every fetch has finished, so the adapter
        // receives a complete set in one refresh.
        mAdapter.refresh(mReadingLists, mStories, mUsers);

        // show recycler
        mRecyclerView.setVisibility(View.VISIBLE);

        mProgressBar.setVisibility(View.GONE);
        mNoContent.setVisibility(View.GONE);
    }

    /**
     * Async Methods
     */

    // Request to Fetch recycler lists async data
    private void apiCallToDownloadData() {
        // Sized for the three fetch tasks added below.
        ArrayList<Task<Void>> tasks = new ArrayList<Task<Void>>(3);
        boolean hasNetwork = Utils.isNetworkConnection();

        if (!hasNetwork) {
            // Show error msg on the no-content container
            showNoContentContainer(R.string.error_app_offline);
        } else {
            // Start request
            tasks.add(fetchReadingListAsync());
            tasks.add(fetchStoriesAsync());
            tasks.add(fetchUsersAsync());

            // whenAll finishes only after all three tasks end and counts as faulted if any one
            // failed, so a single failed request shows the error for the whole feed; the
            // continuation runs on the UI thread because it changes views.
            Task.whenAll(tasks).continueWith(new Continuation<Void, Void>() {

                // Runs once all the list requests have finished
                @Override
                public Void then(Task<Void> task) throws Exception {
                    // The user may have left the screen before the lists arrived.
                    if (!isAdded()) {
                        return null;
                    }

                    // Manage error
                    if (task.isFaulted()) {
                        // Show error msg on the no-content container
                        showNoContentContainer(R.string.error_api_call);
                    } else {
                        // Proceed to populate the UI
                        initUIAfterApiCall();
                    }

                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }
    }

    public Task<Void> fetchReadingListAsync() {
        return Task.callInBackground(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                // Asks for the first NEWSFEED_ITEMS_LIMIT reading lists, passing "updated_at" and
                // "desc" as the remaining arguments to the URL builder.
                String requestUrl = UrlHelper.getReadingListsUrl(0, NEWSFEED_ITEMS_LIMIT, "updated_at", "desc");

                Timber.e("URL %s", requestUrl);
                // Any exception thrown by the request or the parsing leaves this Task faulted,
                // which the whenAll continuation reports as an API error.
                JsonObject result = TokenHelper.doCall(Ion.with(BaseApplication.getAppContext()).load(requestUrl));

                mReadingLists.clear();
                // The parsed list replaces the field; a null result becomes an empty list just
                // below.
                mReadingLists = ApiParser.parseReadingLists(result);

                // Init variable
                if (mReadingLists == null) {
                    mReadingLists = new ArrayList<>();
                }

                return null;
            }
        });
    }

    public Task<Void> fetchStoriesAsync() {
        return Task.callInBackground(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                String requestUrl = UrlHelper.getStoryUrl(0, NEWSFEED_ITEMS_LIMIT);

                // Same request path as the reading lists: a failure here faults the task and the
                // whole feed shows the error.
                JsonObject result = TokenHelper.doCall(Ion.with(BaseApplication.getAppContext()).load(requestUrl));

                mStories.clear();
                // A null parse result is replaced just below, so the stories section is empty
                // rather than null.
                mStories = ApiParser.parseCompactStories(result);

                // Init variable
                if (mStories == null) {
                    mStories = new ArrayList<>();
                }

                return null;
            }
        });
    }

    public Task<Void> fetchUsersAsync() {
        return Task.callInBackground(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                String requestUrl = UrlHelper.getUserUrl(0, NEWSFEED_ITEMS_LIMIT);

                JsonObject result = TokenHelper.doCall(Ion.with(BaseApplication.getAppContext()).load(requestUrl));

                mUsers.clear();
                // Same null handling as the other two fetches, keeping the users section non-null.
                mUsers = ApiParser.parseListOfUsers(result);

                // Init variable
                if (mUsers == null) {
                    mUsers = new ArrayList<>();
                }

                return null;
            }
        });
    }

    /**
     * Event Response methods
     */

    @Subscribe
    public void onFollowClickEvent(final FollowClickEvent event) {
        // The event carries both buttons, the follow or unfollow choice and the user concerned, so
        // the result can be shown on the row that was tapped.
        apiCallToFollowUnfollowUser(event.followButton, event.unfollowButton, event.follow, event.userStar);
    }

    private void apiCallToFollowUnfollowUser(final TextView followButton, final TextView unfollowButton, final boolean followAction, final User userStar) {
        boolean hasNetwork = Utils.isNetworkConnection();

        if (!hasNetwork) {
            // Offline: no request is made, a toast is shown and both buttons are re-enabled
            // straight away.
            Utils.showToast(BaseApplication.getAppContext(), R.string.error_app_offline);
            followButton.setEnabled(true);
            unfollowButton.setEnabled(true);
        } else {

            // Start request
            SubscriberHelper.followOrUnfollowAsync(followAction, userStar).continueWith(new Continuation<Void, Void>() {

                @Override
                public Void then(Task<Void> task) throws Exception {

                    if (task.isFaulted()) {
                        // Show error toast
                        Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
                    } else {
                        // Refresh the list and the follow buttons
                        mAdapter.notifyDataSetChanged();

                        // Redraws the follow and unfollow buttons from the current user and the
                        // target user after a successful request.
                        ViewUtils.updateFollowBtnWithState(followButton, unfollowButton, AppData.getCurrentUser(), userStar);
                    }

                    // Both buttons are re-enabled whether the request failed or succeeded.
                    followButton.setEnabled(true);
                    unfollowButton.setEnabled(true);
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }
    }


}
