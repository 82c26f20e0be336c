/*
 * Lists the profile user's reading lists, loading them from the API each time the fragment resumes
 * and updating them from bus events when a list is created or removed. Every change, whether
 * fetched, added or removed, is written back to the profile user's reading lists. Each change is
 * followed by a tab-title update through UserDataListener and by showing or hiding the empty
 * layout based on the adapter's item count. Bus registration is tied to onStart and onStop, so
 * events arrive only while the fragment is started. A loading layout is visible from the start of
 * the request until its callback.
 */
package lorsanix.com.readupandroid.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.squareup.otto.Subscribe;

import java.util.List;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.model.ReadingList;
import lorsanix.com.readupandroid.model.events.ReadingListCreated;
import lorsanix.com.readupandroid.model.events.ReadingListRemoved;
import lorsanix.com.readupandroid.network.TokenHelper;
import lorsanix.com.readupandroid.network.UrlHelper;
import lorsanix.com.readupandroid.provider.ApiParser;
import lorsanix.com.readupandroid.provider.BusProvider;
import lorsanix.com.readupandroid.ui.BaseApplication;
import lorsanix.com.readupandroid.ui.adapter.ReadingListsAdapter;
import lorsanix.com.readupandroid.ui.fragment.interfaces.UserDataListener;
import lorsanix.com.readupandroid.util.Utils;

import timber.log.Timber;

public class UserReadingListFragment extends Fragment {

    private UserDataListener mUserDataListener;
    private ReadingListsAdapter mAdapter;
    private View mLoadingLayout;
    private View mEmptyLayout;

    public static UserReadingListFragment newInstance() {
        return new UserReadingListFragment();
    }

    public UserReadingListFragment() {
        // Required empty public constructor
    }

    /**
     * The count selects the plural form and is also substituted into the label.
     */
    public static String getTitleForTab(Context context, int readingListsCount) {
        return context.getResources()
                .getQuantityString(R.plurals.user_tab_reading_list, readingListsCount, readingListsCount);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host context must implement UserDataListener; otherwise the cast failure is
            // rethrown naming the activity class.
            mUserDataListener = (UserDataListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().getClass().getName()
                    + " must implement " + UserDataListener.class.getName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_user_reading_list, container, false);

        mLoadingLayout = mainView.findViewById(R.id.loading_layout);
        mEmptyLayout = mainView.findViewById(R.id.reading_lists_empty_layout);

        RecyclerView recyclerView = (RecyclerView) mainView.findViewById(R.id.reading_lists);
        // The adapter starts with no item list; items arrive from fetchReadingLists or the bus
        // events.
        mAdapter = new ReadingListsAdapter(null);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(false);
        recyclerView.setAdapter(mAdapter);
        return mainView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any exception from register is logged and swallowed, so onStart always completes.
        try {
            BusProvider.getBus().register(this);
            Timber.d("Bus Event Register");
        } catch (Exception e) {
            Timber.e("Bus Register Error: " + e.getMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reading lists are fetched again on every resume, so returning to this screen reloads
        // them from the API.
        fetchReadingLists();
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Unregister errors are also swallowed; Otto throws when asked to unregister an object
            // it does not hold, which would otherwise crash onStop after a failed register.
            BusProvider.getBus().unregister(this);
            Timber.d("Bus Event Unregister");
        } catch (Exception e) {
            Timber.e("Bus Unregister Error: " + e.getMessage());
        }
    }

    @Subscribe
    public void onReadingListCreatedEvent(ReadingListCreated event) {
        // Null events or events without a list are only logged.
        if (event != null && event.readingList != null) {
            Timber.d("Received newly created reading list");
            // The owner is set to the profile user, as for fetched lists, before the item enters
            // the adapter.
            event.readingList.setOwner(mUserDataListener.getProfileUser());
            mAdapter.addItem(event.readingList);
            // The profile user's reading lists are replaced with the adapter's items, so the tab
            // title counts the new list.
            mUserDataListener.getProfileUser().setReadingLists(mAdapter.getItems());
            mUserDataListener.updateTabsTitle();
            mEmptyLayout.setVisibility(mAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        } else {
            Timber.w("Received null reading list");
        }
    }

    @Subscribe
    public void onReadingListRemovedEvent(ReadingListRemoved event) {
        if (event != null && event.readingList != null) {
            Timber.d("Received removed reading list event");
            // The profile user's lists and the empty state are rebuilt from the adapter after
            // removal, as in the create handler.
            mAdapter.removeItem(event.readingList);
            mUserDataListener.getProfileUser().setReadingLists(mAdapter.getItems());
            mUserDataListener.updateTabsTitle();
            mEmptyLayout.setVisibility(mAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        } else {
            Timber.w("Received null reading list");
        }
    }

    private void fetchReadingLists() {
        // When offline, only a toast is shown and the adapter keeps whatever it already held; the
        // loading and empty layouts are not touched.
        if (!Utils.isNetworkConnection()) {
            Timber.e("Could not make get reading lists request");
            Utils.showToast(getContext(), R.string.error_app_offline);
            return;
        }

        // A request needs a non-null profile user with a non-empty id; otherwise only a toast is
        // shown.
        if (mUserDataListener.getProfileUser() != null && !TextUtils.isEmpty(mUserDataListener.getProfileUser().getId())) {
            mLoadingLayout.setVisibility(View.VISIBLE);
            try {

                TokenHelper.doCallAsync(
                        Ion.with(BaseApplication.getAppContext()).load(
                                UrlHelper.getUserReadingListsUrl(
                                        mUserDataListener.getProfileUser().getId())
                        ), new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                // The loading layout is hidden first so it clears on both success
                                // and error.
                                mLoadingLayout.setVisibility(View.GONE);
                                // On a request error the adapter, the profile user and the empty
                                // layout are left as they were.
                                if (e != null) {
                                    Timber.e("Error loading reading lists: " + e.getMessage());
                                    Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
                                } else {

                                    List<ReadingList> readingLists;
                                    try {
                                        readingLists = ApiParser.parseReadingLists(result);
                                        for (ReadingList readingList : readingLists) {
                                            // Each parsed list gets the profile user as owner
                                            // before it is shown.
                                            readingList.setOwner(mUserDataListener.getProfileUser());
                                        }
                                        mAdapter.setItems(readingLists);
                                        mUserDataListener.getProfileUser().setReadingLists(readingLists);
                                        mUserDataListener.updateTabsTitle();
                                    } catch (Exception e1) {
                                        Timber.e("Error parsing reading lists response: " + e1.getMessage());
                                        Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
                                    }

                                    // The empty layout is shown only when the adapter ended up
                                    // with zero items.
                                    mEmptyLayout.setVisibility(mAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                                }
                            }
                        });
            } catch (Exception e) {
                Timber.e("Failed to make api call: " + e.getMessage());
                Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
                mLoadingLayout.setVisibility(View.GONE);
                mEmptyLayout.setVisibility(mAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }
        } else {
            Timber.e("Invalid user");
            Utils.showToast(getContext(), R.string.error_api_call);
        }
    }
}
