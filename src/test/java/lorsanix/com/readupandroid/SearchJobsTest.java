/*
 * Robolectric tests that drive the search screen in MainActivity through the toolbar's search
 * field and check what it shows against data in the stub server's store. One test opens each kind
 * of grouped result and follows a user. One pages and sorts the list of a single result type. One
 * covers the search history that DbUtils.SearchAdapter keeps: its order, filtering and deletion.
 * The store is locked with synchronized each time the test reads or writes it. The private helpers
 * find the search field, pick rows by their text and tap options in the sort popup.
 */
package lorsanix.com.readupandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import lorsanix.com.readupandroid.model.User;
import lorsanix.com.readupandroid.ui.activity.MainActivity;
import lorsanix.com.readupandroid.ui.activity.ReaderActivity;
import lorsanix.com.readupandroid.ui.activity.ReadingListActivity;
import lorsanix.com.readupandroid.ui.activity.UserActivity;
import lorsanix.com.readupandroid.ui.fragment.OnlineStoriesFragment;
import lorsanix.com.readupandroid.ui.fragment.ResultsFragment;
import lorsanix.com.readupandroid.ui.fragment.SearchFragment;
import lorsanix.com.readupandroid.util.DbUtils;
import stubserver.Store;
import stubserver.StubServer;

/** Search everything, all results of one type, and the search history. */
public class SearchJobsTest extends AppTestCase {

    @Test
    public void searchShowsGroupedResultsThatOpenTheirScreens() {
        // Declared outside the locked block so the id is still in scope for the intent extra
        // checked further down.
        int listId;
        // Seeds a reading list owned by user 1 before sign-up, so that the query "in" also finds
        // it under Reading lists.
        synchronized (StubServer.store()) {
            Store.ReadingList list = new Store.ReadingList();
            list.id = listId = StubServer.store().newId();
            list.ownerId = 1;
            list.name = "Winter reading";
            list.storyIds.add(20);
            StubServer.store().readingLists.put(list.id, list);
        }
        User me = signUp("reader");
        MainActivity main = openDrawerItem(0);
        screen(main, SearchFragment.class);
        // An empty query is not stored, so the history stays empty and getAll returns null.
        search(main, "");
        assertNull(DbUtils.SearchAdapter.getAll());
        search(main, "in");
        RecyclerView results = screen(main, ResultsFragment.class).getView().findViewById(R.id.results_list);
        waitUntil("results", () -> results.getAdapter().getItemCount() == 13);
        // A query that is submitted is stored in the history under its own text.
        assertNotNull(DbUtils.SearchAdapter.getDb("in"));
        String shown = rows(results);
        // Groups appear in a fixed order, each with its title and a More row: Stories first and
        // Categories last, where "3" follows the category name.
        assertTrue(shown, shown.startsWith("Stories\nMore\n"));
        assertTrue(shown, shown.contains("Reading lists\nMore\nWinter reading\n1 STORY\ninkwell\n"));
        assertTrue(shown, shown.contains("Users\nMore\ninkwell\n"));
        assertTrue(shown, shown.endsWith("Categories\nMore\nAlice in Wonderland\n3\n"));

        // Row 0 is the Stories header, so row 1 is the first story.
        rowAt(results, 1).findViewById(R.id.story_item_frame).performClick();
        // getNextStartedActivity removes the intent it returns, so each later call sees only the
        // next activity that was started.
        assertEquals(ReaderActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        rowWith(results, "Winter reading").performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ReadingListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(String.valueOf(listId), next.getStringExtra("ReadingListId"));
        View user = userRow(results);
        user.performClick();
        next = shadowOf(main).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("USER_ID_KEY"));
        // The follow request goes to the store, so the test waits until the signed-up user's
        // following set contains user 1.
        user.findViewById(R.id.follow_button).performClick();
        waitUntil("followed", () -> {
            synchronized (StubServer.store()) {
                return StubServer.store().following(Integer.parseInt(me.getId())).contains(1);
            }
        });
        // The user row is looked up again on each check instead of reusing the view held in user.
        waitUntil("unfollow shown", () -> userRow(results).findViewById(R.id.unfollow_button).getVisibility() == View.VISIBLE);

        // A category opens OnlineStoriesFragment inside the same activity rather than starting a
        // new one, and the toolbar title becomes the category name.
        rowWith(results, "Alice in Wonderland").performClick();
        RecyclerView grid = screen(main, OnlineStoriesFragment.class).getView().findViewById(R.id.online_stories);
        waitUntil("category stories", () -> grid.getAdapter().getItemCount() == 4);
        assertEquals("Alice in Wonderland", String.valueOf(main.getSupportActionBar().getTitle()));
    }

