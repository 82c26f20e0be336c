/*
 * Shows a search dialog where typed text finds users asynchronously and lists their usernames.
 * Tapping a user posts a conversation event on the bus and closes the dialog. Text edits and the
 * keyboard's search action both go through searchUsers. It cancels the previous search through the
 * shared CancellationTokenSource, starts a new one, and fills mResults and mResultsAdapter on the
 * UI thread. Both collections are filled in the same order, so a list position indexes the
 * matching User. The clear button empties the text, or closes the dialog when the text is already
 * empty.
 */
package lorsanix.com.readupandroid.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;

import java.util.ArrayList;
import java.util.List;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.model.User;
import lorsanix.com.readupandroid.model.events.ConversationClickEvent;
import lorsanix.com.readupandroid.provider.BusProvider;
import lorsanix.com.readupandroid.ui.BaseApplication;
import lorsanix.com.readupandroid.util.AppData;
import lorsanix.com.readupandroid.util.Constants;
import lorsanix.com.readupandroid.util.SearchUtils;
import lorsanix.com.readupandroid.util.Utils;

import timber.log.Timber;

public class SearchUserFragment extends DialogFragment
{
    /**
     * Supplies the token for each new search; cancelSearch cancels it and installs a fresh source,
     * so a new search never starts with an already-cancelled token.
     */
    private CancellationTokenSource mCancelSearchTask = new CancellationTokenSource();
    private View mLoadingLayout;
    /**
     * Holds usernames at the same positions as the users in mResults; the item click handler
     * depends on that alignment.
     */
    private ArrayAdapter<String> mResultsAdapter;

    /**
     * Users from the last completed search, in display order; cleared together with the adapter in
     * clearAll.
     */
    private List<User> mResults = new ArrayList<>();
    /**
     * The most recently started search; cancelSearch reads its state to decide whether cancelling
     * is needed.
     */
    private Task<List<User>> mSearchTask;

