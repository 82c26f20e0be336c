/*
 * Shows a chat with one other user, whose id comes from the fragment arguments, by merging
 * messages stored in the local database with newer ones fetched from the server. onCreateView
 * loads the stored list, marks it read, binds it to the adapter and starts downloadReceiver. That
 * method chains Bolts tasks: it fetches the user, builds the URL on the UI thread, downloads
 * messages in the background with downloadLastMessages, then merges them on the UI thread. Typed
 * text goes through sendMessage, which shows the message at once and posts it with uploadMessage.
 * While the fragment is resumed, incoming messages from the same user arrive through the event
 * bus. mReceiver, mMessageList and mInboxAdapter are shared by all these paths, and the options
 * menu stays empty until mReceiver is loaded.
 */
package lorsanix.com.readupandroid.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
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
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.model.Message;
import lorsanix.com.readupandroid.model.User;
import lorsanix.com.readupandroid.model.events.MessageHandledEvent;
import lorsanix.com.readupandroid.model.events.MessageReceivedEvent;
import lorsanix.com.readupandroid.network.TokenHelper;
import lorsanix.com.readupandroid.network.UrlHelper;
import lorsanix.com.readupandroid.provider.ApiParser;
import lorsanix.com.readupandroid.provider.BusProvider;
import lorsanix.com.readupandroid.ui.BaseApplication;
import lorsanix.com.readupandroid.ui.activity.UserActivity;
import lorsanix.com.readupandroid.ui.adapter.InboxMessagesAdapter;
import lorsanix.com.readupandroid.ui.dialog.DialogFactory;
import lorsanix.com.readupandroid.ui.inheritance.BaseFragment;
import lorsanix.com.readupandroid.util.AppData;
import lorsanix.com.readupandroid.util.Constants;
import lorsanix.com.readupandroid.util.DbUtils;
import lorsanix.com.readupandroid.util.UserUtils;
import lorsanix.com.readupandroid.util.Utils;
import lorsanix.com.readupandroid.util.interfaces.ApiCallback;

import timber.log.Timber;

public class ConversationFragment extends BaseFragment {

    /**
     * Argument key for the receiver's user id. newInstance writes it, and both onAttach and
     * onCreateView read it back.
     */
    public static final String USER_ID_KEY = "ReceiverUserId";

    private View mLoadingLayout;
    private RecyclerView mRecyclerView;
    private EditText mMessageEdit;

    /**
     * Stays null until the user download finishes, so the menu, sendMessage, the bus handler and
     * downloadLastMessages each check it before use.
     */
    private User mReceiver;
    /**
     * Messages loaded from the database in onCreateView and handed to the adapter. scrollToEnd
     * uses its size to find the last position.
     */
    private List<Message> mMessageList;

    private InboxMessagesAdapter mInboxAdapter;


