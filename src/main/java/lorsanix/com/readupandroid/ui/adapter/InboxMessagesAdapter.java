/*
 * Shows one conversation as chat bubbles. Messages sent by the other user sit on the left with
 * that user's avatar; all others sit on the right with the current user's avatar. The constructor
 * sorts the initial messages and picks a 24- or 12-hour date pattern from shared preferences. Sent
 * confirmations arrive through onMessageSent as creation timestamps and turn on a tick icon for
 * matching rows. A long press offers deleting the message on the server, and the row goes only
 * after the server's reply confirms it.
 */
package lorsanix.com.readupandroid.ui.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.model.Message;
import lorsanix.com.readupandroid.model.User;
import lorsanix.com.readupandroid.model.db.CurrentUser;
import lorsanix.com.readupandroid.network.TokenHelper;
import lorsanix.com.readupandroid.network.UrlHelper;
import lorsanix.com.readupandroid.ui.BaseApplication;
import lorsanix.com.readupandroid.ui.dialog.DialogFactory;
import lorsanix.com.readupandroid.util.AppData;
import lorsanix.com.readupandroid.util.Comparators;
import lorsanix.com.readupandroid.util.DbUtils;
import lorsanix.com.readupandroid.util.Utils;

import timber.log.Timber;

public class InboxMessagesAdapter extends RecyclerView.Adapter<InboxMessagesAdapter.ViewHolder> {

    private Dialog mDialog;
    private Activity mActivity;
    /**
     * Chosen once in the constructor, so a change to the preference applies only to adapters built
     * afterwards.
     */
    private final String mDateFormat;
    private List<Message> mMessages = new ArrayList<>();
    /**
     * Creation timestamps reported through onMessageSent. A message shows the sent icon when its
     * creation time is in this list, so messages with the same time share that state, and nothing
     * here ever clears it.
     */
    private List<Long> mSentMessages = new ArrayList<>();
    /**
     * While this is null no row is bound; updateReceiver supplies it later and rebinds everything.
     */
    private User mReceiver;