    private TextWatcher mSearchWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        // Each edit starts a new search. An empty text stops a search still running and clears
        // the list.
        @Override
        public void afterTextChanged(Editable s)
        {
            if (s != null)
            {
                searchUsers(s.toString());
            }
        }
    };

    public static SearchUserFragment newInstance()
    {
        SearchUserFragment searchUserFragment = new SearchUserFragment();
        Bundle args = new Bundle();

        // Tags the arguments with this fragment's id under Constants.FRAGMENT_UID.
        args.putInt(Constants.FRAGMENT_UID, Constants.SEARCH_USER_FRAGMENT_UID);
        searchUserFragment.setArguments(args);

        return searchUserFragment;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The whole UI is built on the Dialog here, so every view is looked up with
        // dialog.findViewById rather than from an inflated fragment view.
        final Dialog dialog = new Dialog(getContext(), R.style.MaterialDialogStyle);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_search);

        final EditText searchEdit = (EditText) dialog.findViewById(R.id.dialog_search_edit);
        ImageButton clearButton = (ImageButton) dialog.findViewById(R.id.dialog_search_clear);

        ListView resultsList = (ListView) dialog.findViewById(R.id.dialog_search_list);

        mLoadingLayout = dialog.findViewById(R.id.loading_layout);

        mResultsAdapter = new ArrayAdapter<>(getContext(), R.layout.list_item_simple);
        resultsList.setAdapter(mResultsAdapter);

        resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Timber.e("Item " + position + " clicked");

                // A position past the end of mResults is ignored, so a tap never indexes a list
                // that has just been cleared.
                if (mResults != null && position < mResults.size())
                {
                    User partner = mResults.get(position);

                    // A chat needs both the current user's id and the partner's id. The comparison
                    // ignores case, so ids "abc" and "ABC" count as the same user and are refused
                    // as a self-conversation.
                    if (null != partner && !TextUtils.isEmpty(AppData.getCurrentId()) && !TextUtils.isEmpty(partner.getId()))
                    {
                        if (partner.getId().equalsIgnoreCase(AppData.getCurrentId()))
                        {
                            Utils.showToast(BaseApplication.getAppContext(), R.string.error_conversation_self);
                        }
                        else
                        {
                            BusProvider.getBus().post(new ConversationClickEvent(partner));
                            dismiss();
                        }
                    }
                    else
                    {
                        // A null partner or a missing id shows an error toast and closes the
                        // dialog instead of posting an event.
                        Utils.showToast(BaseApplication.getAppContext(), R.string.conversation_invalid_receiver);
                        dismiss();
                    }
                }
            }
        });

        // Focus together with the always-visible soft input mode opens the keyboard as soon as the
        // dialog appears.
        searchEdit.requestFocus();
        // Change the search line color
        searchEdit.getBackground().setColorFilter(ContextCompat.getColor(getContext(), R.color.theme_accent), PorterDuff.Mode.SRC_ATOP);

        // Show soft keyboard on create
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        searchEdit.addTextChangedListener(mSearchWatcher);

        // Add search listener
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean handled = false;

                // Only the search action is consumed; any other action returns false and gets the
                // editor's default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    searchEdit.clearFocus();

                    // Hide keyboard
                    Utils.hideSoftKeyboard(getContext(), searchEdit);
                    // The watcher has already started a search for this text; this call restarts
                    // it, cancelling the one in flight.
                    searchUsers(searchEdit.getText().toString());

                    handled = true;
                }
                return handled;
            }
        });

        // Add button functionality
        clearButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // First press empties the text, second press on an empty field closes the dialog.
                if (TextUtils.isEmpty(searchEdit.getText()))
                {
                    dismiss();
                }
                else
                {
                    // Setting empty text also fires afterTextChanged, which runs the empty-value
                    // branch of searchUsers before the explicit clear and cancel below.
                    searchEdit.setText("");
                    clearAll();
                    cancelSearch();
                }
            }
        });

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    /**
     * Starts a search for a non-empty value and shows the loading view; an empty value cancels any
     * running search and empties the list instead. Results replace the list only when the task
     * neither faulted nor was cancelled.
     */
    private void searchUsers(final String value)
    {
        if (!TextUtils.isEmpty(value))
        {
            mLoadingLayout.setVisibility(View.VISIBLE);

            // Cancelling here swaps in a fresh token source, so the task started below gets a
            // token that the old search's cancellation cannot affect.
            cancelSearch();

            Timber.i("Searching for: " + value);

            mSearchTask = SearchUtils.searchUsersAsync(mCancelSearchTask.getToken(), value);
            // The continuation touches views and the adapter, so it runs on the UI thread
            // executor.
            mSearchTask.continueWith(new Continuation<List<User>, Void>()
            {
                @Override
                public Void then(Task<List<User>> task) throws Exception
                {
                    // A faulted task only logs, leaving the list and the loading view unchanged.
                    if (task != null && !task.isFaulted())
                    {
                        // A cancelled search leaves the list as it is, because a newer search or
                        // the emptied text owns it.
                        if (task.isCancelled())
                        {
                            Timber.i("Search for " + value + " cancelled");
                        }
                        else
                        {
                            // Clearing first makes results replace the previous ones: a search
                            // returning 3 users followed by one returning 1 shows just 1 row.
                            clearAll();
                            mLoadingLayout.setVisibility(View.GONE);

                            List<User> users = task.getResult();
                            // A null or empty result leaves the list empty with the loading view
                            // hidden.
                            if (users != null && !users.isEmpty())
                            {
                                Timber.i("Found " + users.size() + " users");
                                mResults.addAll(users);

                                List<String> usernames = new ArrayList<>();

                                for (User user : users)
                                {
                                    usernames.add(user.getUsername());
                                }

                                mResultsAdapter.addAll(usernames);
                            }
                        }
                    }
                    else
                    {
                        Timber.e("Task failed");
                    }

                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }
        else
        {
            cancelSearch();
            mLoadingLayout.setVisibility(View.GONE);
            clearAll();
        }
    }

    /**
     * Does nothing before the first search, or when the last task is both cancelled and completed.
     * Otherwise it cancels the current token and replaces the source so the next search starts
     * fresh.
     */
    private void cancelSearch()
    {
        if (mSearchTask != null)
        {
            if (mSearchTask.isCancelled() && mSearchTask.isCompleted())
            {
                return;
            }

            Timber.i("Cancelling current task");
            mCancelSearchTask.cancel();
            mCancelSearchTask = new CancellationTokenSource();
        }
    }

    /**
     * Recreates mResults if it is null and skips the adapter while it does not exist yet, so it
     * can be called at any time without a null check by the caller.
     */
    private void clearAll()
    {
        if (mResults == null)
        {
            mResults = new ArrayList<>();
        }
        else
        {
            mResults.clear();
        }

        if (mResultsAdapter != null)
        {
            mResultsAdapter.clear();
        }
    }
}
