/*
 * Lists the follower users of the profile user supplied by the host activity, or a message in
 * their place. onViewCreated sets up the list and chooses between the list, a "no network" message
 * and a "no followers" message; onResume refreshes the tab titles and the adapter data again. The
 * fragment is registered on the app's event bus only between onStart and onStop. The host activity
 * must implement UserDataListener, which onAttach enforces.
 */
package lorsanix.com.readupandroid.ui.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.provider.BusProvider;
import lorsanix.com.readupandroid.ui.adapter.UserFollowersAdapter;
import lorsanix.com.readupandroid.ui.fragment.interfaces.UserDataListener;
import lorsanix.com.readupandroid.util.Utils;
import lorsanix.com.readupandroid.util.ViewUtils;

public class UserFollowersFragment extends Fragment {

    /**
     * Host activity; supplies the profile user and updates the tab titles.
     */
    private UserDataListener mUserDataListener;
    private View mNoContentLayout;
    private TextView mErrorMsg;
    private RecyclerView mRecyclerView;
    private UserFollowersAdapter usersAdapter;

    public static UserFollowersFragment newInstance() {
        return new UserFollowersFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mUserDataListener = (UserDataListener) context;
        } catch (ClassCastException e) {
            // Rethrown with a message naming the host class and the interface it lacks.
            throw new ClassCastException(getActivity().getClass().getName()
                    + " must implement " + UserDataListener.class.getName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_followers, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mNoContentLayout = view.findViewById(R.id.no_content);
        mErrorMsg = (TextView) view.findViewById(R.id.error_msg);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        usersAdapter = new UserFollowersAdapter();
        mRecyclerView.setAdapter(usersAdapter);

        // Refresh views
        refreshView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so the bus reaches this fragment only while
        // it is started.
        BusProvider.getBus().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so titles and data catch up with changes made while the fragment
        // was in the background.
        mUserDataListener.updateTabsTitle();
        refreshAdapter();
    }

    @Override
    public void onStop() {
        BusProvider.getBus().unregister(this);
        super.onStop();
    }

    private void refreshView() {
        boolean hasNetwork = Utils.isNetworkConnection();
        // Follower users loaded so far; a null list counts as 0.
        int followerUsersCount = mUserDataListener.getProfileUser().getFollowerUsers() == null ? 0 : mUserDataListener.getProfileUser().getFollowerUsers().size();

        // Offline with an incomplete list shows the network error. Example: 5 followers, 3 loaded,
        // offline: error; with all 5 loaded it falls through and shows the list.
        if (!hasNetwork && followerUsersCount != mUserDataListener.getProfileUser().getFollowers()) {
            showNoContentContainer(R.string.error_no_network);
        } else if (followerUsersCount == 0) {
            showNoContentContainer(R.string.user_no_followers);
        } else {
            mNoContentLayout.setVisibility(View.GONE);
            usersAdapter.refreshData(mUserDataListener.getProfileUser().getFollowerUsers());
            mRecyclerView.setVisibility(View.VISIBLE);
        }
        // Called on every branch so the tab title follows the current profile data.
        mUserDataListener.updateTabsTitle();
    }

    /**
     * Make separate container for no data info, if for example no network connection
     *
     * @param msgRes error message to show to user
     */
    private void showNoContentContainer(int msgRes) {
        mNoContentLayout.setVisibility(View.VISIBLE);
        ViewUtils.setTextSafe(mErrorMsg, getString(msgRes));
        mRecyclerView.setVisibility(View.GONE);
    }

    /**
     * Only replaces the adapter data; it does not switch between the list and the message views as
     * refreshView does.
     */
    public void refreshAdapter() {
        usersAdapter.refreshData(mUserDataListener.getProfileUser().getFollowerUsers());
    }

    public static String getTitleForTab(Context context, int followersCount) {
        Resources resources = context.getResources();
        // followersCount is both the plural quantity and the format argument, so 1 and 3 choose
        // different wordings and the number appears in the title.
        return resources.getQuantityString(R.plurals.user_tab_followers, followersCount, followersCount);
    }
}
