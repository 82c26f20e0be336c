/*
 * Turns incoming push payloads into chat messages and notifications. The JSON under the "default"
 * bundle key is parsed into a Message. The sender comes from the local database, or is downloaded
 * when missing. On the UI thread, MessageReceivedEvent is posted, the sender's profile image is
 * loaded, the message is saved, and an inbox-style notification lists that sender's unread
 * messages. The service registers on the bus for its lifetime so that a MessageHandledEvent for
 * the same message can suppress the notification.
 */
package lorsanix.com.readupandroid.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import bolts.Continuation;
import bolts.Task;

import com.google.android.gms.gcm.GcmListenerService;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.squareup.otto.Subscribe;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.model.Message;
import lorsanix.com.readupandroid.model.User;
import lorsanix.com.readupandroid.model.events.MessageHandledEvent;
import lorsanix.com.readupandroid.model.events.MessageReceivedEvent;
import lorsanix.com.readupandroid.provider.BusProvider;
import lorsanix.com.readupandroid.ui.BaseApplication;
import lorsanix.com.readupandroid.ui.activity.MainActivity;
import lorsanix.com.readupandroid.util.DbUtils;
import lorsanix.com.readupandroid.util.ImageBuilder;
import lorsanix.com.readupandroid.util.UserUtils;

import timber.log.Timber;

public class GcmMessageHandler extends GcmListenerService {