    @Test
    public void allResultsOfOneTypeAreSortedAndPaged() {
        signUp("reader");
        MainActivity main = openDrawerItem(0);
        // A one-letter query matches enough stories to need more than one page.
        search(main, "e");
        RecyclerView results = screen(main, ResultsFragment.class).getView().findViewById(R.id.results_list);
        waitUntil("results", () -> results.getAdapter().getItemCount() > 0);
        rowWith(results, "Stories").findViewById(R.id.search_result_more_button).performClick();
        waitUntil("stories only", () -> {
            RecyclerView list = main.findViewById(R.id.results_list);
            // The list must be a different RecyclerView from the grouped one. A count of 16 is the
            // header plus a first page of 15 stories.
            return list != results && list.getAdapter().getItemCount() == 16;
        });
        RecyclerView stories = main.findViewById(R.id.results_list);
        assertTrue(texts(rowAt(stories, 0)).startsWith("Stories\n"));
        stories.scrollToPosition(0);
        waitUntil("second page", () -> {
            // Each check scrolls to the bottom again until loading adds a second page: 26 rows,
            // ten more than before.
            stories.scrollBy(0, 2000);
            return stories.getAdapter().getItemCount() == 26;
        });
        waitUntil("end of results", () -> {
            // Scrolling up a little and then down again repeats the end-of-list load, which finds
            // nothing further and shows the toast.
            stories.scrollBy(0, -50);
            stories.scrollBy(0, 2000);
            return "No more results.".equals(ShadowToast.getTextOfLatestToast());
        });

        // Option 0 sorts by title. The count drops back to 16, so a new sort reloads only the
        // first page. Row 1 is the first story under the header.
        sortBy(stories, 0);
        waitUntil("by title, ascending", () -> stories.getAdapter().getItemCount() == 16
                && texts(rowAt(stories, 1)).startsWith("A Study in Fog"));
        // Picking the same option a second time reverses the direction.
        sortBy(stories, 0);
        waitUntil("by title, descending", () -> stories.getAdapter().getItemCount() == 16
                && texts(rowAt(stories, 1)).startsWith("Winter at Asgard"));

        main.onBackPressed();
        // Going back builds a new grouped list, so it is looked up again instead of reusing
        // results.
        RecyclerView all = screen(main, ResultsFragment.class).getView().findViewById(R.id.results_list);
        waitUntil("all results", () -> all.getAdapter().getItemCount() > 0);
        rowWith(all, "Users").findViewById(R.id.search_result_more_button).performClick();
        waitUntil("users only", () -> {
            RecyclerView list = main.findViewById(R.id.results_list);
            return list != all && list.getAdapter().getItemCount() > 0;
        });
        RecyclerView users = main.findViewById(R.id.results_list);
        sortBy(users, 0);
        // Sorted by name, the signed-up user "reader" comes last.
        waitUntil("users by name", () -> rows(users).startsWith("Users\nfederkiel\n"));
        assertTrue(rows(users).endsWith("reader\n"));
    }

