/*
 * Robolectric tests for the main screen's story library, run on a tall screen so that more tiles
 * are laid out at once. Each test puts story ids into a user's library in the stub server's store,
 * opens MainActivity or ReaderActivity, and acts on tiles found by their titles. Saving, removing
 * and refreshing make the app queue a StoriesSyncService start; runStartedSync and the alarm
 * intent run it, and the local database is then checked through DbUtils. The other helpers read
 * the screen as text after idling the main looper, and reach dialogs through their fragment tags.
 */
package lorsanix.com.readupandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lorsanix.com.readupandroid.model.Tag;
import lorsanix.com.readupandroid.model.User;
import lorsanix.com.readupandroid.service.StoriesSyncService;
import lorsanix.com.readupandroid.ui.activity.MainActivity;
import lorsanix.com.readupandroid.ui.activity.ReaderActivity;
import lorsanix.com.readupandroid.ui.menu.StoryPopupMenu;
import lorsanix.com.readupandroid.ui.view.ProgressImageView;
import lorsanix.com.readupandroid.ui.view.RightSlideLayout;
import lorsanix.com.readupandroid.util.DbUtils;
import stubserver.Store;
import stubserver.StubServer;

/** The library, saving and removing, sort, search and filter, sync, notifications and tags. */
@Config(qualifiers = "w360dp-h1600dp")
public class LibraryJobsTest extends AppTestCase {

    /**
     * The user's id arrives as a string and is parsed to the store's integer key. Ids are kept in
     * insertion order, each stamped with the current store time. Adding an id already present only
     * renews its time.
     */
    static void serverLibrary(User u, int... storyIds) {
        synchronized (StubServer.store()) {
            Map<Integer, Long> lib = StubServer.store().library.computeIfAbsent(Integer.parseInt(u.getId()), k -> new LinkedHashMap<>());
            for (int id : storyIds) lib.put(id, Store.now());
        }
    }

    /**
     * False both when the user has no library at all and when the story is not in it.
     */
    static boolean inServerLibrary(User u, int storyId) {
        synchronized (StubServer.store()) {
            Map<Integer, Long> lib = StubServer.store().library.get(Integer.parseInt(u.getId()));
            return lib != null && lib.containsKey(storyId);
        }
    }

    /**
     * A null intent starts the activity as a launcher tap would. The wait ends once the given text
     * shows anywhere in the main container.
     */
    static ActivityController<MainActivity> open(Intent intent, String shown) {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        waitUntil("screen showing " + shown, () -> screen(c.get()).contains(shown));
        return c;
    }

    /**
     * Runs all queued main-looper work without moving its clock, then returns the container's
     * text. Returns "" before the container exists.
     */
    static String screen(MainActivity a) {
        shadowOf(Looper.getMainLooper()).idle();
        View list = a.findViewById(R.id.main_container);
        return list == null ? "" : texts(list);
    }

