/*
 * Shows paged search results for one result type and reruns the search when the query or sort
 * changes. The constructor arguments give the type and the first query, and onCreateView starts
 * the first search. search() builds the request from the shared query, sort position, sort order
 * and type. It cancels any earlier task, then merges the finished page into mResults on the UI
 * thread and hands the list to the adapter. Scrolling to the end, a sort click or a new query from
 * the toolbar edit box all return to search(), with offset 0 for a fresh search.
 */
package lorsanix.com.readupandroid.ui.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;

import java.util.ArrayList;
import java.util.List;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.model.Searchable;
import lorsanix.com.readupandroid.ui.adapter.SearchResultAdapter;
import lorsanix.com.readupandroid.ui.adapter.interfaces.OnSearchSortListener;
import lorsanix.com.readupandroid.ui.inheritance.BaseFragment;
import lorsanix.com.readupandroid.util.Constants;
import lorsanix.com.readupandroid.util.SearchUtils;
import lorsanix.com.readupandroid.util.Utils;

import timber.log.Timber;

public class ResultsFragment extends BaseFragment implements OnSearchSortListener {

	/**
	 * Both keys are required: onAttach throws IllegalArgumentException if either is missing, so
	 * instances should come from newInstance.
	 */
	private static final String ARG_SEARCH_VALUE = "SearchValue";
	private static final String ARG_SEARCH_TYPE = "SearchType";

	private View mLoadingLayout;
	private View mMoreLayout;
	private View mEmptyLayout;


	private int mResultType;
	private EditText mSearchEdit;


	/**
	 * Starts as the argument value and is replaced when the search action fires; an empty value
	 * makes search() clear the list instead of querying.
	 */
	private String mSearchQuery;

	/**
	 * The newest running search; cancelSearch tests it to decide whether the token source must be
	 * cancelled.
	 */
	private Task<List<Searchable>> mSearchTask;
	/**
	 * Replaced after every cancel because a cancelled source keeps a cancelled token, and only the
	 * next search should get a live one.
	 */
	private CancellationTokenSource mCancelSearchTask = new CancellationTokenSource();
	/**
	 * Holds every page of the current query: cleared on offset 0, appended per page, and passed
	 * whole to the adapter each time.
	 */
	private List<Searchable> mResults = new ArrayList<>();
	private SearchResultAdapter mAdapter;

	/**
	 * Index into the per-type API sort arrays read by getSortField; a new typed query resets it to
	 * 0 and the order to descending.
	 */
	private int mLastSortOptionPosition = 0;
	private boolean mLastSortOrderAscending = false;

