/*
 * Feeds a RecyclerView with one row per conversation, each an InboxChat holding the other user,
 * the latest message and an unread count. Binding fills the avatar, date, preview and name, and
 * saves the receiver to the local database. When a receiver has an id but no username, binding
 * fetches that user from the network and rebinds the row once the user arrives. A tap posts a
 * ConversationClickEvent on the bus, and a long press opens a two-option dialog to delete the
 * conversation on the server or to block or unblock the user. updateInbox and addMessage change
 * the list from outside, and a deletion removes its row only after the server replies.
 */
package lorsanix.com.readupandroid.ui.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.model.Message;
import lorsanix.com.readupandroid.model.User;
import lorsanix.com.readupandroid.model.events.ConversationClickEvent;
import lorsanix.com.readupandroid.network.TokenHelper;
import lorsanix.com.readupandroid.network.UrlHelper;
import lorsanix.com.readupandroid.provider.BusProvider;
import lorsanix.com.readupandroid.ui.BaseApplication;
import lorsanix.com.readupandroid.ui.dialog.DialogFactory;
import lorsanix.com.readupandroid.util.AppData;
import lorsanix.com.readupandroid.util.DbUtils;
import lorsanix.com.readupandroid.util.UserUtils;
import lorsanix.com.readupandroid.util.Utils;

import timber.log.Timber;

public class InboxChatsAdapter extends RecyclerView.Adapter<InboxChatsAdapter.ViewHolder>{

    /**
     * The one options dialog, shared by all rows; each long press dismisses the previous dialog
     * before replacing it, so at most one is tracked at a time.
     */
    private Dialog mDialog;
    private Activity mActivity;
    /**
     * Kept by reference: updateInbox swaps in the caller's list, and addMessage and
     * deleteConversation change it in place, so the caller sees those changes.
     */
    private List<InboxChat> mChats = new ArrayList<>();

