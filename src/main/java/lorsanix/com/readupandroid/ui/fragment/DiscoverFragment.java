/*
 * Shows the list of categories fetched from the server. onCreateView attaches a CategoryAdapter
 * with no items and calls getCategories. getCategories shows the loading view, makes an async
 * token request through TokenHelper and hands the parsed categories to the adapter. Attach and
 * detach are reported to mStateCallback with this fragment's UID.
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

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.network.TokenHelper;
import lorsanix.com.readupandroid.network.UrlHelper;
import lorsanix.com.readupandroid.provider.ApiParser;
import lorsanix.com.readupandroid.ui.BaseApplication;
import lorsanix.com.readupandroid.ui.adapter.CategoryAdapter;
import lorsanix.com.readupandroid.ui.inheritance.BaseFragment;
import lorsanix.com.readupandroid.util.Constants;
import lorsanix.com.readupandroid.util.Utils;

import timber.log.Timber;

public class DiscoverFragment extends BaseFragment {

    private CategoryAdapter mAdapter;

    private View mLoadingView;

    public static DiscoverFragment newInstance() {
        DiscoverFragment discoverFragment = new DiscoverFragment();

        Bundle args = new Bundle();

        args.putInt(Constants.FRAGMENT_UID, Constants.DISCOVER_FRAGMENT_UID);

        discoverFragment.setArguments(args);
        return discoverFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mStateCallback.onFragmentAttached(Constants.DISCOVER_FRAGMENT_UID);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_discover, container, false);

        RecyclerView recyclerView = (RecyclerView) mainView.findViewById(R.id.categories_recycler);

        mLoadingView = mainView.findViewById(R.id.loading_layout);

        // Starts with no items; the adapter is filled later through updateItems when the request
        // completes.
        mAdapter = new CategoryAdapter(null);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        getCategories();

        return mainView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mStateCallback.onFragmentDetached(Constants.DISCOVER_FRAGMENT_UID);
    }

    /**
     * Uses mLoadingView and mAdapter, which are set in onCreateView, so it must run only after the
     * view exists.
     */
    public void getCategories() {
        final String url = UrlHelper.getCategoriesUrl();

        if (Utils.isNetworkConnection()) {
            mLoadingView.setVisibility(View.VISIBLE);
            try {
                //  make request
                Builders.Any.F request = Ion.with(this).load(url);
                TokenHelper.doCallAsync(request, new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // loading spinner
                        mLoadingView.setVisibility(View.GONE);

                        // check response
                        if ( e != null) {
                            // Request errors and a null response are only logged; the list keeps
                            // whatever items it had.
                            Timber.e("Error occurred: "+e.getMessage());
                        } else if (result == null) {
                            Timber.e("Error occurred: null response");
                        } else if (mAdapter == null) {
                            mAdapter = new CategoryAdapter(ApiParser.parseCategories(result,null));
                        }else {
                            // The usual path: the parsed categories replace the items of the
                            // adapter already attached to the RecyclerView.
                            mAdapter.updateItems(ApiParser.parseCategories(result,null));
                        }
                    }
                });

            } catch (Exception ex) {
                // A failure while building or sending the request shows a toast and hides the
                // loading view.
                Timber.e("Failed to make api call: " + ex.getMessage());
                Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
                mLoadingView.setVisibility(View.GONE);
            }
        } else {
            // When offline, no request is made; the loading view is hidden and a toast is shown.
            mLoadingView.setVisibility(View.GONE);
            Utils.showToast(getContext(), R.string.error_app_offline);
        }
    }
}