    /**
     * Stores the fragment UID and the receiver id in the arguments. The id is not checked here;
     * onAttach rejects a missing or empty one.
     */
    public static ConversationFragment newInstance(String id) {
        ConversationFragment chatFragment = new ConversationFragment();
        Bundle args = new Bundle();

        args.putInt(Constants.FRAGMENT_UID, Constants.CONVERSATION_FRAGMENT_UID);
        args.putString(USER_ID_KEY, id);

        chatFragment.setArguments(args);
        return chatFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Attach is reported before the argument check, so a fragment that is about to be popped
        // still counts as attached. onDetach reports the matching detach.
        mStateCallback.onFragmentAttached(Constants.CONVERSATION_FRAGMENT_UID);

        Bundle bundle = getArguments();
        // A missing key, a null value and an empty string are all treated as an invalid receiver:
        // a toast is shown and the back stack is popped.
        if (bundle == null || !bundle.containsKey(USER_ID_KEY)
                || TextUtils.isEmpty(bundle.getString(USER_ID_KEY))) {
            Timber.e("Receiver id missing or null");
            Utils.showToast(getContext(), R.string.conversation_invalid_receiver);
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so onCreateOptionsMenu is called. It inflates nothing until mReceiver is set, and
        // downloadReceiver invalidates the menu once it is.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_conversation, container, false);
        mMessageEdit = (EditText) mainView.findViewById(R.id.conversation_new_message);
        View sendMessage = mainView.findViewById(R.id.conversation_send_message);
        mRecyclerView = (RecyclerView) mainView.findViewById(R.id.conversation_messages);
        mLoadingLayout = mainView.findViewById(R.id.loading_layout);

        String receiverId = getArguments().getString(USER_ID_KEY);

        // mLoadingLayout must already be found at this point, because downloadReceiver makes it
        // visible straight away.
        downloadReceiver(receiverId);

        // A null result means nothing is stored. It is replaced by an empty list, so the adapter
        // and scrollToEnd always get a list.
        mMessageList = DbUtils.MessagesAdapter.getAll(receiverId);

        if (mMessageList == null) {
            mMessageList = new ArrayList<>();
        } else {
            // Opening the conversation marks each stored unread message as read and saves each
            // change to the database one by one.
            for (Message m : mMessageList) {
                if (!m.isRead()) {
                    m.setRead(true);
                    DbUtils.MessagesAdapter.save(m);
                }
            }
        }

        // mReceiver is normally still null here. downloadReceiver passes the loaded user in later
        // through updateReceiver.
        mInboxAdapter = new InboxMessagesAdapter(getActivity(),mReceiver,mMessageList);

        mRecyclerView.setAdapter(mInboxAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        scrollToEnd(true);

        mMessageEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Timber.e("ACTION " + actionId + "***" + (event == null ? "null" : event.toString()));
                // Returning false leaves the event unconsumed, so
                // the default handling also runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    sendMessage();
                }
                return false;
            }
        });
        mMessageEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Reacts only to gaining focus with more than one message, the same threshold
                // scrollToEnd uses. The 200 ms delay lets the list be laid out again, for example
                // after the keyboard opens, before scrolling.
                if(hasFocus && mMessageList.size()>1) {
                    mRecyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollToEnd(true);
                        }
                    }, 200);

                }
            }
        });
        sendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Registering in onResume and unregistering in onPause means bus events reach this
            // chat only while it is in the foreground. Otto throws on a double register or an
            // unregistered unregister, so those errors are only logged.
            BusProvider.getBus().register(this);
        } catch (Exception e) {
            Timber.e("Bus Register Error: " + e.getMessage());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            BusProvider.getBus().unregister(this);
        } catch (Exception e) {
            Timber.e("Bus Unregister Error: " + e.getMessage());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mStateCallback.onFragmentDetached(Constants.CONVERSATION_FRAGMENT_UID);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // No menu is inflated until the receiver is known. The locally stored blocked state
        // decides which of the two menus is shown.
        if (mReceiver != null && !TextUtils.isEmpty(mReceiver.getId())) {
            inflater.inflate(DbUtils.isBlocked(mReceiver.getId()) ?
                    R.menu.conversation_blocked : R.menu.conversation_unblocked, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_block:
                if (mReceiver != null) {
                    // On success the menu is rebuilt, so the block item switches to unblock. If
                    // the call fails, the menu is left as it was.
                    UserUtils.blockUser(getContext(), mReceiver,new ApiCallback() {
                        @Override
                        public void onSuccess(int code, JsonElement response) {
                            if (isAdded()) {
                                getActivity().supportInvalidateOptionsMenu();
                            }
                        }

                        @Override
                        public void onError(int code, Exception e) {

                        }
                    });
                }
                return true;

            case R.id.action_unblock:
                if (mReceiver != null) {
                    // Mirrors the block case: a successful unblock rebuilds the menu so the block
                    // item comes back.
                    UserUtils.unblockUser(getContext(), mReceiver,new ApiCallback() {
                        @Override
                        public void onSuccess(int code, JsonElement response) {
                            if (isAdded()) {
                                getActivity().supportInvalidateOptionsMenu();
                            }
                        }

                        @Override
                        public void onError(int code, Exception e) {

                        }
                    });
                }
                return true;

            case R.id.action_profile:
                if (mReceiver != null && !TextUtils.isEmpty(mReceiver.getId())) {
                    Intent userActivity = new Intent(getContext(),UserActivity.class);
                    // The extra's key is the literal text "USER_ID_KEY", not the value of this
                    // class's USER_ID_KEY constant.
                    userActivity.putExtra("USER_ID_KEY", mReceiver.getId());
                    startActivity(userActivity);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Subscribe
    public void onMessageReceivedEvent(final MessageReceivedEvent event) {
        // Otto delivers on the thread that posted the event, so the adapter and database work is
        // moved onto the main thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (event.message == null || event.message.getSenderId() == null
                        || mReceiver == null || TextUtils.isEmpty(mReceiver.getId())) {
                    Timber.e("Null message received event");

                } else if (event.message.getSenderId().equals(mReceiver.getId())
                        && mInboxAdapter != null) {

                    // Announces on the bus that this chat has handled the message, before adding
                    // it to the list.
                    BusProvider.getBus().post(new MessageHandledEvent(event.message));

                    mInboxAdapter.addItem(event.message);
                    scrollToEnd(true);
                    // The message is shown in the open chat, so it is stored as already read.
                    event.message.setRead(true);
                    DbUtils.MessagesAdapter.save(event.message);
                } else {
                    // Reached when the sender is a different user or the adapter is not yet
                    // created.
                    Timber.w("Message not addressed to this chat: " + mReceiver.getUsername());
                }
            }
        });
    }

    /**
     * Posts one message to the current user's message endpoint. Being offline or having no current
     * user id gives a toast and no request. On success the server's id and created_at are stored
     * on the message and passed to the adapter.
     */
    private void uploadMessage(final Message message) {
        if (!Utils.isNetworkConnection()) {
            Timber.e("Could not push message");
            Utils.showToast(getContext(), R.string.error_app_offline);
            return;
        }

        if (TextUtils.isEmpty(AppData.getCurrentId())) {
            Timber.e("Null current user id");
            Utils.showToast(getContext(), R.string.error_api_call);
            return;
        }

        try {
            // build request
            Builders.Any.B submitRequest = Ion.with(getActivity()).load(
                    UrlHelper.getMessageUrl(AppData.getCurrentId()));
            // String.format with "%s" turns a null message or receiver id into the text "null"
            // rather than failing.
            submitRequest.setBodyParameter("message",String.format("%s",message.getMessage()));
            submitRequest.setBodyParameter("to_user",String.format("%s",message.getReceiverId()));
            // call api
            TokenHelper.doCallAsync(submitRequest, new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {

                    if(e != null) {
                        Timber.e("Error sending message: " + e.getMessage());
                        // The application context is used because the fragment may be detached by
                        // the time the reply arrives.
                        Utils.showToast(BaseApplication.getAppContext(),
                                R.string.conversation_message_send_failed);
                    } else if (result != null) {

                        // Two success shapes are accepted. One is a wrapper with "code" (200 is
                        // sent, 400 is shown as blocked while the chat is still open, anything else
                        // fails). The other is a bare object with "id" and "created_at".
                        if (result.has("code")) {

                            int code = result.get("code").getAsInt();

                            if (code == 200) {
                                Timber.i("Message sent!");
                                message.setId(result.get("id").getAsString());
                                message.setCreatedAt(result.get("created_at").getAsLong());
                                message.setRead(true);
                                DbUtils.MessagesAdapter.save(message);

                                mInboxAdapter.onMessageSent(message.getCreatedAt());
                            } else if (code == 400 && isAdded()) {
                                DialogFactory.showSimpleDialog(getActivity(),
                                        R.string.inbox_title, R.string.conversation_blocked);
                            }
                            else {
                                Timber.e("Failed send message" +
                                        (result.has("message") ? (": " + result.get("message")) : ""));
                                Utils.showToast(BaseApplication.getAppContext(),
                                        R.string.conversation_message_send_failed);
                            }
                        } else if (result.has("id") && result.has("created_at")) {
                            Timber.i("Message sent!");
                            message.setId(result.get("id").getAsString());
                            message.setCreatedAt(result.get("created_at").getAsLong());
                            message.setRead(true);
                            DbUtils.MessagesAdapter.save(message);

                            mInboxAdapter.onMessageSent(message.getCreatedAt());
                        }
                    }
                }
            });
        } catch (Exception e) {
            Timber.e("Failed to make api call: " + e.getMessage());
            Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
        }
    }

    /**
     * Failures at any step reach the last continuation as a faulted task or a null result, which
     * shows a toast and leaves the chat.
     */
    private void downloadReceiver(String receiverId) {

        mLoadingLayout.setVisibility(View.VISIBLE);

        UserUtils.downloadUser(receiverId)
                .continueWithTask(new Continuation<User, Task<List<Message>>>() {
                    @Override
                    public Task<List<Message>> then(Task<User> task) throws Exception {

                        // Throwing faults the task, so the downloadLastMessages step is skipped
                        // and the continuation below sees isFaulted.
                        if (task == null || task.isFaulted() || task.getResult() == null) {
                            Timber.e("Error retrieving user info");
                            throw new RuntimeException();
                        }

                        mReceiver = task.getResult();

                        if(mInboxAdapter != null)
                            mInboxAdapter.updateReceiver(mReceiver);

                        // This runs on the UI thread after onCreateView, so mMessageList is loaded
                        // and sorted ascending by the adapter. With no stored message the full
                        // history URL is used. Otherwise only messages after the last (newest)
                        // element's timestamp are requested. For example, a createdAt of 1500
                        // requests from 1501.
                        String url = (mMessageList != null && !mMessageList.isEmpty()) ?
                                UrlHelper.getLastMessageUrl(AppData.getCurrentId(), String.valueOf(mMessageList.get(mMessageList.size() - 1).getCreatedAt() + 1)) :
                                UrlHelper.getLastMessageUrl(AppData.getCurrentId());

                        return downloadLastMessages(url);
                    }

                }, Task.UI_THREAD_EXECUTOR).continueWith(new Continuation<List<Message>, Void>() {
            @Override
            public Void then(Task<List<Message>> task) throws Exception {
                // The user may have left the chat before the messages arrived.
                if (!isAdded()) {
                    return null;
                }

                if (task == null || task.isFaulted() || task.getResult() == null) {
                    Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
                    getActivity().getSupportFragmentManager().popBackStack();
                    return null;
                }

                // Keeps only messages sent by or to this receiver. Each one kept is added, marked
                // read and saved to the database.
                for (Message message : task.getResult()) {
                    if (message.getSenderId().equals(mReceiver.getId()) ||
                            message.getReceiverId().equals(mReceiver.getId())) {
                        mInboxAdapter.addItem(message);
                        message.setRead(true);
                        DbUtils.MessagesAdapter.save(message);
                    }
                }
                // One full refresh after adding the whole batch.
                mInboxAdapter.notifyDataSetChanged();
                // mReceiver is now set, so rebuilding the menu lets onCreateOptionsMenu inflate
                // the block or unblock menu.
                getActivity().supportInvalidateOptionsMenu();
                mLoadingLayout.setVisibility(View.GONE);

                // Jumps instead of scrolling smoothly, since a large batch may just have been
                // added.
                scrollToEnd(false);

                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Runs a blocking TokenHelper.doCall on the Bolts background pool. Bad input throws, which
     * faults the task. A reply without "count" and "results", or one that fails to parse, returns
     * null, and the caller treats null the same as a failure.
     */
    private Task<List<Message>> downloadLastMessages(final String url) {
        return Task.callInBackground(new Callable<List<Message>>() {
            @Override
            public List<Message> call() throws Exception {
                if (TextUtils.isEmpty(url)) {
                    Timber.e("Failed to download messages: null URL");
                    throw new RuntimeException();
                }

                if (!Utils.isNetworkConnection()) {
                    Timber.e("Failed to download messages: offline");
                    throw new RuntimeException();
                }

                if (mReceiver == null || TextUtils.isEmpty(mReceiver.getId())) {
                    Timber.e("Failed to download messages: invalid receiver");
                    throw new RuntimeException();
                }

                JsonObject result = TokenHelper.doCall(Ion.with(
                        BaseApplication.getAppContext()).load(url));

                try {
                    if (result == null || !result.has("count") || !result.has("results")) {
                        Timber.e("No new messages in this conversation: " +
                                (result != null ? result.toString() : ""));
                    } else {
                        return ApiParser.parseMessages(result.get("results").getAsJsonArray());
                    }
                } catch (Exception e) {
                    Timber.e("Error parsing messages response: " + e.getMessage());
                    Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
                }

                return null;
            }
        });
    }

    /**
     * Empty input and an unknown receiver are ignored. The timestamp is in seconds, for example
     * 12345678 ms gives 12345. It is replaced by the server's created_at after a successful
     * upload.
     */
    private void sendMessage() {
        if (mMessageEdit == null || TextUtils.isEmpty(mMessageEdit.getText()))
            return;

        if (mReceiver == null || TextUtils.isEmpty(mReceiver.getId())) {
            Timber.e("Null receiver. Existing");
            return;
        }

        Message m = new Message(AppData.getCurrentId(), mReceiver.getId(),
                true, System.currentTimeMillis() / 1000, mMessageEdit.getText().toString());

        uploadMessage(m);
        // Added to the list right away, without waiting for the server reply.
        mInboxAdapter.addItem(m);

        mMessageEdit.setText("");

        scrollToEnd(true);
    }

    /**
     * Does nothing with one message or fewer. With 5 messages it scrolls to position 4.
     */
    private void scrollToEnd(boolean smooth) {
        if (mRecyclerView != null && mMessageList != null && mMessageList.size() > 1) {
            if (smooth) {
                mRecyclerView.smoothScrollToPosition(mMessageList.size() - 1);
            } else {
                mRecyclerView.scrollToPosition(mMessageList.size() - 1);
            }
        }
    }

}
