/*
 * Drives the reader screen through Robolectric against StubServer: opening stories by id or shared
 * link, restoring the last reading position, and applying the comfort settings. The static helpers
 * are the shared toolkit. openReader builds and sets up a ReaderActivity and returns only once its
 * loading layout is gone. page selects a ViewPager page and runs the main looper so that page has
 * a view. serverPosition reads the server's saved position under the store's lock. Each test signs
 * up a fresh user first and ends by taking its controllers through pause, stop and destroy.
 */
package lorsanix.com.readupandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;

import lorsanix.com.readupandroid.model.User;
import lorsanix.com.readupandroid.ui.activity.LoginActivity;
import lorsanix.com.readupandroid.ui.activity.ReaderActivity;
import lorsanix.com.readupandroid.ui.activity.ReadingListActivity;
import lorsanix.com.readupandroid.ui.activity.UserActivity;
import lorsanix.com.readupandroid.ui.adapter.ReaderPagerAdapter;
import lorsanix.com.readupandroid.ui.view.ProgressImageView;
import lorsanix.com.readupandroid.util.DbUtils;
import stubserver.Store;
import stubserver.StubServer;

/** Reading a story, resuming, reading comfort, sharing and shared links. */
@Config(qualifiers = "w160dp-h400dp")
public class ReaderJobsTest extends AppTestCase {

    static ActivityController<ReaderActivity> openReader(Intent intent) {
        ActivityController<ReaderActivity> c = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        // Callers rely on this wait: once the loading layout is GONE the tabs, title and pages are
        // filled, so reading them straight after openReader is meaningful.
        waitUntil("the reader", () -> c.get().findViewById(R.id.loading_layout).getVisibility() == View.GONE);
        return c;
    }

