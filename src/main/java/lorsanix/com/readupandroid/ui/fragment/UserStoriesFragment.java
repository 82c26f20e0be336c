/*
 * Shows the profile user's stories in a grid, downloading them in the background once when the
 * view is created. The parsed list is stored on the profile user before the grid reads it.
 * fetchStoriesAsync makes the blocking request on a Bolts background thread, and
 * apiCallToDownloadStories continues on the UI thread to show either the stories or an error
 * panel. Story click handling is attached in onResume and removed in onPause; a tapped cell's tag
 * supplies the story id that is passed to ReaderActivity. Tab titles come from getTitleForTab
 * overloads that take a count or a list.
 */
package lorsanix.com.readupandroid.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;

import java.util.List;
import java.util.concurrent.Callable;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.model.Story;
import lorsanix.com.readupandroid.network.TokenHelper;
import lorsanix.com.readupandroid.network.UrlHelper;
import lorsanix.com.readupandroid.provider.ApiParser;
import lorsanix.com.readupandroid.provider.BusProvider;
import lorsanix.com.readupandroid.ui.BaseApplication;
import lorsanix.com.readupandroid.ui.activity.ReaderActivity;
import lorsanix.com.readupandroid.ui.adapter.UserStoriesAdapter;
import lorsanix.com.readupandroid.ui.fragment.interfaces.UserDataListener;
import lorsanix.com.readupandroid.util.Utils;
import lorsanix.com.readupandroid.util.ViewUtils;

public class UserStoriesFragment extends Fragment {

    private UserDataListener mUserDataListener;
    private View mNoContentLayout;
    private TextView mErrorMsg;
    private RecyclerView mRecyclerView;
    private UserStoriesAdapter mAdapter;

    public static UserStoriesFragment newInstance() {
        return new UserStoriesFragment();
    }

    public UserStoriesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host context must implement UserDataListener; a failed cast is rethrown naming
            // the activity class.
            mUserDataListener = (UserDataListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().getClass().getName()
                    + " must implement " + UserDataListener.class.getName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_stories, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mNoContentLayout = view.findViewById(R.id.no_content);
        mErrorMsg = (TextView) view.findViewById(R.id.error_msg);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler);

        // The adapter must exist before the download starts, because the continuation's
        // refreshView calls mAdapter.refreshData. The views above must be bound because the
        // offline path uses them immediately.
        setupRecyclerView();
        apiCallToDownloadStories();
    }

    @Override
    public void onStart() {
        super.onStart();
        BusProvider.getBus().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The click listener exists only while resumed, so taps while paused do not open the
        // reader.
        addListeners();
    }

    @Override
    public void onPause() {
        removeListeners();
        super.onPause();
    }

    @Override
    public void onStop() {
        BusProvider.getBus().unregister(this);
        super.onStop();
    }

    private void addListeners() {
        mAdapter.setOnStoryClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag must hold the story id as a String; any other tag type throws
                // ClassCastException here.
                String storyID = (String) v.getTag();

                // Open Reader
                Intent openReader = new Intent(v.getContext(), ReaderActivity.class);
                openReader.putExtra("ReaderStoryId", storyID);
                v.getContext().startActivity(openReader);
            }
        });
    }

    private void removeListeners() {
        mAdapter.setOnStoryClickedListener(null);
    }

    private void setupRecyclerView() {
        mRecyclerView.setHasFixedSize(false);
        // The column count is read once at setup: 3 in portrait, 4 otherwise.
        int columnNumber = BaseApplication.isOrientationPortrait() ? 3 : 4;
        GridLayoutManager layoutManager = new GridLayoutManager(BaseApplication.getAppContext(), columnNumber);
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        // Every item spans one column, so rows fill evenly. For example, 7 stories in portrait lay
        // out as rows of 3, 3 and 1.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });
        mRecyclerView.setLayoutManager(layoutManager);

        // The adapter starts with the stories already on the profile user, which may be null
        // before the download finishes.
        mAdapter = new UserStoriesAdapter(mUserDataListener.getProfileUser().getWrittenStories());
        mRecyclerView.setAdapter(mAdapter);
    }

    private void refreshView() {

        // A null or empty story list shows the no-stories message instead of the grid.
        if (mUserDataListener.getProfileUser().getWrittenStories() == null || mUserDataListener.getProfileUser().getWrittenStories().size() <= 0) {
            showNoContentContainer(R.string.user_no_stories);

        } else {
            mNoContentLayout.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            mAdapter.refreshData(mUserDataListener.getProfileUser().getWrittenStories());
        }

        // Tab titles are updated in both branches.
        mUserDataListener.updateTabsTitle();
    }

    private void showNoContentContainer(int errResId) {
        mNoContentLayout.setVisibility(View.VISIBLE);
        ViewUtils.setTextSafe(mErrorMsg, getString(errResId));
        mRecyclerView.setVisibility(View.GONE);
    }

    private void apiCallToDownloadStories() {

        boolean isConnected = Utils.isNetworkConnection();

        // Offline, the network message is shown and no download starts; this method is called only
        // from onViewCreated, so the stories are not fetched until the view is created again.
        if (!isConnected) {
            // show no connection msg
            showNoContentContainer(R.string.error_no_network);

        } else {

            // The continuation runs on the UI thread because it changes views. Any exception from
            // the background task marks it faulted and shows the generic API error. A fragment
            // left before the download ended has no screen to update.
            fetchStoriesAsync().continueWith(new Continuation<Void, Void>() {
                @Override
                public Void then(Task<Void> task) throws Exception {
                    if (!isAdded()) {
                        return null;
                    }
                    if (task.isFaulted()) {
                        showNoContentContainer(R.string.error_api_call);

                    } else {
                        // refreshView reads the stories that the background task stored on the
                        // profile user.
                        refreshView();
                    }
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }
    }

    /**
     * The returned task completes only after the profile user's stories are replaced; any
     * exception from the request or parsing faults the task.
     */
    public bolts.Task<Void> fetchStoriesAsync() {
        return bolts.Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                String url = UrlHelper.getStoryUrl(0, 5);

                // doCall returns the JSON directly, so the request blocks this background thread
                // instead of the UI thread.
                JsonObject storiesJson = TokenHelper.doCall(
                        Ion.with(BaseApplication.getAppContext()).load(url)
                );
                List<Story> parsedList = ApiParser.parseCompactStories(storiesJson);
                // This setter runs only after parsing succeeds, so a failure leaves the previously
                // stored stories unchanged.
                mUserDataListener.getProfileUser().setWrittenStories(parsedList);
                return null;
            }
        });
    }

    public static String getTitleForTab(Context context, int writtenStoriesCount) {
        Resources res = context.getResources();
        return res.getQuantityString(R.plurals.user_tab_stories, writtenStoriesCount, writtenStoriesCount);
    }

    /**
     * A null list counts as zero stories, giving the zero plural form.
     */
    public static String getTitleForTab(Context context, List<Story> writtenStories) {
        Resources res = context.getResources();
        int writtenStoriesCount = writtenStories == null ? 0 : writtenStories.size();
        return res.getQuantityString(R.plurals.user_tab_stories, writtenStoriesCount, writtenStoriesCount);
    }
}