	public static ResultsFragment newInstance(int resultsType, String searchQuery) {
		ResultsFragment resultsFragment = new ResultsFragment();
		Bundle args = new Bundle();
		args.putInt(Constants.FRAGMENT_UID, Constants.RESULTS_FRAGMENT_UID);
		args.putInt(ARG_SEARCH_TYPE, resultsType);
		args.putString(ARG_SEARCH_VALUE, searchQuery);
		resultsFragment.setArguments(args);
		return resultsFragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mStateCallback.onFragmentAttached(Constants.RESULTS_FRAGMENT_UID);

		if (!getArguments().containsKey(ARG_SEARCH_TYPE)) {
			throw new IllegalArgumentException("SearchType  not found ");
		}
		mResultType = getArguments().getInt(ARG_SEARCH_TYPE);

		if (!getArguments().containsKey(ARG_SEARCH_VALUE)) {
			throw new IllegalArgumentException("SearchValue  not found ");
		}
		mSearchQuery = getArguments().getString(ARG_SEARCH_VALUE);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View mainView = inflater.inflate(R.layout.fragment_results, container, false);

		final RecyclerView resultsView = (RecyclerView) mainView.findViewById(R.id.results_list);
		mLoadingLayout = mainView.findViewById(R.id.loading_layout);
		mMoreLayout = mainView.findViewById(R.id.loading_more);
		mEmptyLayout = mainView.findViewById(R.id.search_results_empty);


		mAdapter = new SearchResultAdapter(getActivity(), mResultType, null, mSearchQuery, this);
		// The adapter supplies the layout manager, and the cast requires it to be a
		// GridLayoutManager because the scroll listener calls findFirstVisibleItemPosition.
		final GridLayoutManager gridManager = (GridLayoutManager) mAdapter.getLayoutManager();
		resultsView.setHasFixedSize(false);
		resultsView.setAdapter(mAdapter);
		resultsView.setLayoutManager(gridManager);

		// Runs the first search with the query from the arguments as soon as the views exist.
		search(0);

		// Load the next page once the list is scrolled to its end
		if (mResultType != Searchable.TYPE_ALL) {
			resultsView.addOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
					super.onScrolled(recyclerView, dx, dy);
					if (dy > 0) {
						int visibleItemCount = resultsView.getChildCount();
						int totalItemCount = gridManager.getItemCount();
						int firstVisibleItem = gridManager.findFirstVisibleItemPosition();

						boolean isLoadingMore = mMoreLayout.getVisibility() == View.VISIBLE;
						// Loads the next page when the rest of the list fits on screen, e.g. 15
						// items, 6 visible, first visible 9: 15 - 6 = 9 <= 9. The visible "more"
						// indicator blocks a second request for the same page.
						if (!isLoadingMore && (totalItemCount - visibleItemCount) <= firstVisibleItem) {
							// The next offset is the number of results already loaded, so the
							// example above asks for results from 15 on.
							int resultsCount = mResults != null ? mResults.size() : 0;

							Timber.d("Over-scroll detected: " + resultsCount);
							search(resultsCount);
						}
					}
				}
			});
		}

		return mainView;

	}

	@Override
	public void onResume() {
		super.onResume();
		// The adapter exists only once onCreateView has run; each return to the foreground
		// refreshes its items.
		if(mAdapter!=null){
			mAdapter.refreshItems();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mStateCallback.onFragmentDetached(Constants.RESULTS_FRAGMENT_UID);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_search, menu);
		super.onCreateOptionsMenu(menu, inflater);

		MenuItem menuItem = menu.findItem(R.id.action_search);

		mSearchEdit = (EditText) menuItem.getActionView().findViewById(R.id.item_search_edit);
		mSearchEdit.setText(mSearchQuery);
		mSearchEdit.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean consumed = false;

				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					mSearchEdit.clearFocus();
					Utils.hideSoftKeyboard(getActivity(), mSearchEdit);

					// A new typed query starts over with the default sort, matching the initial
					// field values.
					mSearchQuery = mSearchEdit.getText().toString();
					mLastSortOptionPosition = 0;
					mLastSortOrderAscending = false;
					ResultsFragment.this.search(0);
					consumed = true;
				}
				return consumed;
			}
		});

		ImageButton clearTextBtn = (ImageButton) menuItem.getActionView().findViewById(R.id.edit_text_clear);
		clearTextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSearchEdit.setText("");
			}
		});

		// Expanding before the listener is set shows the edit box at once without running
		// onMenuItemActionExpand.
		menuItem.expandActionView();
		MenuItemCompat.setOnActionExpandListener(menuItem, new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				// Returning false keeps the action view from collapsing; leaving the screen goes
				// through the activity's back handling instead.
				getActivity().onBackPressed();
				return false;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				mSearchEdit.requestFocus();
				mSearchEdit.postDelayed(new Runnable() {
					@Override
					public void run() {
						Utils.showSoftKeyboard(getActivity(), mSearchEdit);
					}
				}, 200);
				return true;
			}
		});
	}

	@Override
	public void onSearchSortClicked(int searchType, int position, boolean isOrderAscending) {
		// Any sort change restarts from offset 0, so earlier pages sorted the old way are dropped.
		Timber.e("Search " + searchType + " " + position + " " + isOrderAscending);
		mLastSortOrderAscending = isOrderAscending;
		mLastSortOptionPosition = position;
		search(0);
	}

	@Override
	public boolean isAscending() {
		return mLastSortOrderAscending;
	}

	@Override
	public int getLastSortPosition() {
		return mLastSortOptionPosition;
	}

	/**
	 * Offset 0 is a fresh search: it clears accumulated results and shows the full loading layout.
	 * A non-zero offset appends a page under the "more" indicator. An empty query sends no request;
	 * it stops a search still running and empties the list.
	 */
	private void search(final int offset) {
		if (!TextUtils.isEmpty(mSearchQuery)) {

			if (offset == 0) {
				mLoadingLayout.setVisibility(View.VISIBLE);
			} else {
				mMoreLayout.setVisibility(View.VISIBLE);
			}

			if (offset == 0) {
				mResults.clear();
			}

			// Cancelling before the new request leaves only the newest task holding a live token.
			cancelSearch();

			Timber.i("Searching for: " + mSearchQuery);

			// Pages hold 6 results for TYPE_ALL and 15 for one type; getSortField and
			// getSearchTypes may pass null for TYPE_ALL.
			mSearchTask = SearchUtils.searchAsync(mCancelSearchTask.getToken(), mSearchQuery, getSortField(), getSortOrder(),
					mResultType == Searchable.TYPE_ALL ? 6 : 15,
					offset, getSearchTypes());

			mSearchTask.continueWith(new Continuation<List<Searchable>, Void>() {
				@Override
				public Void then(Task<List<Searchable>> task) throws Exception {
					// A failed task is only logged here; the loading layouts keep whatever
					// visibility they had.
					if (task == null || task.isFaulted()) {
						Timber.e("Task failed");
					} else {
						// A cancelled task leaves the loading indicators alone, because the search
						// that replaced it, or the emptied query, controls them.
						if (task.isCancelled()) {
							Timber.i("Search for " + mSearchQuery + " cancelled");
						} else {
							mLoadingLayout.setVisibility(View.GONE);
							mMoreLayout.setVisibility(View.GONE);
							List<Searchable> results = task.getResult();
							if (results != null && !results.isEmpty()) {
								mEmptyLayout.setVisibility(View.GONE);
								mResults.addAll(results);
								mAdapter.setItems(mResults, mSearchQuery);
							} else {
								// An empty first page shows the empty layout; an empty later page
								// leaves the list as is and shows a toast.
								if (offset > 0) {
									Utils.showToast(getContext(), R.string.items_empty_more);
								} else {
									mEmptyLayout.setVisibility(View.VISIBLE);
								}
							}
						}
					}
					return null;
				}
			}, Task.UI_THREAD_EXECUTOR);
		} else {
			// With no query, any running task is stopped and both the adapter and mResults are
			// emptied.
			cancelSearch();
			mLoadingLayout.setVisibility(View.GONE);
			mMoreLayout.setVisibility(View.GONE);
			mAdapter.clear();
			mResults.clear();
		}
	}

	private void cancelSearch() {
		// Cancels through the shared source, so the task's continuation sees isCancelled and
		// leaves the indicators alone.
		if (mSearchTask != null && (!mSearchTask.isCancelled() || !mSearchTask.isCompleted())) {
			Timber.i("Cancelling current task");
			mCancelSearchTask.cancel();
			mCancelSearchTask = new CancellationTokenSource();
		}
	}

	/**
	 * Maps the result type to a single search-type name; TYPE_ALL or any other value returns null.
	 */
	private String[] getSearchTypes() {
		String[] searchTypes = null;

		switch (mResultType) {
			case Searchable.TYPE_STORY: {
				searchTypes = new String[]{"stories"};
			}
			break;

			case Searchable.TYPE_USER: {
				searchTypes = new String[]{"users"};
			}
			break;

			case Searchable.TYPE_CATEGORY: {
				searchTypes = new String[]{"categories"};
			}
			break;

			case Searchable.TYPE_READING_LIST: {
				searchTypes = new String[]{"reading_lists"};
			}
			break;
			default: {
			}
		}
		return searchTypes;
	}

	private String getSortOrder() {
		// Maps the stored flag to the "asc" or "desc" value sent with the request.
		return mLastSortOrderAscending ?
				"asc" : "desc";
	}

	/**
	 * Looks up mLastSortOptionPosition in the array for the current type; any exception, such as
	 * an index past the array end, is swallowed and gives null, as does TYPE_ALL.
	 */
	private String getSortField() {
		String sortField = null;

		try {
			switch (mResultType) {
				case Searchable.TYPE_USER: {
					sortField = getResources().getStringArray(R.array.user_search_sorting_api_options)
							[mLastSortOptionPosition];
				}
				break;

				case Searchable.TYPE_STORY: {
					sortField = getResources().getStringArray(R.array.story_search_sorting_api_options)
							[mLastSortOptionPosition];
				}
				break;

				case Searchable.TYPE_READING_LIST: {
					sortField = getResources().getStringArray(R.array.reading_list_search_sorting_api_options)
							[mLastSortOptionPosition];
				}
				break;

				case Searchable.TYPE_CATEGORY: {
					sortField = getResources().getStringArray(R.array.category_search_sorting_api_options)
							[mLastSortOptionPosition];
				}
				break;
				default: {
				}
			}
		} catch (Exception ignored) {
		}
		return sortField;
	}
}
