package lorsanix.com.readupandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

import lorsanix.com.readupandroid.model.User;
import lorsanix.com.readupandroid.service.StoriesSyncService;
import lorsanix.com.readupandroid.ui.activity.MainActivity;
import lorsanix.com.readupandroid.ui.activity.ReaderActivity;
import lorsanix.com.readupandroid.util.DbUtils;
import stubserver.StubServer;
import stubserver.Store;

/** Jobs 27 to 34: the library, saving and removing, sort, search and filter, sync, notifications and tags. */
@Config(qualifiers = "w360dp-h1600dp")
public class LibraryJobsTest extends AppTestCase {

    static void serverLibrary(User u, int... storyIds) {
        synchronized (StubServer.store()) {
            Map<Integer, Long> lib = StubServer.store().library.computeIfAbsent(Integer.parseInt(u.getId()), k -> new LinkedHashMap<>());
            for (int id : storyIds) lib.put(id, Store.now());
        }
    }

    static boolean inServerLibrary(User u, int storyId) {
        synchronized (StubServer.store()) {
            Map<Integer, Long> lib = StubServer.store().library.get(Integer.parseInt(u.getId()));
            return lib != null && lib.containsKey(storyId);
        }
    }

    static ActivityController<MainActivity> openLibrary(String shown) {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil("library showing " + shown, () -> c.get().findViewById(R.id.my_library_stories) != null
                && texts(c.get().findViewById(R.id.my_library_stories)).contains(shown));
        return c;
    }

    static String library(MainActivity a) {
        return texts(a.findViewById(R.id.my_library_stories));
    }

    static View tile(MainActivity a, String title) {
        ViewGroup list = a.findViewById(R.id.my_library_stories);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.story_item_title);
            if (t != null && title.contentEquals(t.getText())) return list.getChildAt(i).findViewById(R.id.story_item_layout);
        }
        throw new AssertionError("No tile " + title + " in\n" + library(a));
    }

    /** Runs the StoriesSyncService that the app last started, as the system would. */
    static void runStartedSync() {
        Intent started;
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertNotNull("no sync started", started);
        } while (!StoriesSyncService.class.getName().equals(started.getComponent().getClassName()));
        Robolectric.buildService(StoriesSyncService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void job27_viewLibrary() {
        User u = signUp("lib27");
        serverLibrary(u, 1, 2, 5);
        MainActivity a = openLibrary("Mr Darcy").get();
        System.out.println("LIB27:\n" + library(a));
    }

    @Test
    public void job28_29_saveAndRemove() {
        User u = signUp("lib28");
        ActivityController<ReaderActivity> rc = ReaderJobsTest.openReader("4");
        ReaderActivity r = rc.get();
        assertEquals(View.VISIBLE, r.findViewById(R.id.reader_action_button).getVisibility());
        r.findViewById(R.id.reader_action_button).performClick();
        waitUntil("saved", () -> inServerLibrary(u, 4));
        waitUntil("toast", () -> "Story saved to your library.".equals(ShadowToast.getTextOfLatestToast()));
        runStartedSync();
        waitUntil("story 4 stored", () -> DbUtils.StoriesAdapter.get("4") != null);
        rc.pause().stop().destroy();

        ActivityController<ReaderActivity> rc2 = ReaderJobsTest.openReader("4");
        rc2.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_remove));
        waitUntil("removed", () -> !inServerLibrary(u, 4) && rc2.get().isFinishing());
        System.out.println("RESULT " + shadowOf(rc2.get()).getResultCode() + " toast " + ShadowToast.getTextOfLatestToast() + " db " + DbUtils.StoriesAdapter.get("4"));
    }

    @Test
    public void job29_30_33_libraryMultiSearchSortFilterTag() {
        User u = signUp("lib30");
        serverLibrary(u, 1, 2, 5, 6, 10);
        ActivityController<MainActivity> c = openLibrary("Horatio");
        MainActivity a = c.get();
        System.out.println("LIB30:\n" + library(a));
        EditText search = a.findViewById(R.id.library_filter_edit);
        search.setText("the");
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("SEARCH:\n" + library(a));
        search.setText("");
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.library_sort_layout).performClick();
        ListView sorts = a.findViewById(R.id.library_sort_options);
        shadowOf(sorts).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("SORTED:\n" + library(a));
        a.findViewById(R.id.library_filter_btn).performClick();
        RecyclerView filters = a.findViewById(R.id.library_filter_list);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("FILTERS:\n" + texts(filters));

        tile(a, "A Study in Fog").performLongClick();
        tile(a, "Horatio's Account").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(a).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        System.out.println("SHARE " + ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(a).clickMenuItem(R.id.action_tag);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment tagFragment = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("TAG17");
        Dialog d = tagFragment.getDialog();
        ((EditText) d.findViewById(R.id.fragment_add_tag_input)).setText("rainy");
        d.findViewById(R.id.fragment_add_tag_btn_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("TAG toast " + ShadowToast.getTextOfLatestToast() + " tags " + DbUtils.TagsAdapter.getAll("2"));
        System.out.println("FILTERS2:\n" + texts(filters));


        System.out.println("LIBAFTERTAG:\n" + library(a));
        shadowOf(a).clickMenuItem(R.id.action_remove);
        waitUntil("removed", () -> !inServerLibrary(u, 2) && !inServerLibrary(u, 10));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("REMOVED toast " + ShadowToast.getTextOfLatestToast() + "\n" + library(a));
        c.pause().stop().destroy();
    }

    @Test
    public void job31_32_syncAndNotify() {
        User u = signUp("lib31");
        serverLibrary(u, 1, 2);
        ActivityController<MainActivity> c = openLibrary("A Study in Fog");
        MainActivity a = c.get();
        serverLibrary(u, 3);
        synchronized (StubServer.store()) {
            StubServer.store().stories.get(2).updatedAt = Store.now();
        }
        shadowOf(a).clickMenuItem(R.id.action_refresh);
        runStartedSync();
        waitUntil("story 3 in library", () -> library(a).contains("Baker Street Winter"));
        System.out.println("SYNC:\n" + library(a));
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        System.out.println("NOTIFS " + shadowOf(nm).getAllNotifications().size());
        System.out.println("ALARM " + shadowOf((android.app.AlarmManager) a.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        c.pause().stop().destroy();
    }
}
