/*
 * Robolectric tests for the inbox and chat screens of MainActivity, and for the push service that
 * feeds them. Each test signs a user up, puts messages, blocks or deletions straight into the stub
 * server's store, and then drives the app through its views: drawer clicks, swipe refreshes, long
 * presses, menu items and started intents. The app reaches the server on other threads, so the
 * store is always touched under its own lock. Checks poll with waitUntil while idle() advances the
 * main looper. mMain holds the open MainActivity so that closeMain can destroy it after each test.
 */
package lorsanix.com.readupandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.ion.Ion;

import lorsanix.com.readupandroid.gcm.GcmIntentService;
import lorsanix.com.readupandroid.gcm.GcmMessageHandler;
import lorsanix.com.readupandroid.model.Message;
import lorsanix.com.readupandroid.ui.activity.MainActivity;
import lorsanix.com.readupandroid.ui.activity.UserActivity;
import lorsanix.com.readupandroid.ui.fragment.ConversationFragment;
import lorsanix.com.readupandroid.ui.fragment.InboxFragment;
import lorsanix.com.readupandroid.util.DbUtils;
import stubserver.Store;
import stubserver.StubServer;

/**
 * Inbox, conversations, sending and deleting messages, finding a user to chat with,
 * and chat pushes. The partners are the server stand-in's seeded authors (inkwell, nightowl, ...);
 * their messages to the signed-in user are put straight into the stand-in's store.
 */
public class InboxJobsTest extends AppTestCase {

    /**
     * Seconds since the epoch, fixed once per test. Seeded messages are dated as offsets from it,
     * so their order is known: a message at mNow - 100 is newer than one at mNow - 300.
     */
    private final long mNow = System.currentTimeMillis() / 1000;
    /**
     * Set by openInbox, or directly when a test launches MainActivity from an intent. closeMain
     * tears it down and clears it.
     */
    private ActivityController<MainActivity> mMain;

    /**
     * Looks the user up under the store's lock, the same lock every other store access in these
     * tests takes.
     */
    private static Store.User user(String name) {
        synchronized (StubServer.store()) {
            return StubServer.store().userByName(name);
        }
    }

    /**
     * Writes a message into the store without going through the app, so the app only sees it on
     * its next fetch or refresh. The id comes from the store's own counter, so it follows the ids
     * the server hands out.
     */
    private static Store.Message storeMessage(String from, String to, String text, long createdAt) {
        Store st = StubServer.store();
        synchronized (st) {
            Store.Message m = new Store.Message();
            m.id = st.newId();
            m.fromUser = st.userByName(from).id;
            m.toUser = st.userByName(to).id;
            m.text = text;
            m.createdAt = createdAt;
            st.messages.put(m.id, m);
            return m;
        }
    }

