/*
 * Robolectric tests of profile screens, follows, blocks and profile sharing, run against the
 * StubServer store as the backend. The helpers read that store while synchronized on it, so a read
 * never overlaps other code that locks the same object, and they wait with waitUntil for loads
 * that finish asynchronously. Tests check both what the screens show and what the store records,
 * and several switch accounts on one device to check that one user's local rows don't leak into
 * another's.
 */
package lorsanix.com.readupandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ListView;

import com.activeandroid.query.Delete;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import lorsanix.com.readupandroid.model.User;
import lorsanix.com.readupandroid.model.db.CurrentUser;
import lorsanix.com.readupandroid.ui.activity.MainActivity;
import lorsanix.com.readupandroid.ui.activity.UserActivity;
import lorsanix.com.readupandroid.ui.adapter.UserPagerAdapter;
import lorsanix.com.readupandroid.util.AppData;
import stubserver.Store;
import stubserver.StubServer;

/** Profiles, follows, blocks and sharing a profile. */
public class ProfileJobsTest extends AppTestCase {

    /**
     * Maps a username to its numeric store id under the store's lock; the other helpers and the
     * tests build intents and checks from this id.
     */
    private static int id(String username) {
        synchronized (StubServer.store()) {
            return StubServer.store().userByName(username).id;
        }
    }

    /**
     * Launches UserActivity and blocks until user_content is visible, which marks the profile as
     * loaded. The controller is returned so a caller can pause or stop the screen before opening
     * another.
     */
    private ActivityController<UserActivity> open(Intent intent) {
        ActivityController<UserActivity> c = launch(UserActivity.class, intent);
        waitUntil("profile", () -> c.get().findViewById(R.id.user_content).getVisibility() == View.VISIBLE);
        return c;
    }

    private UserActivity openProfile(Intent intent) {
        return open(intent).get();
    }

    /**
     * The id goes in as a String extra, the same form a follower row's intent carries.
     */
    private UserActivity openProfile(int userId) {
        return openProfile(new Intent(RuntimeEnvironment.getApplication(), UserActivity.class)
                .putExtra(UserActivity.USER_ID_KEY, String.valueOf(userId)));
    }

    /**
     * Returns the view of pager tab i through the adapter. The tests use tab 0 for About, tab 2
     * for Following and tab 3 for Followers.
     */
    private static View page(UserActivity a, int i) {
        ViewPager pager = a.findViewById(R.id.viewpager);
        return ((UserPagerAdapter) pager.getAdapter()).getItem(i).getView();
    }

    /**
     * The toolbar menu is filled after launch, so this waits until it has at least one item.
     */
    private static Menu menu(Activity a, int toolbarId) {
        waitUntil("menu", () -> ((Toolbar) a.findViewById(toolbarId)).getMenu().size() > 0);
        return ((Toolbar) a.findViewById(toolbarId)).getMenu();
    }

    /**
     * True when the store's following set for fan holds star's id; blocks below reads the blocked
     * set the same way.
     */
    private static boolean follows(String fan, String star) {
        synchronized (StubServer.store()) {
            return StubServer.store().following(id(fan)).contains(id(star));
        }
    }

    private static boolean blocks(String user, String other) {
        synchronized (StubServer.store()) {
            return StubServer.store().blocked(id(user)).contains(id(other));
        }
    }

    /**
     * Scans only the rows the RecyclerView has attached, and throws with the list's text when none
     * contains the given text.
     */
    private static View child(View list, String text) {
        RecyclerView r = (RecyclerView) list;
        for (int i = 0; i < r.getChildCount(); i++) if (texts(r.getChildAt(i)).contains(text)) return r.getChildAt(i);
        throw new AssertionError("no row " + text + " in " + texts(r));
    }

    /** Another account signs up on this device; the previous one's local data stays. */
    private static void switchTo(String username) {
        // Only the CurrentUser table and AppData are reset, so rows saved locally for the previous
        // account remain.
        new Delete().from(CurrentUser.class).execute();
        AppData.clear();
        signUp(username);
    }

