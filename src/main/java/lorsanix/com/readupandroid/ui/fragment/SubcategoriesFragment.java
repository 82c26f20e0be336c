/*
 * Shows the child categories of one parent category in a paged list, fetched 20 at a time from the
 * API with a sort field and direction chosen from the options menu. newInstance stores the parent
 * as JSON in the arguments, onAttach reads it back, and onCreateView builds the list and requests
 * the first page. Scrolling near the end requests the next page at an offset equal to the number
 * of items already held. mSubcategories is the single list shared by the adapter, the loader and
 * the search filter: a response for offset 0 replaces its contents, any other offset appends to
 * it. The search box in the menu filters that list locally by title without calling the API.
 */
package lorsanix.com.readupandroid.ui.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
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
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.model.Category;
import lorsanix.com.readupandroid.network.TokenHelper;
import lorsanix.com.readupandroid.network.UrlHelper;
import lorsanix.com.readupandroid.provider.ApiParser;
import lorsanix.com.readupandroid.ui.BaseApplication;
import lorsanix.com.readupandroid.ui.adapter.SubcategoryAdapter;
import lorsanix.com.readupandroid.ui.inheritance.BaseFragment;
import lorsanix.com.readupandroid.util.Constants;
import lorsanix.com.readupandroid.util.Utils;

import timber.log.Timber;

public class SubcategoriesFragment extends BaseFragment {
    /**
     * Argument key under which the parent category travels as a JSON string.
     */
    private static final String ARGS_CATEGORY = "parentCategory";

    /**
     * All pages loaded so far; the adapter is built on this same list, so notifyDataSetChanged
     * after changing it is enough to redraw.
     */
    private List<Category> mSubcategories = new ArrayList<>();
    /**
     * False sends "desc" as the sort order in getSubcategories, true sends "asc".
     */
    private boolean mIsSortAscending = false;
    /**
     * False sorts by "nb_stories", true sorts by "title".
     */
    private boolean mIsSortAlpha = false;
    private EditText mSearchEdit;

    private SubcategoryAdapter mAdapter;

    // Views
    private View mLoadingLayout;
    private RecyclerView mRecyclerView;
    private View mEmptyLayout;
    // Extras
    private Category parentCategory;