    /**
     * Last message reported as handled through the bus. createNotification compares each incoming
     * message to it with equals and skips notify on a match.
     */
    private Message mHandledMessage;


    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // If registration fails, mHandledMessage is never set, so every valid message produces
            // a notification.
            BusProvider.getBus().register(this);
        }catch (Exception e){
           Timber.e("Bus Register Error: " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            BusProvider.getBus().unregister(this);
        }catch (Exception e){
           Timber.e("Bus Unregister Error: " + e.getMessage());
        }
    }

    @Subscribe
    public void onMessageHandledEvent(MessageHandledEvent event){
        mHandledMessage = event.message;
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        try {
            // A bundle without "default" is ignored silently. getJSONObject throws JSONException
            // when "message" is missing, and the catch below handles it.
            Object default_ = data.get("default");
            if(default_ != null){
                JSONObject jObjectData = new JSONObject(default_.toString());
                JSONObject message = jObjectData.getJSONObject("message");
                // Only created_at and message are checked here. A missing from_user, id or to_user
                // still makes getString throw, which ends in the JSONException catch.
                if (message.has("created_at") && message.has("message")) {
                    final String from_user = message.getString("from_user");
                    final Message receivedMessage = new Message(message.getString("id"), from_user, message.getString("to_user"), false, message.getLong("created_at"), message.getString("message"));
                    Timber.d("Message received: " + receivedMessage.getMessage());
                    // The network download is used only when the sender is not already stored
                    // locally.
                    final User senderUser = DbUtils.UsersAdapter.get(from_user);
                    if(senderUser != null) {
                        // Handled on the UI thread, as for a downloaded sender below: the bus then
                        // delivers at once, so an open chat posts MessageHandledEvent before the
                        // notification is built.
                        Task.call(new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                handleMessage(senderUser, receivedMessage);
                                return null;
                            }
                        }, Task.UI_THREAD_EXECUTOR);
                    }else{
                        UserUtils.downloadUser(from_user).continueWith(new Continuation<User, Void>() {
                            @Override
                            public Void then(Task<User> task) throws Exception {
                                // A faulted download or a null user only gets logged, so the
                                // message is dropped: no event, no save, no notification.
                                if(task != null && !task.isFaulted() ){
                                    if(task.getResult() !=null){
                                        handleMessage(task.getResult(), receivedMessage);
                                    }else{
                                        Timber.e("Null user received");
                                    }
                                }else{
                                    Timber.e("Error retrieving user info");
                                }
                                return null;
                            }
                        }, Task.UI_THREAD_EXECUTOR);
                    }
                }else{
                    Timber.e("Invalid notification: " + message.toString());
                }
            }
        } catch (JSONException e) {
            Timber.e("JsonException " +  e.getMessage());
        }
    }

    private void handleMessage(User userSender, Message message){
        // A sender without a username, or empty message text, stops processing before the event is
        // posted and before any save.
        if(userSender == null || userSender.getUsername() == null || message == null || message.getMessage() == null || message.getMessage().isEmpty()){
            Timber.e("Null notification");
            return;
        }
        BusProvider.getBus().post(new MessageReceivedEvent(message));
        loadProfileImage(userSender, message);
    }

    private void loadProfileImage(final User sender, final Message message){
        // With a URL, Ion downloads asynchronously and the callback calls createNotification
        // whatever the outcome. When the download fails and the bitmap is null, only the large
        // icon is omitted.
        if(!TextUtils.isEmpty(sender.getProfileImageUrl())){

            Ion.with(getBaseContext())
                    .load(sender.getProfileImageUrl())
                    .asBitmap()
                    .setCallback(new FutureCallback<Bitmap>() {
                        @Override
                        public void onCompleted(Exception e, Bitmap result) {
                            createNotification(sender, message, result);
                        }
                    });
        }else{
            createNotification(sender, message, null);
        }
    }

    private void createNotification(User sender, Message receivedMessage, Bitmap profileBitmap){
        SharedPreferences prefs = BaseApplication.getAppContext().getSharedPreferences(
                "ReadUpPreferences", Context.MODE_PRIVATE);
        // Notifications count as enabled when the preference was never set. Returning early also
        // skips the database save below, so with notifications off this method stores nothing.
        boolean settingNotifications = prefs.getBoolean("SettingsNotifications", true);
        if(!settingNotifications){
            Timber.w("Creating notifications disabled");
            return;
        }
        Context context = getBaseContext();
        Intent notificationIntent = new Intent(context, MainActivity.class);
        // NEW_TASK is needed to start an activity from a service context. CLEAR_TASK makes
        // MainActivity start in a fresh task. FLAG_UPDATE_CURRENT swaps in the latest extras when
        // the same PendingIntent already exists.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationIntent.putExtra("ReceiverUserId", sender.getId());
        // One PendingIntent per sender (request code from the sender's id, like the notification
        // id below), so each notification opens its own sender's conversation.
        PendingIntent contentIntent = PendingIntent.getActivity(context, sender.getId().hashCode(),
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setContentText(receivedMessage.getMessage())
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        if (profileBitmap != null) {
            Timber.d("Setting profile image");
            notificationBuilder.setLargeIcon(ImageBuilder.getRoundBitmap(profileBitmap));
        }
        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle();

        // The save comes before getAll, so the new message is included in the inbox lines and the
        // count. For example, two earlier unread messages from this sender plus this one give
        // three lines and unreadMessages = 3.
        DbUtils.MessagesAdapter.save(receivedMessage);
        List<Message> messages = DbUtils.MessagesAdapter.getAll(sender.getId());
        int unreadMessages=0;
        if(messages != null && !messages.isEmpty()) {
            for (Message message : messages) {
                // Only unread messages whose sender is this sender are listed and counted.
                if (!message.isRead() && message.getSenderId().equals(sender.getId())) {
                    inbox.addLine(message.getMessage());
                    unreadMessages++;
                }
            }
        }
        String senderName;
        // The full name is used only when both parts are present; otherwise the username is shown.
        if(sender.getFirstName() !=null && sender.getLastName() != null){
            senderName = String.format("%s %s", sender.getFirstName(), sender.getLastName());
        }else{
            senderName = sender.getUsername();
        }

        inbox.setSummaryText(senderName);
        notificationBuilder.setStyle(inbox);
        // The count is shown as content info only for two or more messages; with 3 it reads "3".
        if(unreadMessages == 1 || unreadMessages == 0){
        }else{
            String count = String.valueOf(unreadMessages);
            notificationBuilder.setContentInfo(count);
        }
        // The count selects the plural form and also fills the format argument of that string.
        notificationBuilder.setContentTitle(context.getResources().getQuantityString(R.plurals.inbox_notifications, unreadMessages, unreadMessages));
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // When an open chat has already reported this exact message, nothing is shown. The message
        // was still saved above.
        if(mHandledMessage != null && mHandledMessage.equals(receivedMessage)){
            Timber.d("Message already handled");
        }else {
            // A new message from the same sender reuses the id, so it replaces that sender's
            // earlier notification instead of adding another.
            notificationManager.notify(receivedMessage.getSenderId().hashCode(), notificationBuilder.build());
        }
    }

}
