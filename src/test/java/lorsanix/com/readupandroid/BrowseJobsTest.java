/*
 * Drives the browsing screens reached from MainActivity's drawer against StubServer's seeded
 * store. These are the newsfeed and its More lists, and Discover's categories and subcategories.
 * They also include a subcategory's online stories with sort, filter panel, search, endless paging
 * and multi-select actions, ReaderActivity's story-info buttons, and saved filter presets. Tests
 * first add data to StubServer.store() under its lock and sign up. They then reach a screen
 * through openDrawerItem and the private helpers below, polling with waitUntil because answers
 * arrive asynchronously. Checks read rendered row texts, started intents, toasts, the local filter
 * table and the store after the app wrote to it.
 */
package lorsanix.com.readupandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import lorsanix.com.readupandroid.model.Filter;
import lorsanix.com.readupandroid.model.User;
import lorsanix.com.readupandroid.ui.activity.MainActivity;
import lorsanix.com.readupandroid.ui.activity.ReaderActivity;
import lorsanix.com.readupandroid.ui.activity.ReadingListActivity;
import lorsanix.com.readupandroid.ui.activity.UserActivity;
import lorsanix.com.readupandroid.ui.fragment.DiscoverFragment;
import lorsanix.com.readupandroid.ui.fragment.MyLibraryFragment;
import lorsanix.com.readupandroid.ui.fragment.NewsfeedFragment;
import lorsanix.com.readupandroid.ui.fragment.NewsfeedMoreResultsFragment;
import lorsanix.com.readupandroid.ui.fragment.OnlineStoriesFragment;
import lorsanix.com.readupandroid.ui.fragment.SubcategoriesFragment;
import lorsanix.com.readupandroid.ui.view.RightSlideLayout;
import lorsanix.com.readupandroid.util.DbUtils;
import stubserver.Store;
import stubserver.StubServer;

/** The newsfeed, discover, a category's online stories and filter presets. */
public class BrowseJobsTest extends AppTestCase {

    @Test
    public void newsfeedShowsThreeSectionsFollowsAndOpensItems() {
        // Owner 1 is the user who later shows as inkwell, since clicking inkwell's row passes
        // USER_ID_KEY "1". The list holds stories 1 and 7, hence the "2 stories" line in the feed.
        int listId = addReadingList(1, "Ada's picks", 1, 7);
        User me = signUp("reader");
        // Drawer position 3 is the row after the header plus three, which opens the newsfeed.
        MainActivity main = openDrawerItem(3);
        RecyclerView feed = screen(main, NewsfeedFragment.class).getView().findViewById(R.id.newsfeed_list);
        waitUntil("newsfeed", () -> feed.getAdapter().getItemCount() > 0);
        String shown = rows(feed);
        // Each expected block is a run of consecutive row texts, so section order matters. Reading
        // lists come first, then latest stories, then new users, each with its More button.
        for (String text : Arrays.asList("Latest reading lists\nMore\nAda's picks\n2 stories\nLatest stories\nMore\n",
                "The Case of the Silent Clock\nArthur Conan Doyle", "Baker Street Winter", "New users\nMore\n", "inkwell\nFollow"))
            assertTrue(text + " in " + shown, shown.contains(text));
        // The signed-in user "reader" must not be offered among the new users.
        assertFalse(shown.contains("reader\n"));

        rowWith(feed, "Ada's picks").performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ReadingListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(String.valueOf(listId), next.getStringExtra("ReadingListId"));

        rowWith(feed, "Baker Street Winter").performClick();
        next = shadowOf(main).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("3", next.getStringExtra("ReaderStoryId"));

        rowWith(feed, "inkwell\n").performClick();
        next = shadowOf(main).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("USER_ID_KEY"));

