/*
 * Shows the saved search history and starts a search for all result types from the toolbar edit
 * box. onCreateView loads the history from the database into mHistory and an adapter, and the text
 * watcher filters what the adapter shows as the user types. Pressing the keyboard search action
 * saves the text and posts a SearchEvent on the bus. The list callbacks switch the empty-history
 * view as items are cleared or added.
 */
package lorsanix.com.readupandroid.ui.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.model.Search;
import lorsanix.com.readupandroid.model.Searchable;
import lorsanix.com.readupandroid.model.events.SearchEvent;
import lorsanix.com.readupandroid.provider.BusProvider;
import lorsanix.com.readupandroid.ui.adapter.SearchHistoryAdapter;
import lorsanix.com.readupandroid.ui.adapter.interfaces.OnListEventListener;
import lorsanix.com.readupandroid.ui.inheritance.BaseFragment;
import lorsanix.com.readupandroid.util.Constants;
import lorsanix.com.readupandroid.util.DbUtils;
import lorsanix.com.readupandroid.util.UserUtils;
import lorsanix.com.readupandroid.util.Utils;

public class SearchFragment extends BaseFragment implements OnListEventListener {
	private EditText mSearchEdit;
	private View mEmptyHistoryView;

	/**
	 * Full history loaded once in onCreateView; filtering builds new lists from it and never
	 * changes it.
	 */
	private List<Search> mHistory;
	private SearchHistoryAdapter mAdapter;


	public static SearchFragment newInstance() {
		SearchFragment searchFragment = new SearchFragment();
		Bundle args = new Bundle();
		args.putInt(Constants.FRAGMENT_UID, Constants.SEARCH_FRAGMENT_UID);
		searchFragment.setArguments(args);
		return searchFragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mStateCallback.onFragmentAttached(Constants.SEARCH_FRAGMENT_UID);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.fragment_search, container, false);

		ListView historyListView = (ListView) mainView.findViewById(R.id.search_history_list);

		mHistory = DbUtils.SearchAdapter.getAll();
		mAdapter = new SearchHistoryAdapter(getActivity(), R.layout.search_history_item, mHistory, this);
		historyListView.setAdapter(mAdapter);

		mEmptyHistoryView = mainView.findViewById(R.id.search_history_empty_layout);
		// The empty-history view is shown when the history is null or has no entries.
		mEmptyHistoryView.setVisibility((mHistory != null && !mHistory.isEmpty()) ? View.GONE : View.VISIBLE);

		UserUtils.refreshFollowingUsers();
		return mainView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_search, menu);
		super.onCreateOptionsMenu(menu, inflater);

		MenuItem menuItem = menu.findItem(R.id.action_search);

		mSearchEdit = (EditText) menuItem.getActionView().findViewById(R.id.item_search_edit);
		mSearchEdit.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
		mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean consumed = false;

				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					mSearchEdit.clearFocus();
					Utils.hideSoftKeyboard(getActivity(), mSearchEdit);

					String searchValue = mSearchEdit.getText().toString();

					// Empty text is neither saved nor posted, yet the action is still consumed, so
					// the keyboard closes either way.
					if (!TextUtils.isEmpty(searchValue)) {
						DbUtils.SearchAdapter.save(searchValue);
						// Every search from here covers all result types; the type is fixed to
						// Searchable.TYPE_ALL.
						BusProvider.getBus().post(new SearchEvent(Searchable.TYPE_ALL, searchValue));
					}

					consumed = true;
				}
				return consumed;
			}
		});
		mSearchEdit.addTextChangedListener(textWatcher);

		ImageButton clearTextBtn = (ImageButton) menuItem.getActionView().findViewById(R.id.edit_text_clear);
		clearTextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting empty text fires the text watcher, which shows the full history again.
				mSearchEdit.setText("");
			}
		});

		// Expanding before the listener is set shows the edit box at once without the delayed
		// keyboard call.
		menuItem.expandActionView();
		MenuItemCompat.setOnActionExpandListener(menuItem, new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				// Returning false stops the collapse; the activity's back handling leaves the
				// screen instead.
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
	public void onDetach() {
		super.onDetach();
		mStateCallback.onFragmentDetached(Constants.SEARCH_FRAGMENT_UID);
	}

	@Override
	public boolean onListCleared() {
		mEmptyHistoryView.setVisibility(View.VISIBLE);
		return true;
	}

	@Override
	public boolean onListItemRemoved(int position) {
		return false;
	}

	@Override
	public boolean onListItemAdded(int position) {
		// Any added item means the history is no longer empty, so the placeholder is hidden.
		mEmptyHistoryView.setVisibility(View.GONE);
		return true;
	}

	// Filters the shown history by the typed text
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (mHistory != null && !mHistory.isEmpty()) {
				if (s != null && s.length() > 0) {
					List<Search> history = new ArrayList<>();
					for (Search item : mHistory) {
						if (item != null && !TextUtils.isEmpty(item.getValue()) &&
								item.getValue().toLowerCase().contains(s.toString().toLowerCase())) {
							history.add(item);
						}
					}

					mAdapter.setItems(history);
				}

				if (s == null || s.length() == 0) {
					mAdapter.setItems(mHistory);
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}


		@Override
		public void afterTextChanged(Editable s) {
		}
	};
}