    public InboxChatsAdapter(Activity activity, List<InboxChat> conversations) {
        mActivity = activity;
        mChats = conversations;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView receiverImage;
        public TextView receiver;
        public TextView date;
        public TextView message;
        public LinearLayout chatLayout;

        public ViewHolder(View view) {
            super(view);
            receiverImage = (ImageView) view.findViewById(R.id.inbox_user_image);
            receiver = (TextView) view.findViewById(R.id.conversation_user_name);
            date = (TextView) view.findViewById(R.id.inbox_conversation_date);
            message = (TextView) view.findViewById(R.id.inbox_message_text);
            chatLayout = (LinearLayout) view.findViewById(R.id.inbox_conversation_layout);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.inbox_item, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter shows no rows before data is set.
        return mChats != null && !mChats.isEmpty() ? mChats.size() : 0;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        if (position <= mChats.size()) {
            final InboxChat chat = mChats.get(position);
            if (chat.getReceiver() != null && chat.getReceiver().getProfileImageUrl() != null) {
                Glide.with(BaseApplication.getAppContext())
                        .load(chat.getReceiver().getProfileImageUrl())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.user_placeholder)
                        .error(R.drawable.user_placeholder)
                        .into(holder.receiverImage);
            } else {
                holder.receiverImage.setImageResource(R.drawable.user_placeholder);
            }
            if (chat.getReceiver() != null) {
                // Every bind writes the receiver to the local store, so a user filled in by
                // downloadReceiver is persisted once its row is rebound.
                DbUtils.UsersAdapter.save(chat.getReceiver());
            }
            // A creation time of zero or less hides the date; otherwise the value is multiplied by
            // 1000 before formatting, so 1500 reaches Utils.getLongDate as 1500000.
            if (chat.getLastMessage().getCreatedAt() > 0) {
                holder.date.setVisibility(View.VISIBLE);
                holder.date.setText(Utils.getLongDate(chat.getLastMessage().getCreatedAt() * 1000));
            } else {
                holder.date.setVisibility(View.GONE);
            }
            holder.message.setText(chat.getLastMessage().getMessage());
            if (chat.getReceiver() != null && chat.getReceiver().getId() != null) {
                if (chat.getReceiver().getUsername() != null) {
                    // Unread state comes from the last message only. When it is unread, the name
                    // gets the count appended and turns bold, so a user "reader" with 3 unread
                    // shows "reader (3)"; Locale.US keeps the digits in ASCII whatever the device
                    // language.
                    if (!chat.getLastMessage().isRead()) {
                        holder.receiver.setText(String.format(Locale.US, "%s (%d)",
                                chat.getReceiver().getUsername(), chat.getUnreadCount()));
                        holder.receiver.setTypeface(null, Typeface.BOLD);
                    } else {
                        holder.receiver.setText(chat.getReceiver().getUsername());
                        holder.receiver.setTypeface(null, Typeface.NORMAL);
                    }
                } else {
                    // The full user is fetched, and the row is rebound when the download succeeds.
                    downloadReceiver(chat, holder.getAdapterPosition());
                }
            } else {
                Timber.e("Null receiver");
            }
            holder.chatLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Item indices follow the options array built below: 0 is delete, 1 is block
                    // or unblock.
                    AdapterView.OnItemClickListener itemClickedListener = new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            if (position == 0) {
                                deleteConversation(holder.getAdapterPosition());
                            } else if (chat.getReceiver() != null) {
                                // The blocked state is checked again at click time, not taken from
                                // the label, so the action follows the stored state even if it
                                // changed while the dialog was open.
                                if (DbUtils.isBlocked(chat.getReceiver().getId())) {
                                    UserUtils.unblockUser(mActivity, chat.getReceiver(), null);
                                } else {
                                    UserUtils.blockUser(mActivity, chat.getReceiver(), null);
                                }
                            }
                            Utils.dismissDialog(mDialog);
                        }
                    };
                    // The second label reflects the blocked state when the dialog opens. Without a
                    // receiver it reads as block, but a click on it then only closes the dialog.
                    String[] options = {
                            BaseApplication.getAppString(R.string.inbox_action_delete_conversation),
                            chat.getReceiver() != null && DbUtils.isBlocked(chat.getReceiver().getId()) ? BaseApplication.getAppString(R.string.inbox_action_unblock)
                                    : BaseApplication.getAppString(R.string.inbox_action_block)
                    };
                    Utils.dismissDialog(mDialog);
                    mDialog = DialogFactory.getSimpleListDialog(mActivity, null, options, itemClickedListener);
                    mDialog.setOwnerActivity(mActivity);
                    mDialog.show();
                    // Returning true consumes the long press, so the tap listener below does not
                    // also fire.
                    return true;
                }
            });
            holder.chatLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The event carries only the receiver, which may be null if the chat had none.
                    BusProvider.getBus().post(new ConversationClickEvent(chat.getReceiver()));
                }
            });
        }
    }

    /**
     * Replaces the whole list and rebinds every row without comparing old and new items.
     */
    public void updateInbox(List<InboxChat> chats) {
        mChats = chats;
        notifyDataSetChanged();
    }

    /**
     * Matches the incoming message to a row by comparing its sender id with each chat's receiver
     * id. Only the first match is updated: its unread count rises by one and only that row is
     * rebound. A message whose sender has no row is dropped, and rows are not reordered.
     */
    public void addMessage(Message message) {
        if (mChats != null && !mChats.isEmpty()) {
            for (int i = 0; i < mChats.size(); i++) {
                InboxChat chat = mChats.get(i);
                User receiver = chat.getReceiver();
                if (receiver != null && receiver.getId() != null && message.getSenderId() != null &&
                        receiver.getId().equals(message.getSenderId())) {
                    chat.setLastMessage(message);
                    chat.setUnreadCount(chat.getUnreadCount() + 1);
                    notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    /**
     * Sends a DELETE for the whole conversation with the receiver id as the "user" body parameter,
     * asynchronously through TokenHelper. With no network or no current user id it shows the
     * offline toast. A bad position, or a receiver without an id, shows the generic API error
     * instead.
     */
    private void deleteConversation(final int position) {
        if (!Utils.isNetworkConnection() || TextUtils.isEmpty(AppData.getCurrentId())) {
            Utils.showToast(BaseApplication.getAppContext(), R.string.error_app_offline);
        } else if (mChats == null || position < 0 || mChats.size() <= position || mChats.get(position) == null ||
                mChats.get(position).getReceiver() == null ||
                TextUtils.isEmpty(mChats.get(position).getReceiver().getId())) {
            Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
        } else {
            String url = UrlHelper.getMessageUrl(AppData.getCurrentId());
            // The row is found again by its chat when the answer comes, as rows may move meanwhile.
            final InboxChat chat = mChats.get(position);
            try {
                Builders.Any.B delete = Ion.with(BaseApplication.getAppContext())
                        .load("DELETE", url);
                delete = (Builders.Any.B) delete.setBodyParameter("user",
                        chat.getReceiver().getId());
                TokenHelper.doCallAsync(delete, new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (e != null) {
                            Timber.e("Error deleting conversation: " + e.getMessage());
                            Utils.showToast(BaseApplication.getAppContext(),
                                    R.string.inbox_delete_conversation_failed);
                        } else if (result != null && result.has("success")) {
                            // Local messages for this receiver are deleted together with the row,
                            // so the stored history matches the inbox.
                            DbUtils.MessagesAdapter.deleteAll(chat.getReceiver().getId());
                            // InboxChat does not override equals, so indexOf finds this same
                            // object; if the row is already gone the index is -1 and nothing is
                            // notified.
                            int index = mChats.indexOf(chat);
                            if (index >= 0) {
                                mChats.remove(index);
                                notifyItemRemoved(index);
                            }
                            Utils.showToast(BaseApplication.getAppContext(), R.string.inbox_delete_conversation_success);
                        }
                    }
                });
            } catch (Exception e) {
                // Failures while building or starting the request land here; network and server
                // errors arrive in the callback above instead.
                Timber.e("Failed to make api call: " + e.getMessage());
                Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
            }
        }
    }

    /**
     * One flag for the whole adapter, not one per chat: after the first retry for any receiver,
     * every later failed download is only logged.
     */
    private volatile boolean mDownloadRetried = false;

    /**
     * Fetches the user by the chat's receiver id and stores the result in the chat. position is
     * the adapter position taken when the bind ran, and that row is rebound on success. A null
     * result and a faulted task both count as failures, and each may trigger one retry through the
     * shared flag.
     */
    private void downloadReceiver(final InboxChat chat, final int position) {
        // The continuation runs on Task.UI_THREAD_EXECUTOR, so notifyItemChanged and any retry
        // start from the main thread.
        UserUtils.downloadUser(chat.getReceiver().getId()).continueWith(new Continuation<User, Void>() {
            @Override
            public Void then(Task<User> task) throws Exception {
                if (task != null && !task.isFaulted()) {
                    if (task.getResult() != null) {
                        chat.setReceiver(task.getResult());
                        notifyItemChanged(position);
                    } else {
                        Timber.e("Null user received. Retrying once");
                        if (mDownloadRetried) {
                            Timber.e("Already tried once to download " + chat.getReceiver().getId());
                        } else {
                            mDownloadRetried = true;
                            downloadReceiver(chat, position);
                        }
                    }
                } else {
                    Timber.e("Error retrieving user info. Retrying once");
                    if (mDownloadRetried) {
                        Timber.e("Already tried once to download " + chat.getReceiver().getId());
                    } else {
                        mDownloadRetried = true;
                        downloadReceiver(chat, position);
                    }
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Mutable row model: addMessage and downloadReceiver change its fields in place and then
     * notify the adapter, so the same instance must stay in the list.
     */
    public static final class InboxChat {

        private User receiver;
        private Message lastMessage;
        private int unreadCount;

        public InboxChat(User receiver, Message lastMessage, int unreadCount) {
            this.receiver = receiver;
            this.lastMessage = lastMessage;
            this.unreadCount = unreadCount;
        }

        public User getReceiver() {
            return receiver;
        }

        public void setReceiver(User receiver) {
            this.receiver = receiver;
        }

        public Message getLastMessage() {
            return lastMessage;
        }

        public void setLastMessage(Message lastMessage) {
            this.lastMessage = lastMessage;
        }

        public int getUnreadCount() {
            return unreadCount;
        }

        public void setUnreadCount(int unreadCount) {
            this.unreadCount = unreadCount;
        }
    }
}