    private MainActivity openMain() {
        MainActivity main = launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).get();
        // Child 0 is the header, so more than one child means the drawer entries have been bound.
        waitUntil("drawer", () -> drawer(main).getChildCount() > 1);
        return main;
    }

    private static RecyclerView drawer(MainActivity main) {
        return (RecyclerView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
    }

    @Test
    public void ownProfileTabsOpenFromDrawerCounters() {
        // Seeds one following edge (alice to inkwell) and one follower edge (nightowl to alice),
        // giving the "1 following" and "1 follower" counts checked below.
        User me = signUp("alice");
        synchronized (StubServer.store()) {
            StubServer.store().following(Integer.parseInt(me.getId())).add(id("inkwell"));
            StubServer.store().following(id("nightowl")).add(Integer.parseInt(me.getId()));
        }
        MainActivity main = openMain();
        drawer(main).findViewById(R.id.drawer_followers_container).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // The followers counter asks for tab 3; the following counter below asks for tab 2.
        assertEquals(3, next.getIntExtra(UserActivity.USER_TAB_OPEN_KEY, -1));
        UserActivity a = openProfile(next);

        assertEquals(3, ((ViewPager) a.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals("Alice\nAbout\n0 reading lists\n1 following\n1 follower\n", texts(a.findViewById(R.id.user_header_content))
                + texts(a.findViewById(R.id.tabs)));
        // On one's own profile the whole container of the follow button is hidden.
        assertEquals(View.GONE, ((View) a.findViewById(R.id.user_follow_button).getParent()).getVisibility());
        assertTrue(texts(page(a, 0)).contains("alice@example.com"));
        // inkwell is followed, so its row offers Unfollow; nightowl isn't followed back, so its
        // row offers Follow.
        assertEquals("inkwell\n7 stories\nUnfollow\n", texts(page(a, 2)));
        assertEquals("nightowl\n6 stories\nFollow\n", texts(page(a, 3)));

        // A follower's row opens that profile.
        child(page(a, 3).findViewById(R.id.recycler), "nightowl").performClick();
        assertEquals(String.valueOf(id("nightowl")), shadowOf(a).getNextStartedActivity().getStringExtra(UserActivity.USER_ID_KEY));

        drawer(main).findViewById(R.id.drawer_following_container).performClick();
        assertEquals(2, shadowOf(main).getNextStartedActivity().getIntExtra(UserActivity.USER_TAB_OPEN_KEY, -1));

        // My picture opens About; a tap on another tab and straight back keeps About centred in
        // the tabs, with the indicator under it.
        drawer(main).findViewById(R.id.drawer_account_image).performClick();
        UserActivity about = openProfile(shadowOf(main).getNextStartedActivity());
        HorizontalScrollView tabs = about.findViewById(R.id.tabs);
        ViewGroup strip = (ViewGroup) tabs.getChildAt(0);
        // Moves away from About first, so the click back has to scroll and move the indicator
        // again.
        tab(strip, "0 reading lists").performClick();
        View aboutTab = tab(strip, "About");
        aboutTab.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((ViewPager) about.findViewById(R.id.viewpager)).getCurrentItem());
        // About is the first tab, so centring it clamps the scroll offset to zero.
        assertEquals(0, tabs.getScrollX());
        // The strip is drawn onto a recording canvas, and the second rectangle drawn is taken as
        // the indicator, which must span About's left to right edges.
        Canvas canvas = new Canvas();
        strip.draw(canvas);
        ShadowCanvas.RectPaintHistoryEvent indicator = ((ShadowCanvas) Shadow.extract(canvas)).getDrawnRect(1);
        assertEquals(aboutTab.getLeft(), indicator.left, 0);
        assertEquals(aboutTab.getRight(), indicator.right, 0);
    }

    private static View tab(ViewGroup strip, String title) {
        for (int i = 0; i < strip.getChildCount(); i++) if (texts(strip.getChildAt(i)).equals(title + "\n")) return strip.getChildAt(i);
        throw new AssertionError("no tab " + title + " in " + texts(strip));
    }

    @Test
    public void drawerHeaderWithoutSignedInUserOpensNoProfile() {
        // No signUp here, so no user is signed in: none of the four header targets may start an
        // activity, and the header keeps the default name.
        MainActivity main = openMain();
        View header = drawer(main).getChildAt(0);
        for (int id : new int[] {R.id.drawer_account_image, R.id.drawer_reading_list_container,
                R.id.drawer_followers_container, R.id.drawer_following_container}) {
            header.findViewById(id).performClick();
        }
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(texts(header).contains(main.getString(R.string.drawer_username_default)));
    }

    @Test
    public void followAndUnfollowFromProfileAndLists() {
        signUp("bob");
        ActivityController<UserActivity> b = open(new Intent(RuntimeEnvironment.getApplication(), UserActivity.class)
                .putExtra(UserActivity.USER_ID_KEY, String.valueOf(id("inkwell"))));
        b.get().findViewById(R.id.user_follow_button).performClick();
        waitUntil("bob follows", () -> b.get().findViewById(R.id.user_unfollow_button).getVisibility() == View.VISIBLE);
        assertTrue(follows("bob", "inkwell"));
        // bob's screen is stopped before switching, so it can't refresh while alice is active.
        b.pause().stop();

        // Another account on the same device (bob's following rows must not count for alice).
        switchTo("alice");
        ActivityController<UserActivity> c = open(new Intent(RuntimeEnvironment.getApplication(), UserActivity.class)
                .putExtra(UserActivity.USER_ID_KEY, String.valueOf(id("inkwell"))));
        UserActivity a = c.get();
        // bob's follow is already on the server, so inkwell has one follower, yet alice is still
        // offered Follow because the state is per current user.
        assertEquals("Inkwell\nFollow\n", texts(a.findViewById(R.id.user_header_content)));
        assertTrue(texts(a.findViewById(R.id.tabs)).contains("1 follower"));
        a.findViewById(R.id.user_follow_button).performClick();
        waitUntil("followed", () -> a.findViewById(R.id.user_unfollow_button).getVisibility() == View.VISIBLE);
        assertTrue(follows("alice", "inkwell"));
        // The follower count on the tabs rises from 1 to 2 after alice's follow.
        assertTrue(texts(a.findViewById(R.id.tabs)).contains("2 followers"));

        // From the rows of my Following tab, opened over it.
        c.pause().stop();
        UserActivity mine = openProfile(Integer.parseInt(AppData.getCurrentId()));
        View row = child(page(mine, 2).findViewById(R.id.recycler), "inkwell");
        row.findViewById(R.id.unfollow_button).performClick();
        // Waits on the same row view, which swaps its own buttons in place.
        waitUntil("unfollowed", () -> row.findViewById(R.id.follow_button).getVisibility() == View.VISIBLE);
        assertFalse(follows("alice", "inkwell"));
        assertTrue(texts(mine.findViewById(R.id.tabs)), texts(mine.findViewById(R.id.tabs)).contains("0 following"));
        // alice's local following list is empty, so bob's saved rows are not counted for her.
        assertEquals(0, AppData.getCurrentUser().getFollowingUsers().size());
    }

    @Test
    public void followFromSearchResults() {
        // bob is signed up first only so that he exists on the server for alice to find.
        signUp("bob");
        switchTo("alice");
        MainActivity main = openMain();
        child(drawer(main), "Search").performClick();
        // The search screen installs its toolbar item asynchronously, so the item is awaited
        // before use.
        waitUntil("search", () -> menu(main, R.id.main_toolbar).findItem(R.id.action_search) != null);
        EditText edit = menu(main, R.id.main_toolbar).findItem(R.id.action_search).getActionView().findViewById(R.id.item_search_edit);
        edit.setText("bob");
        // Sends the keyboard's search action, which starts the query.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil("results", () -> main.findViewById(R.id.results_list) != null
                && texts(main.findViewById(R.id.results_list)).contains("bob"));
        View row = child(main.findViewById(R.id.results_list), "bob");
        row.findViewById(R.id.follow_button).performClick();
        // The row is looked up again because the list may rebind after the follow.
        waitUntil("followed", () -> child(main.findViewById(R.id.results_list), "bob")
                .findViewById(R.id.unfollow_button).getVisibility() == View.VISIBLE);
        assertTrue(follows("alice", "bob"));
        assertEquals(1, AppData.getCurrentUser().getFollowingUsers().size());
    }

    @Test
    public void blockAndUnblockFromProfileAndConversation() {
        signUp("alice");
        UserActivity a = openProfile(id("inkwell"));
        // Another user's profile offers Block; after blocking, the menu swaps it for Unblock.
        assertNotNull(menu(a, R.id.toolbar).findItem(R.id.action_block));
        shadowOf(a).clickMenuItem(R.id.action_block);
        waitUntil("blocked", () -> "inkwell is blocked.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(blocks("alice", "inkwell"));
        waitUntil("menu swap", () -> menu(a, R.id.toolbar).findItem(R.id.action_unblock) != null);

        // The conversation opened from the profile shows the blocked state and unblocks.
        shadowOf(a).clickMenuItem(R.id.action_message);
        // The message action's intent is launched as MainActivity, where the conversation shows
        // the blocked state.
        MainActivity main = launch(MainActivity.class, shadowOf(a).getNextStartedActivity()).get();
        waitUntil("conversation menu", () -> menu(main, R.id.main_toolbar).findItem(R.id.action_unblock) != null);
        shadowOf(main).clickMenuItem(R.id.action_unblock);
        waitUntil("unblocked", () -> "inkwell is unblocked.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(blocks("alice", "inkwell"));
        waitUntil("menu swap", () -> menu(main, R.id.main_toolbar).findItem(R.id.action_block) != null);
    }

    @Test
    public void blockFromInboxAndManageBlockedList() {
        User me = signUp("alice");
        // Seeds one message from nightowl to alice so the inbox lists a conversation; newId
        // supplies a key for the messages map.
        synchronized (StubServer.store()) {
            Store.Message m = new Store.Message();
            m.id = StubServer.store().newId();
            m.fromUser = id("nightowl");
            m.toUser = Integer.parseInt(me.getId());
            m.text = "Hello Alice";
            m.createdAt = Store.now();
            StubServer.store().messages.put(m.id, m);
        }
        MainActivity main = openMain();
        child(drawer(main), "Inbox").performClick();
        waitUntil("inbox", () -> main.findViewById(R.id.inbox_messages) != null
                && texts(main.findViewById(R.id.inbox_messages)).contains("nightowl"));

        // Nobody blocked yet: the list says so.
        shadowOf(main).clickMenuItem(R.id.action_block_list);
        // The message is checked at once without waiting, since the empty case is answered
        // straight away.
        assertEquals("You have not blocked anyone.", ShadowToast.getTextOfLatestToast());

        // A long press opens an options dialog whose item at index 1 is the block action.
        child(main.findViewById(R.id.inbox_messages), "Hello Alice").performLongClick();
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
        assertEquals("Block this user", options.getAdapter().getItem(1));
        shadowOf(options).performItemClick(1);
        waitUntil("blocked", () -> "nightowl is blocked.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(blocks("alice", "nightowl"));

        shadowOf(main).clickMenuItem(R.id.action_block_list);
        Dialog list = ShadowDialog.getLatestDialog();
        ListView users = list.findViewById(R.id.dialog_list);
        // Lays out the ListView's rows so that texts and getChildAt can see them.
        shadowOf(users).populateItems();
        assertEquals("nightowl\nUnblock\n", texts(users));
        users.getChildAt(0).findViewById(R.id.user_unblock).performClick();
        waitUntil("unblocked", () -> "nightowl is unblocked.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(blocks("alice", "nightowl"));
        // Unblocking the last entry also closes the dialog.
        assertFalse(list.isShowing());
    }

    @Test
    public void shareProfileAndPictureOnlyForOwnProfile() throws Exception {
        User me = signUp("alice");
        UserActivity a = openProfile(id("inkwell"));
        shadowOf(a).clickMenuItem(R.id.action_share);
        // The started intent carries the actual ACTION_SEND intent in EXTRA_INTENT, and its text
        // ends with the profile's /u/ path.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/u/" + id("inkwell")));

        // A picture chosen on someone else's profile is only shown there, never uploaded as mine.
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        // An 8×8 PNG is encoded in memory and served through the content resolver for this URI, so
        // the picked result can be read as an image.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        Uri uri = Uri.parse("content://media/picture.png");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        a.findViewById(R.id.user_account_image).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Delivers the pick result as if the user had chosen the image.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        waitUntil("preview", () -> a.getProfileImageView().getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        // For 1.5 s the main looper keeps being driven, so any delayed dialog or upload would have
        // run before the checks that none happened.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) waitUntil("idle", () -> true);
        assertNull(ShadowDialog.getLatestDialog());
        synchronized (StubServer.store()) {
            assertNull(StubServer.store().users.get(Integer.parseInt(me.getId())).picture);
        }

        // On the user's own profile, the share link ends with the user's own id.
        UserActivity mine = openProfile(Integer.parseInt(me.getId()));
        shadowOf(mine).clickMenuItem(R.id.action_share);
        send = shadowOf(mine).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/u/" + me.getId()));
    }
}