    /**
     * Moves the main looper's clock on by 50 ms and runs whatever falls due, including delayed
     * posts and animation frames. Without it, a waitUntil loop would never let queued UI work run.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * The RecyclerView adapter position is the drawer index plus one, so item 2 is adapter
     * position 3. The list scrolls there first, because a view holder exists only after that row
     * is laid out, and the click would fail on null.
     */
    static void clickDrawer(MainActivity main, int position) {
        RecyclerView drawer = (RecyclerView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        drawer.scrollToPosition(position + 1);
        waitUntil("drawer item " + position, () -> { idle(); return drawer.findViewHolderForAdapterPosition(position + 1) != null; });
        drawer.findViewHolderForAdapterPosition(position + 1).itemView.findViewById(R.id.drawer_item_layout).performClick();
        idle();
    }

    /**
     * Whichever fragment currently fills the main container, or null if there is none.
     */
    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /**
     * Fragment transactions commit asynchronously, so this waits until a fragment of the requested
     * type is in the container and has created its view. It then returns that view.
     */
    private static View waitFor(MainActivity main, Class<? extends Fragment> type) {
        waitUntil(type.getSimpleName(), () -> { idle(); return type.isInstance(shown(main)) && shown(main).getView() != null; });
        return shown(main).getView();
    }

    /** The rows (or bubbles) of a list once its animations are over, one text block per row. */
    private static String settledRows(RecyclerView list) {
        // A hidden list counts as settled. A shown list must have no running item animations and
        // no pending layout, so that its text matches the adapter rather than a half-finished
        // change.
        waitUntil("list settled", () -> { idle(); return !list.isShown() || !list.isAnimating() && !list.isLayoutRequested(); });
        return texts(list);
    }

    /**
     * Returns the first laid-out child whose text contains the given text, so "inkwell" matches
     * the row headed "inkwell (2)". Rows that are scrolled away are not searched. A miss fails
     * with the rows that are shown.
     */
    private static View row(RecyclerView list, String text) {
        settledRows(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("No row with " + text + " in\n" + texts(list));
    }

    /** Picks an option of the app's simple list dialog (long-press menus). */
    private static String choose(int index) {
        // The option view is built from the adapter with no recycled view and passed to
        // performItemClick, with the index used as both position and id. Its label is returned so
        // the caller can check which option it picked.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
        View option = list.getAdapter().getView(index, null, list);
        list.performItemClick(option, index, index);
        return ((TextView) option).getText().toString();
    }

    /**
     * setup() runs the activity through create, start and resume. Drawer entry 2 is the one the
     * tests use to reach InboxFragment.
     */
    private MainActivity openInbox() {
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        clickDrawer(mMain.get(), 2);
        return mMain.get();
    }

    /**
     * JUnit runs this after each test, and some tests also call it mid-way before reopening.
     * Clearing mMain keeps the second call from destroying the same activity twice.
     */
    @After
    public void closeMain() {
        if (mMain != null) mMain.pause().stop().destroy();
        mMain = null;
    }

    /** The inbox list once it shows one row for each of the given partners. */
    private RecyclerView inboxRows(MainActivity main, String... partners) {
        // Waits until every named partner appears and the adapter holds exactly that many rows.
        // With "inkwell", "nightowl" the list must hold two rows, so a stray extra row keeps the
        // wait going.
        RecyclerView list = waitFor(main, InboxFragment.class).findViewById(R.id.inbox_messages);
        waitUntil("inbox rows", () -> { idle(); String shown = settledRows(list);
            for (String p : partners) if (!shown.contains(p)) return false;
            return list.getAdapter().getItemCount() == partners.length; });
        return list;
    }

    /**
     * Builds the intent a GCM delivery would carry. The "default" extra holds the message as JSON,
     * with both sides' ids taken from the store and the recipient always alice. The text is
     * spliced in without escaping, so it must contain no quote or backslash. The message id
     * doubles as the start id.
     */
    private static void sendPush(ServiceController<GcmMessageHandler> service, int id, String from, String text, long at) {
        Intent push = new Intent();
        push.putExtra("from", "1234567890");
        push.putExtra("default", "{\"message\":{\"id\":" + id + ",\"from_user\":" + user(from).id + ",\"to_user\":"
                + user("alice").id + ",\"created_at\":" + at + ",\"message\":\"" + text + "\"}}");
        service.withIntent(push).startCommand(0, id);
    }

    /**
     * Every notification posted so far, as recorded by the shadow NotificationManager.
     */
    private static List<Notification> notifications(Context context) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void inboxShowsOneRowPerPartnerAndSwipeRefreshes() throws Exception {
        signUp("alice");
        MainActivity main = openInbox();
        View inbox = waitFor(main, InboxFragment.class);
        // A new account has no messages, so the empty-inbox layout must show before anything is
        // seeded.
        waitUntil("empty inbox", () -> { idle(); return inbox.findViewById(R.id.inbox_empty_layout).getVisibility() == View.VISIBLE; });

        storeMessage("inkwell", "alice", "Hello Alice", mNow - 300);
        storeMessage("nightowl", "alice", "Hoot", mNow - 200);
        storeMessage("inkwell", "alice", "Are you there?", mNow - 100);
        // A pull-down swipe ends in the layout's refresh listener, which is called here.
        SwipeRefreshLayout swipe = inbox.findViewById(R.id.inbox_swipe_refresh);
        // SwipeRefreshLayout offers no getter for its listener, so the private field is read by
        // reflection once and reused for each of the three refreshes.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        RecyclerView list = inboxRows(main, "inkwell", "nightowl");
        // One row per partner, newest conversation first. Inkwell's latest message at mNow - 100
        // is newer than nightowl's at mNow - 200. Each row shows the unread count in brackets and
        // the last message. (?s) lets .* span the lines in between.
        assertTrue(settledRows(list), settledRows(list).matches("(?s)inkwell \\(2\\)\n.*\nAre you there\\?\nnightowl \\(1\\)\n.*\nHoot\n"));
        assertEquals(View.GONE, inbox.findViewById(R.id.inbox_empty_layout).getVisibility());

        // The second refresh asks only for messages after the newest stored one.
        storeMessage("inkwell", "alice", "Hello again", mNow - 50);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitUntil("third message", () -> { idle(); return settledRows(list).contains("inkwell (3)\n"); });
        assertTrue(settledRows(list).contains("Hello again"));
        assertFalse(swipe.isRefreshing());

        // Offline, a pull stops its spinner, and the inbox opens on the stored chats.
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the app treats a refresh as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The spinner is switched on first, so the next check proves that the listener turned it
        // off.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertFalse(swipe.isRefreshing());
        assertEquals("You are offline. Please check your internet connection.", ShadowToast.getTextOfLatestToast());
        closeMain();
        // The reopened inbox is built from what was stored locally, since the network is still
        // gone.
        assertTrue(settledRows(inboxRows(openInbox(), "inkwell", "nightowl")).contains("inkwell (3)\n"));
    }

    @Test
    public void conversationOpensFromInboxAndFromProfileMenu() {
        signUp("alice");
        storeMessage("inkwell", "alice", "Hello Alice", mNow - 300);
        storeMessage("alice", "inkwell", "Hi Ada", mNow - 200);
        storeMessage("nightowl", "alice", "Hoot", mNow - 100);
        MainActivity main = openInbox();
        RecyclerView list = inboxRows(main, "inkwell", "nightowl");
        // Alice's own message to inkwell is not unread for her.
        assertTrue(settledRows(list), settledRows(list).contains("inkwell (1)\n"));
        row(list, "inkwell").findViewById(R.id.inbox_conversation_layout).performClick();
        RecyclerView bubbles = waitFor(main, ConversationFragment.class).findViewById(R.id.conversation_messages);
        waitUntil("bubbles", () -> { idle(); return bubbles.getChildCount() == 2; });
        assertTrue(settledRows(bubbles), settledRows(bubbles).matches("(?s).*\nHello Alice\n.*\nHi Ada\n"));
        // Opening the conversation marks every locally stored message with inkwell as read.
        for (Message m : DbUtils.MessagesAdapter.getAll(String.valueOf(user("inkwell").id))) assertTrue(m.isRead());
        closeMain();

        // The profile screen takes the user id as a string extra.
        Intent profile = new Intent().putExtra(UserActivity.USER_ID_KEY, String.valueOf(user("nightowl").id));
        ActivityController<UserActivity> u = Robolectric.buildActivity(UserActivity.class, profile).setup();
        waitUntil("profile", () -> { idle(); return texts(u.get().getWindow().getDecorView()).contains("nightowl"); });
        shadowOf(u.get()).clickMenuItem(R.id.action_message);
        // The message action starts another activity. Its intent is taken and replayed into a
        // fresh MainActivity once the profile is destroyed.
        Intent open = shadowOf(u.get()).getNextStartedActivity();
        u.pause().stop().destroy();
        mMain = Robolectric.buildActivity(MainActivity.class, open).setup();
        View chat = waitFor(mMain.get(), ConversationFragment.class);
        waitUntil("owl's bubble", () -> { idle(); return texts(chat).contains("Hoot"); });
        // The chat holds only the nightowl conversation, so inkwell's message is absent.
        assertFalse(texts(chat).contains("Hello Alice"));
    }

    @Test
    public void sendMessageShowsBubbleAndBlockedDialog() {
        signUp("alice");
        storeMessage("inkwell", "alice", "Hello Alice", mNow - 300);
        MainActivity main = openInbox();
        row(inboxRows(main, "inkwell"), "inkwell").findViewById(R.id.inbox_conversation_layout).performClick();
        View chat = waitFor(main, ConversationFragment.class);
        waitUntil("chat loaded", () -> { idle(); return chat.findViewById(R.id.loading_layout).getVisibility() == View.GONE; });
        EditText edit = chat.findViewById(R.id.conversation_new_message);
        RecyclerView bubbles = chat.findViewById(R.id.conversation_messages);

        chat.findViewById(R.id.conversation_send_message).performClick();   // empty: nothing is sent
        edit.setText("Hi Ada");
        chat.findViewById(R.id.conversation_send_message).performClick();
        // The field is cleared as soon as the send starts, before the server answers.
        assertEquals("", edit.getText().toString());
        // The sent mark appears on the bubble only after the server accepts the message.
        waitUntil("sent mark", () -> { idle(); return row(bubbles, "Hi Ada").findViewById(R.id.conversation_sent).getVisibility() == View.VISIBLE; });
        synchronized (StubServer.store()) {
            // The seeded message plus the one sent. The earlier click with an empty field stored
            // nothing.
            assertEquals(2, StubServer.store().messages.size());
            // The highest id is the message stored last, which is the one the app just sent.
            Store.Message sent = Collections.max(StubServer.store().messages.values(), (a, b) -> a.id - b.id);
            assertEquals("Hi Ada", sent.text);
            assertEquals(user("alice").id, sent.fromUser);
            assertEquals(user("inkwell").id, sent.toUser);
            // The blocks map is keyed by the blocker, here inkwell, and holds the users it
            // refuses. alice's next send is therefore refused.
            StubServer.store().blocks.computeIfAbsent(user("inkwell").id, k -> new java.util.HashSet<>()).add(user("alice").id);
        }

        edit.setText("Why?");
        chat.findViewById(R.id.conversation_send_message).performClick();
        waitUntil("blocked dialog", () -> { idle(); Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(android.R.id.message) != null; });
        assertEquals("You cannot send messages to this user.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        synchronized (StubServer.store()) {
            // Still two, so the refused message was never stored.
            assertEquals(2, StubServer.store().messages.size());
        }
    }

    @Test
    public void answersThatArriveAfterLeavingTheChatAreTakenQuietly() {
        signUp("alice");
        storeMessage("inkwell", "alice", "Hello Alice", mNow - 300);
        synchronized (StubServer.store()) {
            // The block is in place before the chat opens, so the first send already fails.
            StubServer.store().blocks.computeIfAbsent(user("inkwell").id, k -> new java.util.HashSet<>()).add(user("alice").id);
        }
        // The drawer is known, so it starts closed and back leaves the chat.
        RuntimeEnvironment.getApplication().getSharedPreferences("ReadUpPreferences", 0).edit()
                .putBoolean("navigation_drawer_learned", true).commit();
        MainActivity main = openInbox();
        row(inboxRows(main, "inkwell"), "inkwell").findViewById(R.id.inbox_conversation_layout).performClick();
        View chat = waitFor(main, ConversationFragment.class);
        waitUntil("chat loaded", () -> { idle(); return chat.findViewById(R.id.loading_layout).getVisibility() == View.GONE; });
        ((EditText) chat.findViewById(R.id.conversation_new_message)).setText("Why?");
        chat.findViewById(R.id.conversation_send_message).performClick();
        // Back is pressed before the server answers. The failure still comes back as a toast and
        // the inbox stays shown, rather than a dialog appearing over it.
        main.onBackPressed();
        waitUntil("failure toast", () -> { idle(); return "The message could not be sent.".equals(ShadowToast.getTextOfLatestToast()); });
        assertTrue(shown(main) instanceof InboxFragment);

        // Blocking, then leaving before the server answers.
        row(inboxRows(main, "inkwell"), "inkwell").findViewById(R.id.inbox_conversation_layout).performClick();
        View again = waitFor(main, ConversationFragment.class);
        waitUntil("chat loaded", () -> { idle(); return again.findViewById(R.id.loading_layout).getVisibility() == View.GONE; });
        // The block request is sent and the chat is left at once. Its answer still shows a toast
        // and records the block in the local database.
        shadowOf(main).clickMenuItem(R.id.action_block);
        main.onBackPressed();
        waitUntil("blocked toast", () -> { idle(); return "inkwell is blocked.".equals(ShadowToast.getTextOfLatestToast()); });
        assertTrue(DbUtils.isBlocked(String.valueOf(user("inkwell").id)));
    }

    @Test
    public void deleteMessageRemovesBubbleAndReportsAnAlreadyDeletedOne() {
        signUp("alice");
        Store.Message first = storeMessage("inkwell", "alice", "Hello Alice", mNow - 300);
        Store.Message second = storeMessage("alice", "inkwell", "Hi Ada", mNow - 200);
        MainActivity main = openInbox();
        row(inboxRows(main, "inkwell"), "inkwell").findViewById(R.id.inbox_conversation_layout).performClick();
        RecyclerView bubbles = waitFor(main, ConversationFragment.class).findViewById(R.id.conversation_messages);
        waitUntil("bubbles", () -> { idle(); return bubbles.getChildCount() == 2; });

        // A long press on the bubble opens the list dialog whose first option deletes the message.
        row(bubbles, "Hello Alice").findViewById(R.id.conversation_item_message_layout).performLongClick();
        assertEquals("Delete this message", choose(0));
        waitUntil("bubble gone", () -> { idle(); return !settledRows(bubbles).contains("Hello Alice"); });
        assertTrue(settledRows(bubbles).contains("Hi Ada"));
        // The message is dropped from the local database as well as from the list.
        assertNull(DbUtils.MessagesAdapter.get(String.valueOf(first.id)));
        synchronized (StubServer.store()) {
            // The server keeps the message and only records that alice deleted it.
            assertTrue(first.deletedFor.contains(user("alice").id));
            // Deleted on the server behind the app's back, so the app's own request for the same
            // message is answered with 410.
            second.deletedFor.add(user("alice").id);
        }

        // Already deleted elsewhere: the server answers 410 and the bubble stays.
        row(bubbles, "Hi Ada").findViewById(R.id.conversation_item_message_layout).performLongClick();
        choose(0);
        waitUntil("410 toast", () -> { idle(); return ShadowToast.getTextOfLatestToast() != null; });
        // The toast shows the server's quoted message after a colon, and the bubble is kept.
        assertEquals(": \"Message already deleted\"", ShadowToast.getTextOfLatestToast());
        assertTrue(settledRows(bubbles).contains("Hi Ada"));
    }

    @Test
    public void deleteConversationRemovesItsRow() throws InterruptedException {
        signUp("alice");
        storeMessage("inkwell", "alice", "Hello Alice", mNow - 300);
        storeMessage("alice", "inkwell", "Hi Ada", mNow - 200);
        storeMessage("nightowl", "alice", "Hoot", mNow - 100);
        storeMessage("federkiel", "alice", "Servus", mNow - 50);
        MainActivity main = openInbox();
        // federkiel's message at mNow - 50 is the newest, so its row comes first and inkwell's
        // comes last.
        RecyclerView list = inboxRows(main, "federkiel", "nightowl", "inkwell");
        View first = row(list, "federkiel").findViewById(R.id.inbox_conversation_layout);
        View last = row(list, "inkwell").findViewById(R.id.inbox_conversation_layout);
        // Two deletions in flight: the first is answered before the second is asked, and the
        // list sees neither answer until both are in.
        first.performLongClick();
        assertEquals("Delete this conversation", choose(0));
        // The first deletion is answered on the server while the main looper stays still, so the
        // list has not yet reacted to it.
        serverOnly("first deletion", () -> deleted("federkiel"));
        last.performLongClick();
        assertEquals("Delete this conversation", choose(0));
        // Of three rows, only nightowl's is left once both answers have been handled.
        waitUntil("rows gone", () -> { idle(); return list.getAdapter().getItemCount() == 1; });
        assertEquals("Conversation deleted.", ShadowToast.getTextOfLatestToast());
        assertFalse(settledRows(list).contains("inkwell"));
        assertFalse(settledRows(list).contains("federkiel"));
        assertTrue(settledRows(list).contains("nightowl"));
        assertNull(DbUtils.MessagesAdapter.getAll(String.valueOf(user("inkwell").id)));
        assertNull(DbUtils.MessagesAdapter.getAll(String.valueOf(user("federkiel").id)));
        assertFalse(DbUtils.MessagesAdapter.getAll(String.valueOf(user("nightowl").id)).isEmpty());
        synchronized (StubServer.store()) {
            for (Store.Message m : StubServer.store().messages.values()) {
                // Every message not sent by nightowl is deleted for alice, including her own "Hi
                // Ada" to inkwell. The message text names the failing message.
                assertEquals(m.text, m.fromUser != user("nightowl").id, m.deletedFor.contains(user("alice").id));
            }
        }
    }

    /**
     * Checks only the first stored message from that sender, and returns false when the sender has
     * none.
     */
    private static boolean deleted(String from) {
        synchronized (StubServer.store()) {
            for (Store.Message m : StubServer.store().messages.values()) {
                if (m.fromUser == user(from).id) return m.deletedFor.contains(user("alice").id);
            }
            return false;
        }
    }

    /** Waits for the server with the main looper left still, so the app has not seen its answer yet. */
    private static void serverOnly(String what, BooleanSupplier done) throws InterruptedException {
        // Ion's AsyncServer runs the network I/O on its own thread. Posting empty tasks to it and
        // sleeping gives that thread time to work, while the main looper is never idled here.
        AsyncServer ion = Ion.getDefault(RuntimeEnvironment.getApplication()).getServer();
        // Twenty seconds at most, checked every 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < end);
            ion.post(() -> { });
            Thread.sleep(20);
        }
        // The answer's way back to the app's client
        for (int i = 0; i < 10; i++) {
            // Ten more rounds, about 200 ms, before the caller goes on, so the answer can reach
            // the client while still queued for the main looper.
            ion.post(() -> { });
            Thread.sleep(20);
        }
    }

    @Test
    public void searchUserStartsChatButNotWithOneself() {
        signUp("alice");
        MainActivity main = openInbox();
        waitFor(main, InboxFragment.class).findViewById(R.id.inbox_search).performClick();
        idle();
        // The search dialog fragment is registered under this tag.
        Dialog dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("TAG19")).getDialog();
        EditText field = dialog.findViewById(R.id.dialog_search_edit);
        ListView results = dialog.findViewById(R.id.dialog_search_list);

        field.setText("ali");
        // "ali" matches only alice, and the list holds plain user names.
        waitUntil("alice found", () -> { idle(); return results.getCount() == 1 && "alice".equals(results.getItemAtPosition(0)); });
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        // Picking oneself gives a toast, and the dialog stays open for another search.
        assertEquals("You cannot send a message to yourself.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        field.setText("owl");
        waitUntil("nightowl found", () -> { idle(); return results.getCount() == 1 && "nightowl".equals(results.getItemAtPosition(0)); });
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        View chat = waitFor(main, ConversationFragment.class);
        assertFalse(dialog.isShowing());
        // The conversation fragment gets the partner's id as a string argument.
        assertEquals(String.valueOf(user("nightowl").id), shown(main).getArguments().getString(ConversationFragment.USER_ID_KEY));
        waitUntil("chat loaded", () -> { idle(); return chat.findViewById(R.id.loading_layout).getVisibility() == View.GONE; });
    }

    @Test
    public void pushUpdatesOpenInboxAndItsNotificationOpensTheChat() {
        signUp("alice");
        storeMessage("inkwell", "alice", "Hello Alice", mNow - 300);
        MainActivity main = openInbox();
        RecyclerView list = inboxRows(main, "inkwell");
        // The push service is created by hand and fed intents through sendPush, as the system
        // would deliver them.
        ServiceController<GcmMessageHandler> gcm = Robolectric.buildService(GcmMessageHandler.class).create();

        sendPush(gcm, 9001, "inkwell", "Pushed hi", mNow);
        waitUntil("notification", () -> { idle(); return notifications(main).size() == 1; });
        // The open inbox takes the pushed message live: inkwell's unread count goes from 1 to 2.
        assertTrue(settledRows(list), settledRows(list).matches("(?s)inkwell \\(2\\)\n.*\nPushed hi\n"));
        Notification n = notifications(main).get(0);
        // The title counts all of inkwell's unread messages, the seeded one plus the pushed one.
        assertEquals("2 new messages", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ada Quill", n.extras.getString(Notification.EXTRA_SUMMARY_TEXT));
        // The pushed message is stored locally under its push id.
        assertEquals("Pushed hi", DbUtils.MessagesAdapter.get("9001").getMessage());

        // A sender who is not stored yet is downloaded first.
        sendPush(gcm, 9002, "plumeverte", "Bonjour", mNow + 1);
        waitUntil("second notification", () -> { idle(); return notifications(main).size() == 2; });
        // A second notification with its own count, since plumeverte has one unread message.
        assertEquals("1 new message", notifications(main).get(1).extras.getString(Notification.EXTRA_TITLE));
        gcm.destroy();
        closeMain();

        // The first notification's tap intent, replayed into a fresh MainActivity, opens the chat
        // with inkwell.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        mMain = Robolectric.buildActivity(MainActivity.class, tap).setup();
        View chat = waitFor(mMain.get(), ConversationFragment.class);
        waitUntil("pushed bubble", () -> { idle(); return texts(chat).contains("Pushed hi"); });
        assertTrue(texts(chat).contains("Hello Alice"));
    }

    @Test
    public void pushIsNotNotifiedWhenNotificationsAreOffOrTheOpenChatTakesIt() {
        signUp("alice");
        storeMessage("inkwell", "alice", "Hello Alice", mNow - 300);
        storeMessage("nightowl", "alice", "Hoot", mNow - 200);
        MainActivity main = openInbox();
        RecyclerView list = inboxRows(main, "inkwell", "nightowl");
        ServiceController<GcmMessageHandler> gcm = Robolectric.buildService(GcmMessageHandler.class).create();

        // With notifications off, the push must still update the inbox row. Only one notification
        // appears later in this test, so this push posted none.
        main.getSharedPreferences("ReadUpPreferences", Context.MODE_PRIVATE).edit().putBoolean("SettingsNotifications", false).commit();
        sendPush(gcm, 9001, "nightowl", "Silent", mNow);
        waitUntil("live row", () -> { idle(); return settledRows(list).contains("nightowl (2)\n"); });
        assertTrue(settledRows(list).contains("Silent"));
        main.getSharedPreferences("ReadUpPreferences", Context.MODE_PRIVATE).edit().putBoolean("SettingsNotifications", true).commit();

        row(list, "inkwell").findViewById(R.id.inbox_conversation_layout).performClick();
        View chat = waitFor(main, ConversationFragment.class);
        waitUntil("chat loaded", () -> { idle(); return chat.findViewById(R.id.loading_layout).getVisibility() == View.GONE; });
        sendPush(gcm, 9002, "inkwell", "Live one", mNow + 1);
        waitUntil("live bubble", () -> { idle(); return settledRows(chat.findViewById(R.id.conversation_messages)).contains("Live one"); });
        // A push that lands in the open chat is stored as read and raises no notification.
        assertTrue(DbUtils.MessagesAdapter.get("9002").isRead());
        sendPush(gcm, 9003, "nightowl", "Hoot again", mNow + 2);
        waitUntil("other sender notified", () -> { idle(); return notifications(main).size() == 1; });
        assertEquals("Hoot again", notifications(main).get(0).extras.getString(Notification.EXTRA_TEXT));
        // Three unread from nightowl: the seeded "Hoot", the silent push and this one.
        assertEquals("3 new messages", notifications(main).get(0).extras.getString(Notification.EXTRA_TITLE));
        gcm.destroy();
    }

    /** Starts MainActivity as a user does and returns the registration service it asked for, or null. */
    private static Intent registrationStartedByMain() {
        // Drains the application's started-service queue, skipping other services, until the
        // registration service or the end of the queue. The activity is destroyed either way.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Intent started;
        do {
            started = shadowOf(c.get().getApplication()).getNextStartedService();
        } while (started != null && !started.getComponent().getClassName().equals(GcmIntentService.class.getName()));
        c.pause().stop().destroy();
        return started;
    }

    @Test
    public void deviceIsRegisteredForPushesOnTheFirstStartAndNotAgain() {
        signUp("alice");
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("gcm", Context.MODE_PRIVATE);
        // Runs the registration request that the first start queued.
        Robolectric.buildIntentService(GcmIntentService.class, registrationStartedByMain()).create().handleIntent();
        waitUntil("toast", () -> { idle(); return "Notifications are turned on for this device.".equals(ShadowToast.getTextOfLatestToast()); });
        synchronized (StubServer.store()) {
            // The server stored a device for alice, and its token equals the one saved in the
            // app's "gcm" preferences.
            Store.Device device = StubServer.store().devices.get(user("alice").id).values().iterator().next();
            assertEquals("GCM", device.platform);
            assertEquals(device.token, prefs.getString("registration_id", null));
        }
        // With a token stored, a second start asks for no registration.
        assertNull(registrationStartedByMain());
    }
}