        rowWith(feed, "inkwell\n").findViewById(R.id.follow_button).performClick();
        // The follow is checked in the store itself, then the row must swap its button to
        // Unfollow. The reverse is checked the same way, until the following set is empty again.
        waitUntil("follow stored", () -> following(me).contains(1));
        waitUntil("unfollow button", () -> texts(rowWith(feed, "inkwell\n")).contains("inkwell\nUnfollow"));
        rowWith(feed, "inkwell\n").findViewById(R.id.unfollow_button).performClick();
        waitUntil("unfollow stored", () -> following(me).isEmpty());
        waitUntil("follow button", () -> texts(rowWith(feed, "inkwell\n")).contains("inkwell\nFollow"));
    }

    @Test
    public void newsfeedMoreShowsOneSectionWithEndlessPaging() {
        signUp("reader");
        MainActivity main = openDrawerItem(3);
        RecyclerView feed = screen(main, NewsfeedFragment.class).getView().findViewById(R.id.newsfeed_list);
        waitUntil("newsfeed", () -> feed.getAdapter().getItemCount() > 0);
        rowWith(feed, "Latest stories").findViewById(R.id.newsfeed_more_button).performClick();
        RecyclerView all = screen(main, NewsfeedMoreResultsFragment.class).getView().findViewById(R.id.newsfeed_all_items);
        // The first page of latest stories gives 21 rows, which is the section header plus one
        // page. Merlin's Apprentice sits beyond it, so it only appears after scrollDown triggers
        // the next page.
        waitUntil("first page", () -> all.getAdapter().getItemCount() == 21);
        assertFalse(rows(all).contains("Merlin's Apprentice"));
        scrollDown(all, 26);
        assertTrue(rows(all).contains("Merlin's Apprentice"));

        main.onBackPressed();
        RecyclerView feedAgain = screen(main, NewsfeedFragment.class).getView().findViewById(R.id.newsfeed_list);
        waitUntil("newsfeed again", () -> feedAgain.getAdapter().getItemCount() > 0);
        rowWith(feedAgain, "New users").findViewById(R.id.newsfeed_more_button).performClick();
        RecyclerView users = screen(main, NewsfeedMoreResultsFragment.class).getView().findViewById(R.id.newsfeed_all_items);
        // Six rows means the "New users" header plus five users, ordered from federkiel to
        // inkwell.
        waitUntil("users", () -> users.getAdapter().getItemCount() == 6);
        String shown = rows(users);
        assertTrue(shown, shown.startsWith("New users\nfederkiel\nFollow\n") && shown.endsWith("inkwell\nFollow\n"));
    }

    @Test
    public void discoverOpensSubcategoriesSortedFilteredAndPaged() {
        // The store is shared with the server thread, so it is changed only under its lock. The 22
        // sagas get ids 301 to 322 and zero-padded titles, with parent 3. That is the category
        // whose subcategory list later pages up to 25 rows: 22 sagas plus three others.
        synchronized (StubServer.store()) {
            for (int i = 1; i <= 22; i++) {
                Store.Category saga = new Store.Category();
                saga.id = 300 + i;
                saga.title = String.format("Saga %02d", i);
                saga.parentId = 3;
                StubServer.store().categories.put(saga.id, saga);
            }
        }
        signUp("reader");
        MainActivity main = openDrawerItem(4);
        screen(main, DiscoverFragment.class);
        RecyclerView categories = main.findViewById(R.id.categories_recycler);
        // Only the three top-level categories are listed; the sagas have a parent and stay out.
        waitUntil("categories", () -> categories.getAdapter().getItemCount() == 3);
        assertEquals("Classic novels\nPlays\nMyths and legends\n", rows(categories));

        rowWith(categories, "Classic novels").performClick();
        screen(main, SubcategoriesFragment.class);
        waitUntil("title", () -> "Classic novels".equals(String.valueOf(main.getSupportActionBar().getTitle())));
        RecyclerView subs = main.findViewById(R.id.subcategories_recyclerView);
        waitUntil("subcategories", () -> subs.getAdapter().getItemCount() == 3);
        assertEquals("Sherlock Holmes\n4\nAlice in Wonderland\n3\nPride and Prejudice\n3\n", rows(subs));
        // The sort-type item switches Alice, Pride, Sherlock into title order. The sort-order item
        // then reverses it; the count column 4, 3, 3 shows it is the same three rows.
        clickMenuItem(main, R.id.main_toolbar, R.id.action_sort_type);
        waitUntil("by title", () -> rows(subs).startsWith("Alice in Wonderland\n3\nPride and Prejudice\n3\nSherlock"));
        clickMenuItem(main, R.id.main_toolbar, R.id.action_sort_order);
        waitUntil("by title, descending", () -> rows(subs).startsWith("Sherlock Holmes\n4\nPride and Prejudice\n3\nAlice"));

        EditText filter = ((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView().findViewById(R.id.item_search_edit);
        // The filter matches regardless of case, so "PRIDE" leaves only Pride and Prejudice.
        filter.setText("PRIDE");
        assertEquals("Pride and Prejudice\n3\n", rows(subs));
        // A filter that matches nothing shows a toast and leaves all 3 subcategories in the
        // adapter rather than an empty list.
        filter.setText("Hamlet");
        assertEquals("Nothing matches your search.", ShadowToast.getTextOfLatestToast());
        assertEquals(3, subs.getAdapter().getItemCount());
        filter.setText("");

        main.onBackPressed();
        RecyclerView again = screen(main, DiscoverFragment.class).getView().findViewById(R.id.categories_recycler);
        waitUntil("categories again", () -> again.getAdapter().getItemCount() == 3);
        rowWith(again, "Myths and legends").performClick();
        screen(main, SubcategoriesFragment.class);
        RecyclerView myths = main.findViewById(R.id.subcategories_recyclerView);
        // 20 rows is one page of subcategories. scrollDown then pages on to all 25, so Norse myths
        // can be reached.
        waitUntil("first page", () -> myths.getAdapter().getItemCount() == 20);
        scrollDown(myths, 25);
        rowWith(myths, "Norse myths").performClick();
        OnlineStoriesFragment stories = screen(main, OnlineStoriesFragment.class);
        waitUntil("title", () -> "Norse myths".equals(String.valueOf(main.getSupportActionBar().getTitle())));
        RecyclerView grid = stories.getView().findViewById(R.id.online_stories);
        waitUntil("stories", () -> grid.getAdapter().getItemCount() == 4);
        assertTrue(rows(grid).contains("Loki and the Borrowed Hammer"));
    }

    @Test
    public void categoryStoriesSortFilterSearchPageAndMultiSelect() {
        // Adds 22 de_DE stories to category 13, which makes Alice in Wonderland hold 25 stories.
        // With its header row that is 26, and a first page of 21 rows.
        addStories(13, 22);
        User me = signUp("reader");
        MainActivity main = openDrawerItem(4);
        View screen = openStories(main, "Classic novels", "Alice in Wonderland");
        RecyclerView grid = screen.findViewById(R.id.online_stories);
        waitUntil("first page", () -> grid.getAdapter().getItemCount() == 21);
        assertTrue(texts(screen).contains("Sort by: Views"));
        // Row 0 is the screen's header row, so rowAt(grid, 1) is the first story. By views, Down
        // the Other Hole leads, because the added stories have 1 to 22 views.
        assertTrue(texts(rowAt(grid, 1)).contains("Down the Other Hole\nby Lewis Carroll"));
        scrollDown(grid, 26);
        // Scrolling on past the last page makes the app toast "No more stories." instead of
        // loading again.
        waitUntil("end of list", () -> {
            grid.scrollBy(0, 2000);
            return "No more stories.".equals(ShadowToast.getTextOfLatestToast());
        });

        screen.findViewById(R.id.library_sort_layout).performClick();
        // Choosing the first sort option switches to Title, and the first story becomes
        // "Wonderland extra 22". The zero-padded numbers make title order match number order, so
        // descending puts 22 before 21. The sort-order button then flips it to ascending.
        shadowOf((ListView) screen.findViewById(R.id.library_sort_options)).performItemClick(0);
        TextView sortLabel = screen.findViewById(R.id.library_sort_label);
        waitUntil("by title, descending", () -> sortLabel.getText().toString().equals("Sort by: Title") && grid.getAdapter().getItemCount() == 21
                && texts(rowAt(grid, 1)).contains("Wonderland extra 22"));
        screen.findViewById(R.id.library_filter_sort_order).performClick();
        waitUntil("by title, ascending", () -> grid.getAdapter().getItemCount() == 21 && texts(rowAt(grid, 1)).contains("Down the Other Hole"));

        screen.findViewById(R.id.subcategory_filter_btn).performClick();
        RecyclerView filters = screen.findViewById(R.id.library_filter_list);
        waitUntil("filter sections", () -> filters.getAdapter().getItemCount() > 0);
        assertTrue(rows(filters).contains("Authors\nLanguages\nRatings\nStatus\n"));
        rowWith(filters, "Languages").findViewById(R.id.list_header_layout).performClick();
        rowWith(filters, "en_US").findViewById(R.id.filter_item_check).performClick();
        // Checking en_US leaves one story plus the "Filtered stories" header that carries the
        // count, hence 2 rows.
        waitUntil("filtered", () -> grid.getAdapter().getItemCount() == 2);
        assertEquals("Filtered stories\n1\nThe Queen's Croquet Rematch\nby Lewis Carroll\n", rows(grid));
        screen.findViewById(R.id.library_filter_clear).performClick();
        waitUntil("unfiltered", () -> grid.getAdapter().getItemCount() == 21);

        EditText search = screen.findViewById(R.id.subcategory_filter_edit);
        search.setText("tea at");
        // The search matches "tea at" without regard to case. "no such story" shows the empty
        // layout and drops Tea at Half Past Never from the rows.
        waitUntil("found", () -> grid.getAdapter().getItemCount() == 2);
        assertEquals("Tea at Half Past Never\nby Lewis Carroll\n", rows(grid));
        search.setText("no such story");
        waitUntil("nothing found", () -> screen.findViewById(R.id.online_empty_layout).getVisibility() == View.VISIBLE
                && !rows(grid).contains("Tea at Half Past Never"));
        search.setText("");
        waitUntil("all again", () -> grid.getAdapter().getItemCount() == 21);

        // Long clicks select stories for multi-select. The shared text then carries both story
        // links, /s/7 and /s/9, showing these two rows are stories 7 and 9.
        rowWith(grid, "Down the Other Hole").findViewById(R.id.story_item_layout).performLongClick();
        rowWith(grid, "The Queen's Croquet Rematch").findViewById(R.id.story_item_layout).performLongClick();
        clickMenuItem(main, R.id.main_toolbar, R.id.action_share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains("Read these stories on ReadUp:") && shared.contains("/s/7") && shared.contains("/s/9"));
        clickMenuItem(main, R.id.main_toolbar, R.id.action_save);
        waitUntil("saved", () -> "Stories saved to your library.".equals(ShadowToast.getTextOfLatestToast()));
        // Saving writes exactly the two selected stories into this user's library in the store.
        synchronized (StubServer.store()) {
            assertEquals(Set.of(7, 9), StubServer.store().library.get(Integer.parseInt(me.getId())).keySet());
        }

        // A new long click starts a fresh selection of story 8 only. The dialog fragment tagged
        // "TAG24" takes the list name, and the store must end with a "Tea time" list holding [8].
        rowWith(grid, "Tea at Half Past Never").findViewById(R.id.story_item_layout).performLongClick();
        clickMenuItem(main, R.id.main_toolbar, R.id.action_add_reading_list);
        waitUntil("reading list dialog", () -> main.getSupportFragmentManager().findFragmentByTag("TAG24") != null);
        Dialog dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("TAG24")).getDialog();
        ((EditText) dialog.findViewById(R.id.fragment_add_story_input)).setText("Tea time");
        dialog.findViewById(R.id.fragment_add_story_btn_positive).performClick();
        waitUntil("list stored", () -> {
            synchronized (StubServer.store()) {
                for (Store.ReadingList list : StubServer.store().readingLists.values()) {
                    if (list.name.equals("Tea time")) return list.storyIds.equals(Arrays.asList(8));
                }
                return false;
            }
        });
    }

    @Test
    public void filterClearWorksAgainAfterAFilterWasCleared() {
        signUp("reader");
        View screen = openStories(openDrawerItem(4), "Classic novels", "Sherlock Holmes");
        RecyclerView grid = screen.findViewById(R.id.online_stories);
        waitUntil("stories", () -> grid.getAdapter().getItemCount() == 5);
        screen.findViewById(R.id.subcategory_filter_btn).performClick();
        RecyclerView filters = screen.findViewById(R.id.library_filter_list);
        // Runs filter, then Clear, twice on the same screen. The second pass shows Clear still
        // works after one filter was already cleared.
        for (int i = 0; i < 2; i++) {
            waitUntil("filter sections", () -> filters.getAdapter().getItemCount() > 0);
            rowWith(filters, "Languages").findViewById(R.id.list_header_layout).performClick();
            rowWith(filters, "en_US").findViewById(R.id.filter_item_check).performClick();
            waitUntil("filtered", () -> rows(grid).startsWith("Filtered stories\n2\n"));
            screen.findViewById(R.id.library_filter_clear).performClick();
            waitUntil("unfiltered", () -> grid.getAdapter().getItemCount() == 5 && !rows(grid).startsWith("Filtered"));
        }
    }

    @Test
    public void storySearchKeepsTheChosenSort() {
        addStories(13, 22);
        signUp("reader");
        View screen = openStories(openDrawerItem(4), "Classic novels", "Alice in Wonderland");
        RecyclerView grid = screen.findViewById(R.id.online_stories);
        waitUntil("first page", () -> grid.getAdapter().getItemCount() == 21);
        screen.findViewById(R.id.library_sort_layout).performClick();
        shadowOf((ListView) screen.findViewById(R.id.library_sort_options)).performItemClick(0);
        waitUntil("by title, descending", () -> texts(rowAt(grid, 1)).contains("Wonderland extra 22"));
        screen.findViewById(R.id.library_filter_sort_order).performClick();
        waitUntil("by title, ascending", () -> texts(rowAt(grid, 1)).contains("Down the Other Hole"));
        ((EditText) screen.findViewById(R.id.subcategory_filter_edit)).setText("extra 1");
        // "extra 1" matches extra 10 to 19, but not "extra 01", because of the padding. That gives
        // ten stories plus the header, 11 rows, still in ascending title order, so extra 10 comes
        // first.
        waitUntil("found by title, ascending", () -> grid.getAdapter().getItemCount() == 11
                && texts(rowAt(grid, 1)).contains("Wonderland extra 10"));
    }

    @Test
    public void backClosesTheFilterFirstAndAFilteredOrLeftListKeepsItsPages() {
        addStories(13, 22);
        signUp("reader");
        MainActivity main = openDrawerItem(4);
        View screen = openStories(main, "Classic novels", "Alice in Wonderland");
        RecyclerView grid = screen.findViewById(R.id.online_stories);
        waitUntil("first page", () -> grid.getAdapter().getItemCount() == 21);
        screen.findViewById(R.id.subcategory_filter_btn).performClick();
        RecyclerView filters = screen.findViewById(R.id.library_filter_list);
        waitUntil("filter sections", () -> filters.getAdapter().getItemCount() > 0);
        rowWith(filters, "Languages").findViewById(R.id.list_header_layout).performClick();
        rowWith(filters, "de_DE").findViewById(R.id.filter_item_check).performClick();
        // The de_DE filter shows 20 in the "Filtered stories" header row, which is checked through
        // the row text.
        waitUntil("filtered", () -> rows(grid).startsWith("Filtered stories\n20\n"));

        // One press of the back key closes the panel and keeps the filtered stories.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // A back key is sent as a down and up pair, as the hardware sends it. Idling the main
        // looper lets the key handling finish before the panel state is read.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((RightSlideLayout) screen.findViewById(R.id.library_filter_layout)).isOpened());
        String filtered = rows(grid);
        assertTrue(filtered, filtered.startsWith("Filtered stories\n20\n"));

        // Scrolling the filtered stories adds nothing to the list behind them, which pages on after Clear.
        grid.scrollToPosition(0);
        // Scrolls the filtered list to its end and waits for any page load to stop. Any stray page
        // request it set off for the unfiltered list would show up after Clear.
        waitUntil("end of the filtered stories", () -> {
            grid.scrollBy(0, 2000);
            return !grid.canScrollVertically(1);
        });
        waitUntil("no page loading", () -> screen.findViewById(R.id.loading_more).getVisibility() == View.GONE);
        screen.findViewById(R.id.subcategory_filter_btn).performClick();
        screen.findViewById(R.id.library_filter_clear).performClick();
        waitUntil("unfiltered", () -> !rows(grid).startsWith("Filtered"));
        assertEquals(21, grid.getAdapter().getItemCount());
        scrollDown(grid, 26);
        String all = rows(grid);
        // After Clear and paging to 26 rows, extra 05 must be present and extra 01 must appear
        // exactly once. A duplicate would mean the filtered scroll had appended pages to the list
        // behind it.
        assertTrue(all, all.contains("Wonderland extra 05") && count(all, "Wonderland extra 01") == 1);

        // Back on the list from another screen: its first page once.
        clickDrawerItem(main, 3);
        screen(main, NewsfeedFragment.class);
        main.onBackPressed();
        View again = screen(main, OnlineStoriesFragment.class).getView();
        RecyclerView gridAgain = again.findViewById(R.id.online_stories);
        waitUntil("list again", () -> again.findViewById(R.id.loading_layout).getVisibility() == View.GONE && gridAgain.getAdapter().getItemCount() > 0);
        assertEquals(21, gridAgain.getAdapter().getItemCount());
    }

    @Test
    public void storyInfoFindsStoriesByAuthorLanguageRatingAndCategory() {
        synchronized (StubServer.store()) {
            // Story 9 loses its fan-fiction author name, so its info screen shows the author's
            // user name, inkwell, and searches by it.
            StubServer.store().stories.get(9).fanFictionAuthor = null;
        }
        signUp("reader");
        ReaderActivity reader = start(ReaderActivity.class, new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class)
                .putExtra("ReaderStoryId", "1"));
        waitUntil("story info", () -> reader.findViewById(R.id.info_author_name) != null
                && texts(reader.findViewById(R.id.info_author)).contains("Arthur Conan Doyle"));

        // Each info button opens a MainActivity listing matching stories under the button's text
        // as title. count of "\nby " counts the story rows shown.
        String shown = storiesFound(reader, R.id.info_author_name, "Arthur Conan Doyle");
        assertEquals(4, count(shown, "by Arthur Conan Doyle"));
        shown = storiesFound(reader, R.id.info_story_language, "Language: en_US");
        assertTrue(shown, shown.contains("Athena's Wager") && shown.contains("The Case of the Silent Clock"));
        assertEquals(7, count(shown, "\nby "));
        shown = storiesFound(reader, R.id.info_story_rating, "Rating: K");
        assertEquals(7, count(shown, "\nby "));
        shown = storiesFound(reader, R.id.info_story_category, "Sherlock Holmes");
        assertEquals(4, count(shown, "by Arthur Conan Doyle"));

        // An author without a fan-fiction name is searched by the user name the button shows
        ReaderActivity other = start(ReaderActivity.class, new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class)
                .putExtra("ReaderStoryId", "9"));
        waitUntil("story info", () -> other.findViewById(R.id.info_author_name) != null
                && texts(other.findViewById(R.id.info_author)).contains("inkwell"));
        shown = storiesFound(other, R.id.info_author_name, "inkwell");
        assertTrue(shown, shown.contains("by inkwell") && shown.contains("Puck's Long Night"));
        assertEquals(7, count(shown, "\nby "));
    }

    @Test
    public void filterPresetsAreSavedOnceByNameAndLoadedInOnlineListsAndLibrary() {
        User me = signUp("reader");
        MainActivity main = openDrawerItem(4);
        View screen = openStories(main, "Classic novels", "Sherlock Holmes");
        RecyclerView grid = screen.findViewById(R.id.online_stories);
        waitUntil("stories", () -> grid.getAdapter().getItemCount() == 5);
        screen.findViewById(R.id.subcategory_filter_btn).performClick();
        RecyclerView filters = screen.findViewById(R.id.library_filter_list);
        waitUntil("filter sections", () -> filters.getAdapter().getItemCount() > 0);
        rowWith(filters, "Languages").findViewById(R.id.list_header_layout).performClick();
        rowWith(filters, "en_US").findViewById(R.id.filter_item_check).performClick();
        waitUntil("filtered", () -> rows(grid).startsWith("Filtered stories\n2\n"));

        // An empty name is refused with a toast and nothing is saved. "English" is saved to the
        // local filter table with en_US as its language. A second "English" is refused by name.
        saveFilter(main, screen, "");
        assertEquals("Please enter a name for the filter.", ShadowToast.getTextOfLatestToast());
        saveFilter(main, screen, "English");
        assertEquals("Filter saved.", ShadowToast.getTextOfLatestToast());
        assertEquals("en_US", DbUtils.FiltersAdapter.get("English").getLanguages()[0]);
        saveFilter(main, screen, "English");
        assertEquals("A filter with this name already exists.", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.library_filter_clear).performClick();
        waitUntil("unfiltered", () -> grid.getAdapter().getItemCount() == 5);
        // Loading the preset after Clear filters the grid again to the same two Sherlock Holmes
        // stories.
        loadFilter(screen, "English");
        waitUntil("loaded", () -> rows(grid).startsWith("Filtered stories\n2\n"));
        String shown = rows(grid);
        assertTrue(shown, shown.contains("The Case of the Silent Clock") && shown.contains("The Adventure of the Missing Violin"));

        // A LinkedHashMap keeps the library's insertion order of stories 1 and 2, each stamped
        // with the store's current time.
        synchronized (StubServer.store()) {
            Map<Integer, Long> library = new LinkedHashMap<>();
            library.put(1, Store.now());
            library.put(2, Store.now());
            StubServer.store().library.put(Integer.parseInt(me.getId()), library);
        }
        MainActivity home = start(MainActivity.class, null);
        View libraryScreen = screen(home, MyLibraryFragment.class).getView();
        RecyclerView libraryGrid = libraryScreen.findViewById(R.id.my_library_stories);
        waitUntil("library", () -> rows(libraryGrid).contains("A Study in Fog"));
        libraryScreen.findViewById(R.id.library_filter_btn).performClick();
        // The same preset loaded from My Library's panel hides A Study in Fog, which is not in
        // en_US.
        loadFilter(libraryScreen, "English");
        waitUntil("library filtered", () -> rows(libraryGrid).contains("The Case of the Silent Clock") && !rows(libraryGrid).contains("A Study in Fog"));
    }

    @Test
    public void loadingAPresetDropsTheChecksOfThePresetBefore() {
        User me = signUp("reader");
        // Both presets are written straight into the local filter table, so the test does not
        // depend on the save dialog.
        Filter english = new Filter();
        english.setName("English");
        english.setLanguages(new String[] {"en_US"});
        DbUtils.FiltersAdapter.save(english);
        Filter unfinished = new Filter();
        unfinished.setName("Unfinished");
        unfinished.setStatus(new String[] {"In-Progress"});
        DbUtils.FiltersAdapter.save(unfinished);
        View screen = openStories(openDrawerItem(4), "Classic novels", "Sherlock Holmes");
        RecyclerView grid = screen.findViewById(R.id.online_stories);
        waitUntil("stories", () -> grid.getAdapter().getItemCount() == 5);
        screen.findViewById(R.id.subcategory_filter_btn).performClick();
        loadFilter(screen, "English");
        waitUntil("English", () -> rows(grid).startsWith("Filtered stories\n2\n"));
        loadFilter(screen, "Unfinished");
        // After English, loading Unfinished shows only the one in-progress story. It does not show
        // the stories matching both, so the first preset's checks were dropped.
        waitUntil("unfinished only", () -> rows(grid).startsWith("Filtered stories\n1\nBaker Street Winter\n"));

        LibraryJobsTest.serverLibrary(me, 1, 3);
        View library = screen(start(MainActivity.class, null), MyLibraryFragment.class).getView();
        RecyclerView libraryGrid = library.findViewById(R.id.my_library_stories);
        waitUntil("library", () -> rows(libraryGrid).contains("Baker Street Winter"));
        library.findViewById(R.id.library_filter_btn).performClick();
        loadFilter(library, "English");
        waitUntil("library in English", () -> rows(libraryGrid).startsWith("Filtered stories\n1\nThe Case of the Silent Clock\n"));
        loadFilter(library, "Unfinished");
        waitUntil("library unfinished only", () -> rows(libraryGrid).startsWith("Filtered stories\n1\nBaker Street Winter\n"));
    }

    @Test
    public void offlineAndBrokenScreensSayWhatWentWrong() {
        signUp("reader");
        MainActivity main = openDrawerItem(4);
        RecyclerView categories = screen(main, DiscoverFragment.class).getView().findViewById(R.id.categories_recycler);
        waitUntil("categories", () -> categories.getAdapter().getItemCount() == 3);

        // A stories screen without a category, search or reading list leaves again
        OnlineStoriesFragment broken = new OnlineStoriesFragment();
        // A fragment with an empty Bundle has no category, search or reading list. The app shows
        // the server error toast and pops back to Discover.
        broken.setArguments(new Bundle());
        main.getSupportFragmentManager().beginTransaction().replace(R.id.main_container, broken).addToBackStack("broken").commit();
        waitUntil("error toast", () -> "Something went wrong with the server. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        screen(main, DiscoverFragment.class);

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app treat the device as offline. The newsfeed then shows
        // the message in its layout, and Discover shows it as a toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        clickDrawerItem(main, 3);
        View feed = screen(main, NewsfeedFragment.class).getView();
        assertTrue(texts(feed), texts(feed).contains("You are offline. Please check your internet connection."));
        clickDrawerItem(main, 4);
        screen(main, DiscoverFragment.class);
        assertEquals("You are offline. Please check your internet connection.", ShadowToast.getTextOfLatestToast());
    }

    /** Clicks a story info button and returns the stories of the MainActivity it opens, with that title. */
    private static String storiesFound(Activity from, int button, String title) {
        // Starts the MainActivity from the intent the button sent. It waits until the action bar
        // shows this title so that no other screen's list is read.
        from.findViewById(button).performClick();
        MainActivity main = start(MainActivity.class, shadowOf(from).getNextStartedActivity());
        RecyclerView grid = screen(main, OnlineStoriesFragment.class).getView().findViewById(R.id.online_stories);
        waitUntil("stories of " + title, () -> grid.getAdapter().getItemCount() > 0
                && title.equals(String.valueOf(main.getSupportActionBar().getTitle())));
        return rows(grid);
    }

    /**
     * Walks from Discover through a category row and a subcategory row to that subcategory's
     * online stories, waiting at each list for its rows.
     */
    private static View openStories(MainActivity main, String category, String subcategory) {
        RecyclerView categories = screen(main, DiscoverFragment.class).getView().findViewById(R.id.categories_recycler);
        waitUntil("categories", () -> categories.getAdapter().getItemCount() > 0);
        rowWith(categories, category).performClick();
        RecyclerView subs = screen(main, SubcategoriesFragment.class).getView().findViewById(R.id.subcategories_recyclerView);
        waitUntil("subcategories", () -> subs.getAdapter().getItemCount() > 0);
        rowWith(subs, subcategory).performClick();
        return screen(main, OnlineStoriesFragment.class).getView();
    }

    private static void saveFilter(MainActivity main, View screen, String name) {
        screen.findViewById(R.id.library_filter_save).performClick();
        waitUntil("save dialog", () -> main.getSupportFragmentManager().findFragmentByTag("TAG20") != null);
        Dialog dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("TAG20")).getDialog();
        ((EditText) dialog.findViewById(R.id.fragment_add_filter_input)).setText(name);
        dialog.findViewById(R.id.fragment_add_filter_btn_positive).performClick();
        // When the positive button leaves the dialog open, because a name was refused, the
        // negative button closes it. The next call then finds a fresh "TAG20" fragment.
        if (dialog.isShowing()) dialog.findViewById(R.id.fragment_add_filter_btn_negative).performClick();
        waitUntil("dialog closed", () -> main.getSupportFragmentManager().findFragmentByTag("TAG20") == null);
    }

    private static void loadFilter(View screen, String name) {
        screen.findViewById(R.id.library_filter_load).performClick();
        // The latest dialog is the one the load button opened. Each entry equal to the name is
        // clicked, and nothing is clicked when no entry matches.
        ListView names = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
        for (int i = 0; i < names.getAdapter().getCount(); i++) {
            if (name.equals(names.getAdapter().getItem(i))) shadowOf(names).performItemClick(i);
        }
    }

    /** Scrolls down the way a finger does until the list holds this many rows. */
    private static void scrollDown(RecyclerView list, int rows) {
        // Each turn scrolls 2000 px from the top, which triggers endless paging. The condition
        // needs an exact count, so a list that grows past the target times out after waitUntil's
        // 20 s.
        list.scrollToPosition(0);
        waitUntil(rows + " rows", () -> {
            list.scrollBy(0, 2000);
            return list.getAdapter().getItemCount() == rows;
        });
    }

    private static int count(String text, String part) {
        // The -1 limit keeps trailing empty pieces, so pieces minus one is the number of matches.
        // For example, "x by a by" split on "by" gives ["x ", " a ", ""], which counts 2.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    /** Adds stories by Lewis Carroll's fans to a category, fewer views than the seeded ones. */
    private static void addStories(int categoryId, int count) {
        synchronized (StubServer.store()) {
            // Ids run from 101 to 122, and views equal the index, from 1 to 22. Titles are
            // zero-padded as "Wonderland extra 01" to "22", so title sorts follow the numbers.
            for (int i = 1; i <= count; i++) {
                Store.Story story = new Store.Story();
                story.id = 100 + i;
                story.authorId = 4;
                story.title = String.format("Wonderland extra %02d", i);
                story.resume = "More of the same.";
                story.locale = "de_DE";
                story.rating = "K";
                story.status = "Complete";
                story.fanFictionAuthor = "Lewis Carroll";
                story.viewsCount = i;
                story.createdAt = story.updatedAt = Store.now() - 86400 * 30;
                story.categoryIds.add(categoryId);
                StubServer.store().stories.put(story.id, story);
            }
        }
    }

    private static int addReadingList(int ownerId, String name, Integer... storyIds) {
        synchronized (StubServer.store()) {
            Store.ReadingList list = new Store.ReadingList();
            // The store hands out the id under the same lock that puts the list in, and the list
            // keeps the story ids in the order given.
            list.id = StubServer.store().newId();
            list.ownerId = ownerId;
            list.name = name;
            list.createdAt = list.updatedAt = Store.now();
            list.storyIds.addAll(Arrays.asList(storyIds));
            StubServer.store().readingLists.put(list.id, list);
            return list.id;
        }
    }

    private static Set<Integer> following(User user) {
        synchronized (StubServer.store()) {
            // Copies the followed ids into a new set while the lock is held, so the caller's
            // checks run on a snapshot.
            return new HashSet<>(StubServer.store().following(Integer.parseInt(user.getId())));
        }
    }
}