    public InboxMessagesAdapter(Activity activity, User receiver, List<Message> messages) {
        mActivity = activity;
        mReceiver = receiver;
        if (messages != null && !messages.isEmpty()) {
            // The caller's list is sorted in place with Comparators.SortMessageAsc and then kept
            // by reference, so later additions and removals here change it too.
            Collections.sort(messages, Comparators.SortMessageAsc);
            mMessages = messages;
        } else {
            mMessages = new ArrayList<>();
        }
        SharedPreferences preferences = BaseApplication.getAppContext().getSharedPreferences(
                "ReadUpPreferences", Context.MODE_PRIVATE);
        // The preference defaults to true, which gives the 24-hour pattern; false gives the
        // 12-hour one with an AM/PM marker, so 14:05 shows as 14:05 or as 02:05 plus the marker,
        // followed by month and day.
        mDateFormat = preferences.getBoolean("SettingsDateFormatLong", true) ?
                "HH:mm - MM/dd" : "hh:mm a - MM/dd";
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout conversationItemLayout;
        public TextView date, message;
        public ImageView receiverImage, senderImage, messageSent;
        public LinearLayout conversationItemLayoutContainer;
        public LinearLayout conversationMessageLayout;

        public ViewHolder(View view) {
            super(view);
            senderImage = (ImageView) view.findViewById(R.id.conversation_user_image_sender);
            receiverImage = (ImageView) view.findViewById(R.id.conversation_user_image_receiver);
            messageSent = (ImageView) view.findViewById(R.id.conversation_sent);
            date = (TextView) view.findViewById(R.id.conversation_date);
            message = (TextView) view.findViewById(R.id.conversation_message);
            conversationMessageLayout = (LinearLayout) view.findViewById(R.id.conversation_item_message_layout);
            conversationItemLayout = (LinearLayout) view.findViewById(R.id.conversation_layout);
            conversationItemLayoutContainer = (LinearLayout) view.findViewById(R.id.conversation_item_message_container);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(BaseApplication.getAppContext()).inflate(R.layout.conversation_item, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return mMessages != null && !mMessages.isEmpty() ? mMessages.size() : 0;
    }

    /**
     * A null receiver is ignored, so rows that already bound keep their content.
     */
    public void updateReceiver(User receiver) {
        if (receiver != null) {
            Timber.d("Updating receiver");
            mReceiver = receiver;
            notifyDataSetChanged();
        } else {
            Timber.w("Null receiver. Ignoring...");
        }
    }

    /**
     * Appends at the end without sorting again, so order holds only if the new message is the
     * latest; every row is rebound.
     */
    public void addItem(Message m) {
        if (mMessages == null) {
            mMessages = new ArrayList<>();
        }
        mMessages.add(m);
        notifyDataSetChanged();
    }

    /**
     * The timestamp is recorded even when no row matches yet, so a message added later with that
     * creation time shows as sent. Only the first row with an equal creation time is rebound.
     */
    public void onMessageSent(long timestamp) {
        mSentMessages.add(timestamp);
        if (mMessages != null) {
            int position = -1;
            for (int i = 0; i < mMessages.size(); i++) {
                if (mMessages.get(i) != null && mMessages.get(i).getCreatedAt() == timestamp) {
                    position = i;
                    break;
                }
            }
            if (position >= 0) {
                notifyItemChanged(position);
            }
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Binding waits for a receiver, so the adapter can hold messages before the other user's
        // data arrives.
        if (position <= mMessages.size() && mReceiver != null) {
            final Message currentMessage = mMessages.get(position);
            holder.message.setText(currentMessage.getMessage());
            // Both avatars are loaded on every row and one of them is hidden below, so a recycled
            // row has the right image on whichever side it lands.
            if (mReceiver != null && !TextUtils.isEmpty(mReceiver.getProfileImageUrl())) {
                Glide.with(BaseApplication.getAppContext())
                        .load(mReceiver.getProfileImageUrl())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.user_placeholder)
                        .error(R.drawable.user_placeholder)
                        .into(holder.receiverImage);
            }
            if (AppData.getCurrentUser() != null && !TextUtils.isEmpty(AppData.getCurrentUser().getProfileImageUrl())) {
                Glide.with(BaseApplication.getAppContext())
                        .load(AppData.getCurrentUser().getProfileImageUrl())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.user_placeholder)
                        .error(R.drawable.user_placeholder)
                        .into(holder.senderImage);
            }
            // Zero or less hides the date; otherwise the value is multiplied by 1000 and formatted
            // with the pattern chosen in the constructor.
            if (currentMessage.getCreatedAt() > 0) {
                holder.date.setVisibility(View.VISIBLE);
                holder.date.setText(Utils.getDate(currentMessage.getCreatedAt() * 1000, mDateFormat));
            } else {
                holder.date.setVisibility(View.GONE);
            }
            holder.messageSent.setVisibility(mSentMessages.contains(currentMessage.getCreatedAt()) ? View.VISIBLE : View.INVISIBLE);

            // The side is chosen by comparing the sender id with the receiver id: a match is the
            // other user's message (left bubble, start gravity), and anything else goes right.
            if (mReceiver != null && mReceiver.getId() != null &&
                    currentMessage.getSenderId().equals(mReceiver.getId())) {
                holder.senderImage.setVisibility(View.GONE);
                holder.receiverImage.setVisibility(View.VISIBLE);
                holder.conversationMessageLayout.setBackgroundResource(R.drawable.bgr_chat_bubble_left);
                holder.conversationItemLayoutContainer.setGravity(Gravity.START);
                holder.date.setGravity(Gravity.START);
            } else {
                holder.senderImage.setVisibility(View.VISIBLE);
                holder.receiverImage.setVisibility(View.GONE);
                holder.conversationMessageLayout.setBackgroundResource(R.drawable.bgr_chat_bubble_right);
                holder.conversationItemLayoutContainer.setGravity(Gravity.END);
                holder.date.setGravity(Gravity.END);
            }

            holder.conversationMessageLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    AdapterView.OnItemClickListener itemClickedListener = new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Only one option exists, so index 0 is delete.
                            if (position == 0) {
                                deleteRemoteMessage(currentMessage.getId());
                            }
                            Utils.dismissDialog(mDialog);
                        }
                    };
                    String[] options = {
                            BaseApplication.getAppString(R.string.inbox_action_delete_message)
                    };
                    Utils.dismissDialog(mDialog);
                    mDialog = DialogFactory.getSimpleListDialog(mActivity, null, options, itemClickedListener);
                    mDialog.setOwnerActivity(mActivity);
                    mDialog.show();
                    // Returns false, so the long press is not marked as consumed.
                    return false;
                }
            });
        }
    }

    /**
     * Sends a DELETE to the message URL built from the stored app user's uid and the message id;
     * with no network it shows a toast and sends nothing. The reply comes in one of two shapes, a
     * numeric "code" or a boolean "success". In both shapes the local copy and the row are removed
     * only on confirmation.
     */
    private void deleteRemoteMessage(final String messageId) {
        CurrentUser currentUser = DbUtils.getAppUser();
        if (!Utils.isNetworkConnection()) {
            Timber.e("Could not make delete message request");
            Utils.showToast(mActivity, R.string.error_app_offline);
        } else {
            try {
                Builders.Any.F delete = Ion.with(mActivity)
                        .load("DELETE", UrlHelper.getMessageUrl(currentUser.getUid(), messageId));
                TokenHelper.doCallAsync(delete, new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (e != null) {
                            Timber.e("Error deleting message: " + e.getMessage());
                            Utils.showToast(mActivity, R.string.error_api_call);
                        } else if (result != null) {
                            // With a code, 200 removes the message, 410 shows the server's message
                            // when one was sent, and any other code shows the generic error.
                            if (result.has("code")) {
                                int code = result.get("code").getAsInt();
                                if (code == 200) {
                                    // The local copy is deleted first. The row is then found by id
                                    // rather than by its position at press time, since the list
                                    // may have changed while the request was pending.
                                    DbUtils.MessagesAdapter.delete(messageId);
                                    if (mMessages != null) {
                                        int index = -1;
                                        for (int i = 0; i < mMessages.size(); i++) {
                                            if (mMessages.get(i) != null && mMessages.get(i).getId().equals(messageId)) {
                                                index = i;
                                                break;
                                            }
                                        }
                                        if (index >= 0) {
                                            mMessages.remove(index);
                                            notifyItemRemoved(index);
                                        }
                                    }
                                } else if (code == 410) {
                                    // With no "message" key this is null, and the toast falls back
                                    // to the generic error string.
                                    String message = result.has("message") ? ": " + result.get("message") : null;
                                    Timber.e("Failed to delete message: " + message);
                                    Utils.showToast(BaseApplication.getAppContext(),
                                            message != null && !message.isEmpty() ?
                                                    message : BaseApplication.getAppString(R.string.error_api_call));
                                } else {
                                    String message = result.has("message") ? ": " + result.get("message") : "";
                                    Timber.e("Failed to delete message" + message);
                                    Utils.showToast(mActivity, R.string.error_api_call);
                                }
                            } else if (result.has("success") && result.get("success").getAsBoolean()) {
                                DbUtils.MessagesAdapter.delete(messageId);
                                if (mMessages != null) {
                                    int index = -1;
                                    for (int i = 0; i < mMessages.size(); i++) {
                                        if (mMessages.get(i) != null && mMessages.get(i).getId().equals(messageId)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                    if (index >= 0) {
                                        mMessages.remove(index);
                                        notifyItemRemoved(index);
                                    }
                                }
                            }
                        }
                    }
                });
            } catch (Exception e) {
                // Catches failures while building or starting the request; server errors arrive in
                // the callback instead.
                Timber.e("Failed to make api call: " + e.getMessage());
                Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
            }
        }
    }
}