    /** The tile showing a title, in the main screen's story grid. */
    static View tile(View root, String title) {
        // findViewsWithText matches case-insensitive substrings. Only title views whose text
        // equals the title exactly are kept, and the search climbs from there to the ancestor that
        // is a direct child of a RecyclerView, which is the tile itself. Returns null when no
        // laid-out tile has that title.
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v.getId() != R.id.story_item_title || !title.contentEquals(((TextView) v).getText())) continue;
            while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
            return v;
        }
        return null;
    }

    static void longClick(MainActivity a, String... titles) {
        // Long-presses each title's tile in the given order. The tests use this to build a
        // multi-selection before choosing an action menu item.
        for (String t : titles) tile(a.findViewById(R.id.main_container), t).findViewById(R.id.story_item_layout).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a tile's popup menu (its author button) and picks an item. */
    static void popup(MainActivity a, String title, int item) {
        // The tile's author button opens a PopupMenu. The latest one is cast to StoryPopupMenu and
        // its handler is called directly with the chosen item.
        tile(a.findViewById(R.id.main_container), title).findViewById(R.id.button_text_button).performClick();
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        ((StoryPopupMenu) p).onMenuItemClick(p.getMenu().findItem(item));
    }

    /** Runs the StoriesSyncService that the app last started, as the system would. */
    static void runStartedSync() {
        // Takes started services off the queue until it finds a StoriesSyncService, dropping any
        // others. It fails if the queue runs out first. The sync is then built from that exact
        // intent and started.
        Intent started;
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertNotNull("no sync started", started);
        } while (!StoriesSyncService.class.getName().equals(started.getComponent().getClassName()));
        Robolectric.buildService(StoriesSyncService.class, started).create().startCommand(0, 1);
    }

    static Dialog dialog(FragmentActivity a, String tag) {
        // Idles first so that the dialog fragment's transaction has committed before the tag
        // lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    static String addTag(FragmentActivity a, String value) {
        // The add-tag dialog is registered under this tag. The value is typed, confirmed, and the
        // latest toast text is returned.
        Dialog d = dialog(a, "TAG17");
        ((TextView) d.findViewById(R.id.fragment_add_tag_input)).setText(value);
        d.findViewById(R.id.fragment_add_tag_btn_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return getTextOfLatestToast();
    }

    static String tags(String storyId) {
        StringBuilder sb = new StringBuilder();
        List<Tag> tags = DbUtils.TagsAdapter.getAll(storyId);
        // Values are joined by single spaces. A tag with a null value prints as "null" through
        // StringBuilder, and a story with no tags gives "".
        if (tags != null) for (Tag t : tags) sb.append(t.getValue()).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void viewLibraryUpdatesAndProgress() {
        User u = signUp("lib27");
        serverLibrary(u, 1, 2, 5);
        synchronized (StubServer.store()) {
            Store.ReadPosition rp = new Store.ReadPosition();
            rp.position = 123;
            rp.readAt = Store.now();
            // Story 2 gets a stored read position, which its tile must show as progress.
            StubServer.store().readPositions.computeIfAbsent(Integer.parseInt(u.getId()), k -> new LinkedHashMap<>()).put(2, rp);
        }
        ActivityController<MainActivity> c = open(null, "Mr Darcy");
        String screen = screen(c.get());
        // The screen opens with an updated-stories section holding story 1, then the library
        // section with its count.
        assertTrue(screen, screen.startsWith("Updated stories\n1\nThe Case of the Silent Clock\nby Arthur Conan Doyle\nMy library\n2\n"));
        assertTrue(screen.contains("A Study in Fog") && screen.contains("Mr Darcy's Umbrella"));
        ProgressImageView progress = tile(c.get().findViewById(R.id.main_container), "A Study in Fog").findViewById(R.id.story_item_progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The stored position 123 shows as 50 on the tile.
        assertEquals(50, progress.getProgress());
        // All three library stories were downloaded into the local database.
        assertEquals(3, DbUtils.StoriesAdapter.getDbAll().size());
        c.pause().stop().destroy();
    }

    @Test
    public void saveStoryFromReaderPopupAndMultiSelect() {
        User u = signUp("lib28");
        ActivityController<ReaderActivity> r = ReaderJobsTest.openReader("4");
        View fab = r.get().findViewById(R.id.reader_action_button);
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        // The reader's save button hides once the server holds story 4.
        waitUntil("story 4 saved", () -> inServerLibrary(u, 4) && fab.getVisibility() == View.GONE);
        assertEquals("Story saved to your library.", getTextOfLatestToast());
        // Saving queued a sync. Running it downloads the saved story.
        runStartedSync();
        waitUntil("story 4 downloaded", () -> DbUtils.StoriesAdapter.get("4") != null);
        r.pause().stop().destroy();

        // From the online list of Homer's stories: the popup menu, then a multi-selection.
        ActivityController<MainActivity> c = open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("SearchFieldKey", "fanFictionAuthor[]").putExtra("SearchQueryKey", "Homer"), "Penelope's Loom");
        MainActivity a = c.get();
        popup(a, "Athena's Wager", R.id.action_save);
        waitUntil("story 17 saved", () -> inServerLibrary(u, 17));
        assertEquals("Story saved to your library.", getTextOfLatestToast());
        longClick(a, "Penelope's Loom", "The Long Way Home to Ithaca");
        shadowOf(a).clickMenuItem(R.id.action_save);
        waitUntil("stories 16 and 18 saved", () -> inServerLibrary(u, 16) && inServerLibrary(u, 18));
        waitUntil("toast", () -> "Stories saved to your library.".equals(getTextOfLatestToast()));
        runStartedSync();
        // Four stories in total: 4 from the reader and 17, 16 and 18 from this list.
        waitUntil("all downloaded", () -> DbUtils.StoriesAdapter.getDbAll().size() == 4);
        c.pause().stop().destroy();
    }

    @Test
    public void removeFromReaderPopupAndMultiSelect_shareSeveral() {
        User u = signUp("lib29");
        serverLibrary(u, 1, 2, 5, 6, 10);
        ActivityController<MainActivity> c = open(null, "Horatio's Account");
        MainActivity a = c.get();
        View container = a.findViewById(R.id.main_container);

        // From the reader, opened from its tile: the library drops the tile when the reader returns.
        tile(container, "A Study in Fog").findViewById(R.id.story_item_layout).performClick();
        // The tile starts the reader for a result. That same intent opens the reader under test.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        ActivityController<ReaderActivity> r = ReaderJobsTest.openReader(started.intent);
        r.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_remove));
        waitUntil("story 2 removed", () -> r.get().isFinishing());
        assertFalse(inServerLibrary(u, 2));
        assertNull(DbUtils.StoriesAdapter.get("2"));
        assertEquals("Story removed from your library.", getTextOfLatestToast());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(r.get()).getResultCode());
        // The reader's result is handed back to MainActivity by hand, as the two controllers are
        // not linked. This is what lets the library drop the tile.
        shadowOf(a).receiveResult(started.intent, shadowOf(r.get()).getResultCode(), shadowOf(r.get()).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(tile(container, "A Study in Fog"));
        r.pause().stop().destroy();

        popup(a, "Mr Darcy's Umbrella", R.id.action_remove);
        waitUntil("story 5 removed", () -> !inServerLibrary(u, 5) && tile(container, "Mr Darcy's Umbrella") == null);

        longClick(a, "The Netherfield Ball Revisited", "Horatio's Account");
        shadowOf(a).clickMenuItem(R.id.action_share);
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text lists one link per selected story, in selection order.
        assertEquals("Read these stories on ReadUp:\nhttp://127.0.0.1:8080/s/6\nhttp://127.0.0.1:8080/s/10",
                send.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(a).clickMenuItem(R.id.action_remove);
        waitUntil("stories 6 and 10 removed", () -> !inServerLibrary(u, 6) && !inServerLibrary(u, 10)
                && "Stories removed from your library.".equals(getTextOfLatestToast()));
        // Only story 1 remains, and it shows under the updated stories with no library section.
        assertEquals("Updated stories|1|The Case of the Silent Clock|", titles(a));
        assertTrue(inServerLibrary(u, 1));
        c.pause().stop().destroy();
    }

    @Test
    public void removeTheOnlyStoryFromItsMenu() {
        User u = signUp("lib29b");
        serverLibrary(u, 5);
        ActivityController<MainActivity> c = open(null, "Mr Darcy");
        popup(c.get(), "Mr Darcy's Umbrella", R.id.action_remove);
        waitUntil("story 5 removed", () -> !inServerLibrary(u, 5) && !screen(c.get()).contains("Mr Darcy"));
        // The removal also queued a sync. After it runs and the screen resumes, the story stays
        // gone.
        runStartedSync();
        c.pause().resume();
        assertFalse(screen(c.get()).contains("Mr Darcy"));
        assertNull(DbUtils.StoriesAdapter.get("5"));
        c.pause().stop().destroy();
    }

    static String titles(MainActivity a) {
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder sb = new StringBuilder();
        // Keeps every non-empty line except the "by " author lines, each followed by '|', for
        // example "My library|4|A Study in Fog|".
        for (String line : texts(a.findViewById(R.id.my_library_stories)).split("\n")) {
            if (!line.isEmpty() && !line.startsWith("by ")) sb.append(line).append('|');
        }
        return sb.toString();
    }

    @Test
    public void sortSearchAndFilterLocally() {
        User u = signUp("lib30");
        serverLibrary(u, 2, 5, 6, 10);
        ActivityController<MainActivity> c = open(null, "Horatio's Account");
        MainActivity a = c.get();

        TextView search = a.findViewById(R.id.library_filter_edit);
        search.setText("the");
        // The search matches "the" in one title only.
        assertEquals("Search results|1|The Netherfield Ball Revisited|", titles(a));
        // Each back press undoes one step: first the open filter panel, then the search.
        a.findViewById(R.id.library_filter_btn).performClick();
        pressBack(a);
        assertFalse(((RightSlideLayout) a.findViewById(R.id.library_filter_layout)).isOpened());
        assertEquals("Search results|1|The Netherfield Ball Revisited|", titles(a));
        pressBack(a);
        assertTrue(titles(a).startsWith("My library|4|"));
        assertFalse(a.isFinishing());
        // Matching ignores case, so "JANE" still finds two stories.
        search.setText("JANE");
        assertTrue(titles(a).startsWith("Search results|2|"));
        assertTrue(titles(a).contains("Mr Darcy's Umbrella") && titles(a).contains("The Netherfield Ball Revisited"));
        search.setText("zzz");
        assertEquals("", titles(a));
        search.setText("");

        // Sorts: title (descending first, then ascending), then words.
        a.findViewById(R.id.library_sort_layout).performClick();
        // Option 0 sorts by title. Chosen the first time, it applies descending order.
        shadowOf((ListView) a.findViewById(R.id.library_sort_options)).performItemClick(0);
        assertEquals("Sort by: Title", ((TextView) a.findViewById(R.id.library_sort_label)).getText().toString());
        assertEquals("My library|4|The Netherfield Ball Revisited|Mr Darcy's Umbrella|Horatio's Account|A Study in Fog|", titles(a));
        a.findViewById(R.id.library_filter_sort_order).performClick();
        assertEquals("My library|4|A Study in Fog|Horatio's Account|Mr Darcy's Umbrella|The Netherfield Ball Revisited|", titles(a));
        a.findViewById(R.id.library_sort_layout).performClick();
        // Option 5 sorts by word count.
        shadowOf((ListView) a.findViewById(R.id.library_sort_options)).performItemClick(5);
        assertEquals("My library|4|Mr Darcy's Umbrella|Horatio's Account|A Study in Fog|The Netherfield Ball Revisited|", titles(a));

        // The filter panel: a language, then a rating that no French story has.
        a.findViewById(R.id.library_filter_btn).performClick();
        RecyclerView filters = a.findViewById(R.id.library_filter_list);
        shadowOf(Looper.getMainLooper()).idle();
        // The filter panel lists only its group headers until one is opened.
        assertEquals("Authors\nCategories\nSubcategories\nLanguages\nRatings\nGenres\nCharacters\nStatus\n", texts(filters));
        clickFilter(filters, "Languages");
        clickFilter(filters, "fr_FR");
        // French leaves three of the four stories.
        waitUntil("filtered", () -> titles(a).startsWith("Filtered stories|3|"));
        assertFalse(titles(a).contains("Mr Darcy's Umbrella"));
        // Clear works after the search above, and the language is chosen again.
        a.findViewById(R.id.library_filter_clear).performClick();
        assertTrue(titles(a), titles(a).startsWith("My library|4|"));
        clickFilter(filters, "Languages");
        clickFilter(filters, "fr_FR");
        waitUntil("filtered again", () -> titles(a).startsWith("Filtered stories|3|"));
        // Back on the screen the library reloads and the filter options are rebuilt; fr_FR stays checked.
        c.pause().resume();
        waitUntil("options rebuilt", () -> !texts(filters).contains("en_US"));
        clickFilter(filters, "Ratings");
        // K with French matches nothing. A toast says so, and the list falls back to the whole
        // library.
        clickFilter(filters, "K");
        waitUntil("empty filter", () -> "No story matches these filters.".equals(getTextOfLatestToast()));
        assertTrue(titles(a).startsWith("My library|4|"));
        a.findViewById(R.id.library_filter_clear).performClick();
        c.pause().stop().destroy();
    }

    /** A press of the back key: down, then up. */
    static void pressBack(MainActivity a) {
        // Both halves are sent because Android acts on the back key when it is released.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void clickFilter(RecyclerView filters, String label) {
        for (int i = 0; i < filters.getChildCount(); i++) {
            View row = filters.getChildAt(i);
            // A header row is clicked on its header layout and an option row on its checkbox. The
            // row's whole trimmed text must equal the label, and only laid-out rows are searched.
            View target = row.findViewById(R.id.list_header_layout) != null ? row.findViewById(R.id.list_header_layout) : row.findViewById(R.id.filter_item_check);
            if (texts(row).trim().equals(label) && target != null) {
                target.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No filter " + label + " in\n" + texts(filters));
    }

    @Test
    public void syncFromMenuAndAlarm_notifyUpdatedStory() {
        User u = signUp("lib31");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        waitUntil("empty library", () -> a.findViewById(R.id.library_empty_layout) != null
                && a.findViewById(R.id.library_empty_layout).getVisibility() == View.VISIBLE);

        serverLibrary(u, 1, 2);
        // The refresh item queues a sync, which runSyncStarted then runs against the new server
        // library.
        shadowOf(a).clickMenuItem(R.id.action_refresh);
        runStartedSync();
        waitUntil("synced library", () -> screen(a).contains("A Study in Fog"));
        assertEquals(View.GONE, a.findViewById(R.id.library_empty_layout).getVisibility());
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        // New stories come with a notification each (notifications are on by default).
        assertEquals(2, shadowOf(nm).getAllNotifications().size());
        nm.cancelAll();

        // The six-hourly alarm set at start-up: story 2 was updated on the server.
        synchronized (StubServer.store()) {
            StubServer.store().stories.get(2).updatedAt = Store.now();
        }
        AlarmManager am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
        // The repeating sync alarm fires every six hours, 21,600,000 ms.
        assertEquals(6 * 3600 * 1000L, shadowOf(am).peekNextScheduledAlarm().interval);
        // The alarm's PendingIntent is unwrapped and run as the alarm would run it.
        Intent alarm = shadowOf(shadowOf(am).peekNextScheduledAlarm().operation).getSavedIntent();
        Robolectric.buildService(StoriesSyncService.class, alarm).create().startCommand(0, 2);
        waitUntil("notification", () -> shadowOf(nm).getAllNotifications().size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Stories in your library were updated", shadowOf(n).getContentTitle().toString());
        assertEquals("A Study in Fog", shadowOf(n).getContentText().toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ReaderActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("2", open.getStringExtra(ReaderActivity.STORY_ID_KEY));
        // Story 2 now leads the updated-stories section.
        waitUntil("story 2 in updates", () -> screen(a).startsWith("Updated stories\n2\n"));

        // Turned off in the settings: an update brings no notification.
        nm.cancelAll();
        a.getSharedPreferences("ReadUpPreferences", 0).edit().putBoolean("SettingsNotifications", false).commit();
        // Five seconds past now, so the new time differs from the stored one and the wait can
        // detect it.
        long later = Store.now() + 5;
        synchronized (StubServer.store()) {
            StubServer.store().stories.get(1).updatedAt = later;
        }
        Robolectric.buildService(StoriesSyncService.class, alarm).create().startCommand(0, 3);
        // The update still reaches the local database, only without a notification.
        waitUntil("story 1 updated", () -> DbUtils.StoriesAdapter.get("1").getUpdatedAt() == later);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        c.pause().stop().destroy();
    }

    @Test
    public void tagStories_removeTag() {
        User u = signUp("lib33");
        serverLibrary(u, 2, 10);
        ActivityController<MainActivity> c = open(null, "Horatio's Account");
        MainActivity a = c.get();

        ActivityController<ReaderActivity> r = ReaderJobsTest.openReader("2");
        r.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_tag));
        // An empty tag is refused with a toast and nothing is stored.
        assertEquals("Please enter a tag.", addTag(r.get(), ""));
        assertEquals("Tag added.", addTag(r.get(), "rainy"));
        assertEquals("rainy", tags("2"));
        r.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_tag));
        AutoCompleteTextView input = dialog(r.get(), "TAG17").findViewById(R.id.fragment_add_tag_input);
        // The tag input suggests tags already in use.
        assertEquals("rainy", input.getAdapter().getItem(0));
        assertEquals("This story already has this tag.", addTag(r.get(), "rainy"));
        r.pause().stop().destroy();

        longClick(a, "A Study in Fog", "Horatio's Account");
        shadowOf(a).clickMenuItem(R.id.action_tag);
        // One tag from the multi-selection goes to both selected stories.
        assertEquals("Tag added.", addTag(a, "london"));
        assertEquals("rainy london", tags("2"));
        assertEquals("london", tags("10"));
        RecyclerView filters = a.findViewById(R.id.library_filter_list);
        a.findViewById(R.id.library_filter_btn).performClick();
        waitUntil("tags in the filters", () -> texts(filters).contains("Tags"));
        clickFilter(filters, "Tags");
        // The Tags group lists each tag value once.
        assertTrue(texts(filters).contains("Tags\nlondon\nrainy\n"));
        clickFilter(filters, "rainy");
        waitUntil("filtered by tag", () -> titles(a).equals("Filtered stories|1|A Study in Fog|"));

        // Story info shows the tags; one is removed after confirming, the other kept on cancel.
        ActivityController<ReaderActivity> r2 = ReaderJobsTest.openReader("2");
        View info = ReaderJobsTest.page(r2.get(), 0);
        ViewGroup chips = info.findViewById(R.id.info_story_tags);
        // Chips appear in the order the tags were added.
        assertEquals("rainy\nlondon\n", texts(chips));
        chips.getChildAt(0).findViewById(R.id.tag_clear).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(texts(confirm.getWindow().getDecorView()).contains("Remove this tag from the story?"));
        confirm.findViewById(R.id.actions_btn_positive).performClick();
        // The first chip's tag is removed only after the positive button. The cancel below keeps
        // the other tag.
        assertEquals("london\n", texts(chips));
        assertEquals("london", tags("2"));
        chips.getChildAt(0).findViewById(R.id.tag_clear).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.actions_btn_negative).performClick();
        assertEquals("london\n", texts(chips));
        assertEquals("london", tags("2"));
        r2.pause().stop().destroy();

        // A stored tag without a value does not stop the story getting another.
        DbUtils.TagsAdapter.save(new Tag(), "10");
        ActivityController<ReaderActivity> r3 = ReaderJobsTest.openReader("10");
        r3.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_tag));
        assertEquals("Tag added.", addTag(r3.get(), "misty"));
        // The valueless tag prints as "null" between the two real ones.
        assertEquals("london null misty", tags("10"));
        r3.pause().stop().destroy();
        c.pause().stop().destroy();
    }
}
