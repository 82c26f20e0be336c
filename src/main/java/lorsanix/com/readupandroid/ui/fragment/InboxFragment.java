/*
 * Shows the user's conversations as one row per chat partner, each row holding the latest message
 * and a count of unread received messages. On view creation and on each pull-to-refresh, initChats
 * reads the stored messages, fetches newer ones from the server, saves them, and passes the merged
 * list to parseMessages. parseMessages groups the messages into chats in mInboxChatList, and
 * showInboxList then hands that list to the adapter and switches between the empty, list and
 * loading views. While the fragment is resumed it listens on the event bus and adds each incoming
 * message straight to the adapter. A menu entry opens a dialog for unblocking users.
 */
package lorsanix.com.readupandroid.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.model.Message;
import lorsanix.com.readupandroid.model.User;
import lorsanix.com.readupandroid.model.db.CurrentUser;
import lorsanix.com.readupandroid.model.events.MessageReceivedEvent;
import lorsanix.com.readupandroid.network.TokenHelper;
import lorsanix.com.readupandroid.network.UrlHelper;
import lorsanix.com.readupandroid.provider.ApiParser;
import lorsanix.com.readupandroid.provider.BusProvider;
import lorsanix.com.readupandroid.ui.BaseApplication;
import lorsanix.com.readupandroid.ui.adapter.BlockedUsersAdapter;
import lorsanix.com.readupandroid.ui.adapter.InboxChatsAdapter;
import lorsanix.com.readupandroid.ui.adapter.interfaces.OnUserUnblockListener;
import lorsanix.com.readupandroid.ui.inheritance.BaseFragment;
import lorsanix.com.readupandroid.ui.view.RecyclerSeparator;
import lorsanix.com.readupandroid.util.Comparators;
import lorsanix.com.readupandroid.util.Constants;
import lorsanix.com.readupandroid.util.DbUtils;
import lorsanix.com.readupandroid.util.UserUtils;
import lorsanix.com.readupandroid.util.Utils;

import timber.log.Timber;

/**
 * Relies on BaseFragment for mStateCallback, which is told of attach and detach with this
 * fragment's uid.
 */
public class InboxFragment extends BaseFragment {

    private View mEmptyInboxView;
    private RecyclerView mInboxRecycler;
    private InboxChatsAdapter mInboxAdapter;
    /**
     * Chat rows for the inbox. parseMessages swaps in a new list on every load, so the adapter
     * only sees fresh rows after showInboxList calls updateInbox.
     */
    private List<InboxChatsAdapter.InboxChat> mInboxChatList = new ArrayList<>();
    private View mLoadingView;
    private SwipeRefreshLayout mSwipeRefresh;
    /**
     * Blocked-users dialog, kept so that an open one can be dismissed before a new one is built.
     */
    private Dialog mDialog;

    public static InboxFragment newInstance() {
        InboxFragment inboxFragment = new InboxFragment();
        Bundle bundle = new Bundle();
        // The uid travels in the arguments bundle under Constants.FRAGMENT_UID.
        bundle.putInt(Constants.FRAGMENT_UID, Constants.INBOX_FRAGMENT_UID);
        inboxFragment.setArguments(bundle);
        return inboxFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Reports the attach to the host's state callback, inherited from BaseFragment.
        mStateCallback.onFragmentAttached(Constants.INBOX_FRAGMENT_UID);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is not invoked, and the blocked-list entry would
        // never appear.
        setHasOptionsMenu(true);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_inbox, container, false);

        mEmptyInboxView = mainView.findViewById(R.id.inbox_empty_layout);
        mInboxRecycler = (RecyclerView) mainView.findViewById(R.id.inbox_messages);
        mLoadingView = mainView.findViewById(R.id.loading_layout);

        // The adapter is built on the list reference current at this moment; later lists reach it
        // through updateInbox.
        mInboxAdapter = new InboxChatsAdapter(getActivity(), mInboxChatList);
        mInboxRecycler.setAdapter(mInboxAdapter);
        mInboxRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        mInboxRecycler.addItemDecoration(new RecyclerSeparator(1));

        initSwipeRefresh(mainView);
        // initChats uses mSwipeRefresh, mLoadingView and the recycler views, so it must run after
        // all of them are bound above.
        initChats();