    @Test
    public void searchHistoryIsOrderedByHitsFilteredAndDeleted() {
        signUp("reader");
        MainActivity main = openDrawerItem(0);
        // "winter" is searched twice, so it has the most hits, and the history holds three
        // distinct entries.
        for (String value : new String[] {"fog", "winter", "winter", "holmes"}) {
            search(main, value);
            screen(main, ResultsFragment.class);
            // After each search the test waits for the results screen and then goes back to the
            // search screen before typing the next query.
            main.onBackPressed();
            screen(main, SearchFragment.class);
        }
        ListView history = main.findViewById(R.id.search_history_list);
        waitUntil("history", () -> history.getChildCount() == 3);
        // History rows are ordered by hit count, highest first.
        assertEquals("winter", texts(history).split("\n")[0]);

        searchField(main).setText("o");
        // Typing without submitting filters the history. Both matches have one hit, so either
        // order is accepted.
        waitUntil("filtered", () -> texts(history).equals("fog\nholmes\n") || texts(history).equals("holmes\nfog\n"));
        searchField(main).setText("");
        waitUntil("all again", () -> history.getChildCount() == 3);

        historyRow(history, "fog").performClick();
        screen(main, ResultsFragment.class);
        // The assertion expects the count for "fog" to stay at 1 after replaying it from a history
        // row.
        assertEquals(1, DbUtils.SearchAdapter.getDb("fog").getHits());
        main.onBackPressed();
        // The search screen's view is rebuilt after going back, so the old ListView is not reused.
        ListView again = screen(main, SearchFragment.class).getView().findViewById(R.id.search_history_list);
        waitUntil("history again", () -> again.getChildCount() == 3);

        historyRow(again, "holmes").performLongClick();
        // Option 0 of the long-click dialog removes only that entry.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list)).performItemClick(0);
        waitUntil("one deleted", () -> again.getChildCount() == 2);
        assertNull(DbUtils.SearchAdapter.getDb("holmes"));
        historyRow(again, "fog").performLongClick();
        // Option 1 removes every entry, which leaves getAll returning null and the empty-state
        // text shown.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list)).performItemClick(1);
        waitUntil("all deleted", () -> again.getChildCount() == 0);
        assertNull(DbUtils.SearchAdapter.getAll());
        assertTrue(texts(main.findViewById(R.id.main_container)).contains("No recent searches"));
    }

    /**
     * The search item exists only after the toolbar menu is inflated, so the helper waits for it
     * before reading its action view.
     */
    private static EditText searchField(MainActivity main) {
        Toolbar toolbar = main.findViewById(R.id.main_toolbar);
        waitUntil("search field", () -> toolbar.getMenu().findItem(R.id.action_search) != null);
        return toolbar.getMenu().findItem(R.id.action_search).getActionView().findViewById(R.id.item_search_edit);
    }

    /** Types a query into the toolbar's search field and presses the keyboard's search key. */
    private static void search(MainActivity main, String query) {
        EditText field = searchField(main);
        field.setText(query);
        // Sending IME_ACTION_SEARCH is what submits the query; setText on its own only filters the
        // history.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * Matches on both the follow button and the text, because "inkwell" also appears inside the
     * reading-list row. Positions with no row are skipped.
     */
    private static View userRow(RecyclerView results) {
        for (int i = 0; i < results.getAdapter().getItemCount(); i++) {
            View row = rowAt(results, i);
            if (row != null && row.findViewById(R.id.follow_button) != null && texts(row).startsWith("inkwell")) return row;
        }
        throw new AssertionError("no user row");
    }

    private static View historyRow(ListView history, String value) {
        for (int i = 0; i < history.getChildCount(); i++) {
            // texts appears to end each text with a newline, so an exact match needs value plus
            // "\n". Only rows currently attached to the list are checked.
            if (texts(history.getChildAt(i)).equals(value + "\n")) return history.getChildAt(i);
        }
        throw new AssertionError("no history row " + value);
    }

    /** Opens the header's sort menu and taps one of its options. */
    private static void sortBy(RecyclerView results, int option) {
        // Row 0 is the header that holds the sort button. The popup is read from the application
        // shadow, and the view the adapter builds for the chosen position is clicked.
        rowAt(results, 0).findViewById(R.id.search_filter_btn).performClick();
        ListView options = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.menu_sort_search_list);
        options.getAdapter().getView(option, null, options).performClick();
    }
}