    /**
     * Filters the loaded items by title only; nothing here reaches the API, so unloaded pages are
     * never searched.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s != null && s.length() > 0) {
                if (mSubcategories != null) {
                    List<Category> results = new ArrayList<>();
                    for (Category category : mSubcategories) {
                        // Case-insensitive substring match, so "sci" matches both "Science" and
                        // "Sci-fi".
                        if (category.getTitle().toLowerCase().contains(s.toString().toLowerCase())) {
                            results.add(category);
                        }
                    }
                    // When nothing matches, the full list is put back and a toast explains the
                    // empty search, so the list is never left blank by a search.
                    if (!results.isEmpty()) {
                        mAdapter.setItems(results);
                    } else {
                        mAdapter.setItems(mSubcategories);
                        Utils.showToast(getContext(), R.string.search_empty);
                    }
                }
            } else {
                // Clearing the text restores every loaded item.
                mAdapter.setItems(mSubcategories);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    public static SubcategoriesFragment newInstance(Category category) {
        SubcategoriesFragment subcategoriesFragment = new SubcategoriesFragment();

        Bundle args = new Bundle();
        // The category is stored as JSON, and onAttach turns it back into a Category.
        args.putString(ARGS_CATEGORY, Utils.serializeToJson(category));
        args.putInt(Constants.FRAGMENT_UID, Constants.SUBCATEGORIES_FRAGMENT_UID);
        subcategoriesFragment.setArguments(args);

        return subcategoriesFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Read here so the parent is available before onCreateView and the menu use it;
        // getArguments is only non-null when the fragment was built through newInstance.
        parentCategory = Utils.deserializeFromJson(getArguments().getString(ARGS_CATEGORY));
        // Paired with onFragmentDetached in onDetach, so the callback sees this fragment's UID
        // once on attach and once on detach.
        mStateCallback.onFragmentAttached(Constants.SUBCATEGORIES_FRAGMENT_UID);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_subcategories, container, false);
        // Views
        mLoadingLayout = mainView.findViewById(R.id.scroll_progress);
        mEmptyLayout = mainView.findViewById(R.id.online_empty_layout);
        mRecyclerView = (RecyclerView) mainView.findViewById(R.id.subcategories_recyclerView);
        // The adapter gets mSubcategories itself, which is why later changes to that list only
        // need a notify.
        mAdapter = new SubcategoryAdapter(mSubcategories);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(BaseApplication.getAppContext());
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(layoutManager);
        // First page at offset 0 as soon as the views exist; the sort menu items also reload from
        // 0.
        getSubcategories(0);
        // Pagination trigger
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Scroll overflow
                if (dy > 0) {
                    int visibleItemCount = mRecyclerView.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    // The visible loading layout doubles as the in-flight flag, so the same page
                    // is not requested again while a call is pending.
                    boolean loading = mLoadingLayout.getVisibility() == View.VISIBLE;

                    // Example: 20 items held, 8 rows on screen, first visible position 12; 20 - 8
                    // = 12 <= 12, so the next page is requested with skip 20.
                    if (!loading && (totalItemCount - visibleItemCount) <= firstVisibleItem) {
                        // End of list reached, load the next page
                        int skip = mSubcategories != null ? mSubcategories.size() : 0;
                        Timber.d("Over-scroll detected: " + skip);
                        getSubcategories(skip);
                    }
                }
            }
        });
        return mainView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is not called and the search and sort
        // items never appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mStateCallback.onFragmentDetached(Constants.SUBCATEGORIES_FRAGMENT_UID);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_subcategories, menu);
        super.onCreateOptionsMenu(menu, inflater);

        final MenuItem searchItem = menu.findItem(R.id.action_search);
        MenuItem sortTypeItem = menu.findItem(R.id.action_sort_type);
        MenuItem sortOrderItem = menu.findItem(R.id.action_sort_order);
        // Menu item search
        mSearchEdit = (EditText) searchItem.getActionView().findViewById(R.id.item_search_edit);
        mSearchEdit.setHint("Search in " + parentCategory.getTitle());
        mSearchEdit.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The search key only closes the keyboard; filtering has already happened in the
                // text watcher on each keystroke.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    mSearchEdit.clearFocus();
                    Utils.hideSoftKeyboard(getActivity(), mSearchEdit);
                    handled = true;
                }
                return handled;
            }
        });
        mSearchEdit.addTextChangedListener(textWatcher);
        searchItem.getActionView().findViewById(R.id.edit_text_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // First tap empties the text, which makes the watcher restore the full list; a tap
                // on an already empty field closes the search.
                if (TextUtils.isEmpty(mSearchEdit.getText())) {
                    Utils.hideSoftKeyboard(getContext(), mSearchEdit);
                    searchItem.collapseActionView();
                } else {
                    mSearchEdit.setText("");
                }
            }
        });
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                mSearchEdit.requestFocus();
                // Focus is requested at once, and the keyboard is asked for 200 ms later.
                mSearchEdit.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Utils.showSoftKeyboard(getActivity(), mSearchEdit);
                    }
                }, 200);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Returning true lets the action view collapse.
                return true;
            }
        });

        // Menu item sort order
        if (sortOrderItem != null) {
            // Icon and title describe the order a tap will switch to, not the current one.
            sortOrderItem.setIcon(mIsSortAscending ? R.drawable.ic_sort_down_white_vector : R.drawable.ic_sort_up_white_vector);
            sortOrderItem.setTitle(mIsSortAscending ? R.string.sort_order_desc : R.string.sort_order_asc);
            sortOrderItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Toggles direction, rebuilds the menu so the icon changes, and reloads from
                    // offset 0 so the callback replaces the list.
                    mIsSortAscending = !mIsSortAscending;
                    getActivity().supportInvalidateOptionsMenu();
                    getSubcategories(0);
                    return true;
                }
            });
        }
        if (sortTypeItem != null) {
            sortTypeItem.setIcon(mIsSortAlpha ? R.drawable.ic_sort_white_vector : R.drawable.ic_sort_by_alpha_white_vector);
            sortTypeItem.setTitle(mIsSortAlpha ? R.string.sort_no_stories : R.string.sort_alpha);
            sortTypeItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    mIsSortAlpha = !mIsSortAlpha;
                    // Switching the sort type resets the direction: alphabetical starts ascending,
                    // by story count starts descending.
                    mIsSortAscending = mIsSortAlpha;
                    getActivity().supportInvalidateOptionsMenu();
                    getSubcategories(0);
                    return true;
                }
            });
        }
    }

    /**
     * With both flags false (the initial state) the request asks for "nb_stories" in "desc" order,
     * 20 items from offset; it is a no-op apart from a toast when offline.
     */
    public void getSubcategories(final int offset) {
        String sortValue = "title";
        String sortOrder = "asc";
        if (!mIsSortAlpha) {
            sortValue = "nb_stories";
        }
        if (!mIsSortAscending) {
            sortOrder = "desc";
        }

        final String url = UrlHelper.getSubCategoriesUrl(parentCategory.getId(), sortValue, sortOrder, offset, 20);
        if (Utils.isNetworkConnection()) {
            try {
                // Shown before the call and hidden on every outcome: in the callback, in the
                // catch, or in the offline branch.
                mLoadingLayout.setVisibility(View.VISIBLE);

                TokenHelper.doCallAsync(Ion
                        .with(this)
                        .load(url), new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        mLoadingLayout.setVisibility(View.GONE);
                        if (e != null) {
                            Timber.e("Error occurred: " + e.getMessage());
                        } else if (result == null) {
                            Timber.e("Error occurred: null response");
                        } else {
                            List<Category> subCategories = ApiParser.parseCategories(result, parentCategory);
                            // An empty or unparsable page leaves the list untouched, so after a
                            // sort change that returns nothing the old items stay on screen.
                            if (subCategories != null && !subCategories.isEmpty()) {
                                // Offset 0 means a fresh load (initial or after a sort change), so
                                // earlier pages are dropped before adding.
                                if (offset == 0) {
                                    mSubcategories.clear();
                                }
                                mSubcategories.addAll(subCategories);
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                        // Recomputed after every response, errors included, so the empty layout
                        // shows only when nothing is loaded at all.
                        mEmptyLayout.setVisibility(mSubcategories != null && !mSubcategories.isEmpty() ? View.GONE : View.VISIBLE);
                    }
                });
            } catch (Exception e) {
                Timber.e("Failed to make api call: " + e.getMessage());
                mLoadingLayout.setVisibility(View.GONE);
                Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
            }
        } else {
            mLoadingLayout.setVisibility(View.GONE);
            Utils.showToast(getContext(), R.string.error_app_offline);
        }
    }
}
