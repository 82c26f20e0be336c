/*
 * Shows the users that the profile user follows in a vertical list, or a message panel when there
 * is nothing to show. The hosting activity supplies the profile user through UserDataListener and
 * is asked to recompute its tab titles whenever the view is redrawn. onViewCreated builds the list
 * and decides once, in refreshView, between list, offline message and empty message; onResume only
 * pushes the current following list into the adapter again. The static getTitleForTab formats a
 * plural tab label from a count.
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
import lorsanix.com.readupandroid.ui.adapter.UserFollowingAdapter;
import lorsanix.com.readupandroid.ui.fragment.interfaces.UserDataListener;
import lorsanix.com.readupandroid.util.Utils;
import lorsanix.com.readupandroid.util.ViewUtils;

public class UserFollowingFragment extends Fragment {

    private UserDataListener mUserDataListener;
    private View mNoContentLayout;
    private TextView mErrorMsg;
    private RecyclerView mRecyclerView;
    private UserFollowingAdapter usersAdapter;

    public static UserFollowingFragment newInstance() {
        return new UserFollowingFragment();
    }

    public UserFollowingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host context must implement UserDataListener; a failed cast is rethrown with a
            // message naming the activity class and the missing interface.
            mUserDataListener = (UserDataListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().getClass().getName()
                    + " must implement " + UserDataListener.class.getName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_following, container, false);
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

        usersAdapter = new UserFollowingAdapter();
        mRecyclerView.setAdapter(usersAdapter);

        // refreshView must run after the adapter is created, because its list branch calls
        // usersAdapter.refreshData.
        refreshView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with the unregister in onStop.
        BusProvider.getBus().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mUserDataListener.updateTabsTitle();
        // onResume always follows onViewCreated, so the adapter exists here; this only reloads
        // items and leaves the visibility chosen by refreshView unchanged.
        refreshAdapter();
    }

    @Override
    public void onStop() {
        BusProvider.getBus().unregister(this);
        super.onStop();
    }

    private void refreshView() {

        boolean isConnected = Utils.isNetworkConnection();
        // A null following list counts as zero users.
        int numberOfFollowings = mUserDataListener.getProfileUser().getFollowingUsers() == null ? 0 : mUserDataListener.getProfileUser().getFollowingUsers().size();

        // The offline message appears only when the loaded list size differs from the user's
        // reported following count. For example, offline with 3 of 5 loaded shows the network
        // error, while offline with 5 of 5 falls through and shows the list. Online, a count of 0
        // shows the empty message.
        if (!isConnected && numberOfFollowings != mUserDataListener.getProfileUser().getFollowing()) {
            // show no connection msg
            showNoContentContainer(R.string.error_no_network);

        } else if (numberOfFollowings == 0) {
            // user is not following anyone
            showNoContentContainer(R.string.user_no_following);

        } else {
            mNoContentLayout.setVisibility(View.GONE);
            usersAdapter.refreshData(mUserDataListener.getProfileUser().getFollowingUsers());
            mRecyclerView.setVisibility(View.VISIBLE);
        }
        // Tab titles are refreshed whichever panel was chosen.
        mUserDataListener.updateTabsTitle();
    }

    /**
     * Shows the message panel with the given string resource and hides the list.
     */
    private void showNoContentContainer(int errResId) {
        mNoContentLayout.setVisibility(View.VISIBLE);
        ViewUtils.setTextSafe(mErrorMsg, getString(errResId));
        mRecyclerView.setVisibility(View.GONE);
    }

    public void refreshAdapter() {
        usersAdapter.refreshData(mUserDataListener.getProfileUser().getFollowingUsers());
    }

    /**
     * getQuantityString uses followingCount both to pick the plural form and as the format
     * argument, so 1 and 2 can yield different wording.
     */
    public static String getTitleForTab(Context context, int followingCount) {
        Resources res = context.getResources();
        return res.getQuantityString(R.plurals.user_tab_following, followingCount, followingCount);
    }
}