        View searchUserButton = mainView.findViewById(R.id.inbox_search);
        searchUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchUserFragment userFragment = SearchUserFragment.newInstance();
                // Opens user search as a dialog fragment on the activity's fragment manager.
                userFragment.show(getActivity().getSupportFragmentManager(), "TAG19");
            }
        });

        return mainView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_inbox, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_block_list:
                showBlockedUsersDialog();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Because the fragment registers only while resumed, message events arrive only while
            // the inbox is on screen. Otto throws if the same object is registered twice, and that
            // case is logged instead of crashing.
            BusProvider.getBus().register(this);
        } catch (Exception e) {
            Timber.e("Bus Register Error: " + e.getMessage());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Mirrors onResume. Otto throws when unregistering an object that is not registered,
            // and that case is logged.
            BusProvider.getBus().unregister(this);
        } catch (Exception e) {
            Timber.e("Bus Unregister Error: " + e.getMessage());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mStateCallback.onFragmentDetached(Constants.INBOX_FRAGMENT_UID);
    }

    @Subscribe
    public void onMessageReceivedEvent(final MessageReceivedEvent event) {
        // Otto calls subscribers on the thread that posted the event, so the adapter update is
        // moved onto the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (event.message == null || event.message.getSenderId() == null) {
                    Timber.e("Null message received event");

                } else if (mInboxAdapter != null) {
                    // A live message counts as unread. It is stored so that it reappears when
                    // initChats next reads the stored messages.
                    event.message.setRead(false);
                    DbUtils.MessagesAdapter.save(event.message);
                    mInboxAdapter.addMessage(event.message);
                }
            }
        });
    }

    private void initSwipeRefresh(View mainView) {
        mSwipeRefresh = (SwipeRefreshLayout) mainView.findViewById(R.id.inbox_swipe_refresh);
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reruns the whole inbox load.
                initChats();
            }
        });
        mSwipeRefresh.setColorSchemeResources(
                R.color.theme_accent,
                R.color.theme_primary,
                R.color.theme_primary_dark);
    }

    /**
     * Loads the inbox. It needs the views from onCreateView. It returns early with no loading view
     * if there is no app user, or shows the stored chats alone if there is no network.
     */
    private void initChats() {
        CurrentUser currentUser = DbUtils.getAppUser();

        if (currentUser == null) {
            Timber.e("Null current user");
            mSwipeRefresh.setRefreshing(false);
            return;
        }
        if (!Utils.isNetworkConnection()) {
            Timber.e("Could not download messages");
            Utils.showToast(getActivity(), R.string.error_app_offline);
            mSwipeRefresh.setRefreshing(false);
            // When offline, the inbox is built from stored messages alone and no server call is
            // made.
            parseMessages(DbUtils.MessagesAdapter.getAll());
            showInboxList();
            return;
        }

        mLoadingView.setVisibility(View.VISIBLE);

        // The stored messages are read once and captured by the callback, so the downloaded ones
        // can be merged into this same list.
        final List<Message> storedMessages = DbUtils.MessagesAdapter.getAll();

        String currentUserId = DbUtils.getAppUser().getUid();
        String callPath;
        // With nothing stored, the full latest-message URL is used. Otherwise the URL also carries
        // the first stored message's createdAt plus one; a createdAt of 1000 gives "1001".
        if (storedMessages == null || storedMessages.isEmpty()) {
            callPath = UrlHelper.getLastMessageUrl(currentUserId);
        } else {
            callPath = UrlHelper.getLastMessageUrl(currentUserId,
                String.valueOf(storedMessages.get(0).getCreatedAt() + 1L));
        }

        try {
            final FutureCallback<JsonObject> messagesCallback = new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {
                    // Stops the pull-to-refresh spinner whatever the outcome.
                    if (mSwipeRefresh != null) {
                        mSwipeRefresh.setRefreshing(false);
                    }

                    if (e != null) {
                        Timber.e("Error loading messages: " + e.getMessage());
                        Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
                    } else if (result != null && result.has("count") && result.has("results")) {
                        List<Message> messages = ApiParser.parseMessages(result.get("results").getAsJsonArray());
                        for (Message m : messages) {
                            // Each downloaded message is saved so that later offline loads include
                            // it.
                            DbUtils.MessagesAdapter.save(m);
                        }

                        // New messages are appended to the stored ones. parseMessages sorts the
                        // combined list, so the append order does not matter.
                        if (storedMessages != null) {
                            storedMessages.addAll(messages);
                            parseMessages(storedMessages);
                        } else {
                            parseMessages(messages);
                        }
                    }
                    // Runs even after an error, so the loading view is hidden and the previous
                    // chat list, or the empty view, is shown.
                    showInboxList();
                }
            };

            // TokenHelper performs the request and delivers the JSON to messagesCallback.
            TokenHelper.doCallAsync(
                    Ion.with(BaseApplication.getAppContext()).load(callPath), messagesCallback);

        } catch (Exception e) {
            // Catches exceptions thrown synchronously while the call is being set up or started.
            Timber.e("Failed to make api call: " + e.getMessage());
            Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
        }
    }

    private void showBlockedUsersDialog() {

        final List<User> blockedUsers = DbUtils.getBlocked();
        // With no blocked users, a toast is shown and no dialog opens.
        if (blockedUsers == null || blockedUsers.isEmpty()) {
            Utils.showToast(getContext(), R.string.inbox_no_blocked_users);
            return;
        }

        // Closes any dialog left open from an earlier call before mDialog is replaced.
        Utils.dismissDialog(mDialog);

        mDialog = new Dialog(getActivity(), R.style.MaterialDialogStyle);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.dialog_list_simple);

        TextView title = (TextView) mDialog.findViewById(R.id.dialog_title);
        ListView listView = (ListView) mDialog.findViewById(R.id.dialog_list);

        title.setVisibility(View.GONE);

        BlockedUsersAdapter adapter = new BlockedUsersAdapter(
                getContext(), R.layout.list_item_unblock, blockedUsers, new OnUserUnblockListener() {
            @Override
            public void unblockUser(int adapterPosition) {
                // Ignores a position past the end of the list. The dialog closes after any unblock
                // tap, so at most one user is unblocked per opening.
                if (adapterPosition < blockedUsers.size()) {
                    UserUtils.unblockUser(getContext(), blockedUsers.get(adapterPosition), null);
                }
                Utils.dismissDialog(mDialog);
            }
        });

        listView.setAdapter(adapter);

        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.show();
    }

    private void parseMessages(List<Message> messages) {

        // A new list is built on every call, so chats from a previous load never linger.
        mInboxChatList = new ArrayList<>();
        // LinkedHashMap keeps chats in the order in which each partner first appears in the sorted
        // messages. That first message is the one kept as the chat's last message.
        Map<String, Pair<Message, Integer>> chats = new LinkedHashMap<>();
        // Requires an app user. initChats returns early without one, before this method can be
        // reached.
        String currentUserId = DbUtils.getAppUser().getUid();

        if (messages != null) {
            // The sort is done in place, so the caller's list is reordered as well.
            Collections.sort(messages, Comparators.SortMessageDesc);
            for (Message m : messages) {
                // Messages missing either id are skipped entirely. Messages neither sent by nor
                // addressed to the current user create no chat.
                if (m.getSenderId() == null || m.getReceiverId() == null) {
                    continue;
                }

                // Ids are compared ignoring case. Sent messages are keyed by the receiver and
                // never count toward unread; only received ones do.
                if (m.getSenderId().equalsIgnoreCase(currentUserId)) {
                    if (!chats.containsKey(m.getReceiverId())) {
                        chats.put(m.getReceiverId(), new Pair<>(m, 0));
                    } else {
                        Message lastMessage = chats.get(m.getReceiverId()).first;
                        int unreadCount = chats.get(m.getReceiverId()).second;
                        chats.put(m.getReceiverId(), new Pair<>(lastMessage, unreadCount));
                    }
                } else if (m.getReceiverId().equalsIgnoreCase(currentUserId)) {
                    if (!chats.containsKey(m.getSenderId())) {
                        chats.put(m.getSenderId(), new Pair<>(m, m.isRead() ? 0 : 1));
                    } else {
                        Message lastMessage = chats.get(m.getSenderId()).first;
                        int unreadCount = chats.get(m.getSenderId()).second;
                        // Example: received messages from partner B in sorted order are unread,
                        // read, unread. The first puts (m1, 1), the read one adds 0 to keep 1, and
                        // the last makes it 2, with m1 kept as the last message throughout.
                        chats.put(m.getSenderId(), new Pair<>(lastMessage, (m.isRead() ? 0 : 1) + unreadCount));
                    }
                }
            }

            for (Map.Entry<String, Pair<Message, Integer>> entry : chats.entrySet()) {
                String userId = entry.getKey();
                // Partner details come from the local user table. An unknown id gets a bare User
                // holding only that id.
                User partner = DbUtils.UsersAdapter.get(userId);
                if (partner == null) {
                    partner = new User();
                    partner.setId(userId);
                }

                Pair<Message, Integer> value = entry.getValue();
                mInboxChatList.add(new InboxChatsAdapter.InboxChat(partner, value.first, value.second));
            }
        }
    }

    private void showInboxList() {
        // Passes the freshly built list to the adapter, because parseMessages replaced the
        // reference the adapter was created with.
        mInboxAdapter.updateInbox(mInboxChatList);

        // Exactly one of the empty view and the list is visible; the loading view is hidden in
        // both cases.
        mEmptyInboxView.setVisibility(mInboxChatList.isEmpty() ? View.VISIBLE : View.GONE);
        mInboxRecycler.setVisibility(mInboxChatList.isEmpty() ? View.GONE : View.VISIBLE);
        mLoadingView.setVisibility(View.GONE);
    }
}