    static ActivityController<ReaderActivity> openReader(String storyId) {
        return openReader(new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class)
                .putExtra(ReaderActivity.STORY_ID_KEY, storyId));
    }

    /** Turns the reader to a page and gives that page's view. */
    static View page(ReaderActivity a, int index) {
        ViewPager pager = a.findViewById(R.id.viewpager);
        pager.setCurrentItem(index);
        // Selecting a page only queues work on the main thread; running it here lets the page's
        // fragment build its view before getView is read, which could otherwise still be null.
        shadowOf(Looper.getMainLooper()).idle();
        return ((ReaderPagerAdapter) pager.getAdapter()).getItem(index).getView();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(android.app.Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static int currentPage(ReaderActivity a) {
        return ((ViewPager) a.findViewById(R.id.viewpager)).getCurrentItem();
    }

    static Store.ReadPosition serverPosition(User u, int storyId) {
        // The store is read under its own lock, the same one the tests take when they change it,
        // so a save landing at the same moment is not seen half done.
        synchronized (StubServer.store()) {
            // getOrDefault with an empty map turns "user has no positions yet" into a null result
            // rather than a NullPointerException. That lets waitUntil poll for null until the
            // first save arrives.
            return StubServer.store().readPositions.getOrDefault(Integer.parseInt(u.getId()), new java.util.HashMap<>()).get(storyId);
        }
    }

    @Test
    public void openStoryShowsInfoChaptersTitleAndAuthor() {
        signUp("reader22");
        ActivityController<ReaderActivity> c = openReader("1");
        ReaderActivity a = c.get();
        assertEquals("The Case of the Silent Clock", text(a, R.id.reader_title));
        assertEquals("by Arthur Conan Doyle", text(a, R.id.story_item_author));
        assertEquals(View.GONE, a.findViewById(R.id.story_item_progress).getVisibility());
        // Tab 0 is the info page and tab n is chapter n, which is why page(a, 2) below must start
        // with "Chapter 2.".
        assertEquals("Info\nChapter 1\nChapter 2\n", texts(a.findViewById(R.id.tabs)));
        assertEquals(0, currentPage(a));
        assertTrue(texts(page(a, 0)).contains("Status: Complete"));
        assertTrue(text(page(a, 2), R.id.chapter_content).startsWith("Chapter 2."));

        // A media entry of the story that has no URL yet does not keep the story from opening.
        synchronized (StubServer.store()) {
            JsonObject media = new JsonObject();
            media.addProperty("id", 1);
            media.addProperty("name", "Cover");
            // Only an id and a name are set on the media, and no URL, which is the case the
            // comment above covers.
            StubServer.store().stories.get(2).medias.add(media);
        }
        ActivityController<ReaderActivity> c2 = openReader("2");
        assertEquals("A Study in Fog", text(c2.get(), R.id.reader_title));
        assertEquals("Info\nChapter 1\nChapter 2\nChapter 3\n", texts(c2.get().findViewById(R.id.tabs)));
        assertTrue(text(page(c2.get(), 3), R.id.chapter_content).startsWith("Chapter 3."));

        // An empty story id: an error, and the reader closes.
        ReaderActivity bad = Robolectric.buildActivity(ReaderActivity.class, new Intent(a, ReaderActivity.class)
                .putExtra(ReaderActivity.STORY_ID_KEY, "")).setup().get();
        // With an empty id the activity finishes during setup itself, so no openReader wait is
        // used here.
        assertTrue(bad.isFinishing());
        assertEquals("Something went wrong with the server. Please try again.", getTextOfLatestToast());
        c.pause().stop().destroy();
        c2.pause().stop().destroy();
    }

    @Test
    public void resumeAtLastReadingPosition() {
        User u = signUp("reader23");
        // Story 2, the top of chapter 3.
        ActivityController<ReaderActivity> c = openReader("2");
        page(c.get(), 3);
        // Leaving the reader is what sends the position, so the server is polled only after
        // destroy.
        c.pause().stop().destroy();
        waitUntil("position on the server", () -> serverPosition(u, 2) != null);
        // The server keeps a word index, while the local record keeps the chapter id; both
        // describe the top of chapter 3.
        assertEquals(164, serverPosition(u, 2).position);
        assertEquals("5", DbUtils.ReadPositionAdapter.get("2").getChapterId());

        ActivityController<ReaderActivity> again = openReader("2");
        // Reopening goes straight to the saved chapter's page rather than the info page.
        assertEquals(3, currentPage(again.get()));
        ProgressImageView progress = again.get().findViewById(R.id.story_item_progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(66, progress.getProgress());
        again.pause().stop().destroy();

        // Story 1, part way down chapter 2.
        ActivityController<ReaderActivity> c1 = openReader("1");
        View scroll = page(c1.get(), 2).findViewById(R.id.chapter_scroll);
        scroll.scrollTo(0, 240);
        // What the next frame reports after a scroll.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        c1.pause().stop().destroy();
        waitUntil("position of story 1", () -> serverPosition(u, 1) != null);
        // Only a lower bound is asserted for this position.
        assertTrue(serverPosition(u, 1).position > 88);
        ActivityController<ReaderActivity> c1again = openReader("1");
        assertEquals(2, currentPage(c1again.get()));
        View restored = page(c1again.get(), 2).findViewById(R.id.chapter_scroll);
        // The scroll offset is restored by work queued on the main thread, so the looper is run
        // before getScrollY is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(restored.getScrollY() > 0);
        c1again.pause().stop().destroy();
    }

    @Test
    public void positionStaysTheSameAcrossPausesPagesAndChapters() {
        User u = signUp("reader23b");
        LibraryJobsTest.serverLibrary(u, 2);
        // The library screen is opened and closed once so that story 2 is already saved before the
        // reader sessions below.
        LibraryJobsTest.open(null, "A Study in Fog").pause().stop().destroy();
        // Story 2, saved, at the top of chapter 3, whose page is made again after a visit to the info page.
        ActivityController<ReaderActivity> c = openReader("2");
        page(c.get(), 3);
        page(c.get(), 0);
        page(c.get(), 3);
        c.pause();
        // The first pause stores word index 164 locally, even though page 3's view was rebuilt
        // after the visit to the info page.
        assertEquals(164, DbUtils.ReadPositionAdapter.get("2").getWordIndex());
        c.resume();
        c.pause();
        // A second pause after a resume must leave the stored index at 164 and not reset it.
        assertEquals(164, DbUtils.ReadPositionAdapter.get("2").getWordIndex());
        c.stop().destroy();

        // Opened at chapter 3 and left on chapter 2: the next open is on chapter 2.
        ActivityController<ReaderActivity> back = openReader("2");
        assertEquals(3, currentPage(back.get()));
        // Only the page is changed here, with no scroll, and that alone must be saved.
        page(back.get(), 2);
        back.pause().stop().destroy();
        ActivityController<ReaderActivity> again = openReader("2");
        assertEquals(2, currentPage(again.get()));
        again.pause().stop().destroy();
    }

    @Test
    public void readComfortably() {
        signUp("reader24");
        // Mode 0 is Context.MODE_PRIVATE. commit writes synchronously, so the reader created next
        // reads these values.
        RuntimeEnvironment.getApplication().getSharedPreferences("ReadUpPreferences", 0).edit()
                .putBoolean("SettingsScreenOn", true).putInt("ReaderFullscreenTimerTimeout", 1)
                .putBoolean("SettingsVolumeScroll", true).putString("ReaderFontSize", "Large")
                .putBoolean("SettingsDarkMode", true).commit();
        ActivityController<ReaderActivity> c = openReader("1");
        ReaderActivity a = c.get();
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // The info page keeps the bars; a chapter page hides them after the chosen 3 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(a.getSupportActionBar().isShowing());
        View chapter = page(a, 1);
        // At two seconds after turning to a chapter the bars still show; two seconds later they
        // are hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(a.getSupportActionBar().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(a.getSupportActionBar().isShowing());
        // The app bar is collapsed to a height of 0, not only hidden through the action bar.
        assertEquals(0, a.findViewById(R.id.appbar).getLayoutParams().height);
        // While the bars are hidden, Back brings them back and does not close the reader, as the
        // isFinishing check confirms.
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.getSupportActionBar().isShowing());
        assertFalse(a.isFinishing());

        // Pages turned again before the timeout: the bars hide and stay hidden.
        page(a, 2);
        // The second turn comes one second after the first. Four seconds after it, the bars are
        // hidden and the window carries the fullscreen system UI flag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        page(a, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(a.getSupportActionBar().isShowing());
        assertTrue((a.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        TextView text = chapter.findViewById(R.id.chapter_content);
        // The 0.01 delta allows for float rounding between the dimension resource and the TextView
        // size.
        assertEquals(a.getResources().getDimension(R.dimen.text_large), text.getTextSize(), 0.01);
        assertEquals(Color.WHITE, text.getCurrentTextColor());
        View scroll = chapter.findViewById(R.id.chapter_scroll);
        // A true result means the chapter view consumed the key. Each volume-down press scrolls 50
        // px (0 to 50 to 100), and volume-up scrolls back 50.
        assertTrue(chapter.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(50, scroll.getScrollY());
        chapter.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(100, scroll.getScrollY());
        chapter.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(50, scroll.getScrollY());

        // Settings off: no timer, the screen may sleep, volume keys keep their use.
        RuntimeEnvironment.getApplication().getSharedPreferences("ReadUpPreferences", 0).edit()
                .putBoolean("SettingsScreenOn", false).putInt("ReaderFullscreenTimerTimeout", 0)
                .putBoolean("SettingsVolumeScroll", false).commit();
        // The settings are read again on resume, so a pause and resume is enough to apply the new
        // values.
        c.pause().resume();
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        page(a, 2);
        // With the timeout at 0, even 15 seconds on a chapter page leave the bars shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(a.getSupportActionBar().isShowing());
        // false means the key was not consumed, so the system keeps its volume handling.
        assertFalse(chapter.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        c.pause().stop().destroy();
    }

    @Test
    public void shareStoryFromReader() {
        signUp("reader25");
        ActivityController<ReaderActivity> c = openReader("3");
        // The menu item is passed straight to onOptionsItemSelected; no options menu has to be
        // inflated for this.
        c.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        Intent chooser = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real SEND intent in EXTRA_INTENT, and the shared text ends with
        // the story's /s/<id> link.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Read this story on ReadUp: http://api.storyhub.example/s/3", send.getStringExtra(Intent.EXTRA_TEXT));
        c.pause().stop().destroy();
    }

    static Intent link(String path) {
        // Builds an ACTION_VIEW intent on the app's link host, as a link opened from outside the
        // app would arrive.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("http://api.storyhub.example" + path));
    }

    @Test
    public void openSharedLinks() {
        // Signed out, each link leads to the login screen (the profile also says no user is known).
        String[][] links = {{"/s/7", "Please sign in first."}, {"/r/1", "Please sign in first."}, {"/u/2", "No user is signed in."}};
        Class<?>[] types = {ReaderActivity.class, ReadingListActivity.class, UserActivity.class};
        for (int i = 0; i < 3; i++) {
            // The unchecked cast only lets one loop build three different activity classes.
            android.app.Activity a = Robolectric.buildActivity((Class<android.app.Activity>) types[i], link(links[i][0])).setup().get();
            assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
            assertTrue(a.isFinishing());
            assertEquals(links[i][1], getTextOfLatestToast());
        }

        signUp("reader26");
        // A slug after the story id does not stop /s/7 from opening story 7.
        ActivityController<ReaderActivity> s = openReader(link("/s/7/down-the-other-hole"));
        assertEquals("Down the Other Hole", text(s.get(), R.id.reader_title));

        int listId;
        synchronized (StubServer.store()) {
            Store.ReadingList l = new Store.ReadingList();
            // The chained assignment keeps the new id for the /r/ link built below.
            l.id = listId = StubServer.store().newId();
            l.ownerId = 1;
            l.name = "Foggy mysteries";
            StubServer.store().readingLists.put(l.id, l);
        }
        ActivityController<ReadingListActivity> r = Robolectric.buildActivity(ReadingListActivity.class, link("/r/" + listId)).setup();
        // The list name must be followed directly by its owner's name, as set through ownerId
        // above.
        waitUntil("the reading list", () -> texts(r.get().getWindow().getDecorView()).contains("Foggy mysteries\ninkwell"));

        ActivityController<UserActivity> u = Robolectric.buildActivity(UserActivity.class, link("/u/2")).setup();
        // The profile opened from /u/2 must show that user's username under the "Username" label.
        waitUntil("the user", () -> texts(u.get().getWindow().getDecorView()).contains("Username\nplumeverte"));
        s.pause().stop().destroy();
        r.pause().stop().destroy();
        u.pause().stop().destroy();
    }
}
