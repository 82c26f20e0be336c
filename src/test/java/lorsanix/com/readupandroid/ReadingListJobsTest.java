/*
 * Exercises reading lists end to end: creating, following, adding stories, filtering, removing and
 * deleting. The UI is driven with Robolectric, and the results are checked both on screen and in
 * StubServer's store, and in places in the local database. Helpers seed and read lists in the
 * store under its lock. The other helpers open a profile or a list and wait for the loaded
 * content, or wait for a newly shown dialog. row finds a RecyclerView child by its text and pick
 * fires a popup menu item. sync runs the sync service so a user's own lists exist on the device
 * before tests that need their owner rights.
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
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lorsanix.com.readupandroid.model.User;
import lorsanix.com.readupandroid.service.StoriesSyncService;
import lorsanix.com.readupandroid.ui.activity.ReadingListActivity;
import lorsanix.com.readupandroid.ui.activity.UserActivity;
import lorsanix.com.readupandroid.ui.adapter.UserPagerAdapter;
import lorsanix.com.readupandroid.util.AppData;
import lorsanix.com.readupandroid.util.DbUtils;
import stubserver.Store;
import stubserver.StubServer;

/** Reading lists. */
public class ReadingListJobsTest extends AppTestCase {

    /** A reading list on the server, as another device or user made it. */
    private static int list(String owner, String name, Integer... storyIds) {
        Store st = StubServer.store();
        // All store changes happen under the store's lock, the same lock the tests take when
        // reading.
        synchronized (st) {
            Store.ReadingList l = new Store.ReadingList();
            l.id = st.newId();
            // The owner is looked up by username, so the user must already exist in the store.
            l.ownerId = st.userByName(owner).id;
            l.name = name;
            l.storyIds.addAll(Arrays.asList(storyIds));
            st.readingLists.put(l.id, l);
            return l.id;
        }
    }

    private static List<Integer> stories(int listId) {
        synchronized (StubServer.store()) {
            Store.ReadingList l = StubServer.store().readingLists.get(listId);
            // A copy is returned so later server edits do not change the caller's list. A null
            // result means the list is gone, which the deletion checks rely on.
            return l == null ? null : new ArrayList<>(l.storyIds);
        }
    }

    private static Store.ReadingList listNamed(String name) {
        synchronized (StubServer.store()) {
            // A linear scan that returns the first list with this exact, case-sensitive name, or
            // null when none exists.
            for (Store.ReadingList l : StubServer.store().readingLists.values()) if (l.name.equals(name)) return l;
            return null;
        }
    }

    private UserActivity openProfile(String userId, int tab) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserActivity.class)
                .putExtra(UserActivity.USER_ID_KEY, userId).putExtra(UserActivity.USER_TAB_OPEN_KEY, tab);
        UserActivity a = launch(UserActivity.class, intent).get();
        // The profile's content view becomes visible only after the user has loaded, so the tabs
        // are ready to be read afterwards.
        waitUntil("profile", () -> a.findViewById(R.id.user_content).getVisibility() == View.VISIBLE);
        return a;
    }

    private static View listsTab(UserActivity a) {
        ViewPager pager = a.findViewById(R.id.viewpager);
        // Page 1 of the profile pager is the reading lists tab, matching the tab index 1 the tests
        // pass to openProfile.
        return ((UserPagerAdapter) pager.getAdapter()).getItem(1).getView();
    }

    private ReadingListActivity openList(Intent intent, String shows) {
        ReadingListActivity a = launch(ReadingListActivity.class, intent).get();
        // online_stories is null until the list's fragment is in place, so it is checked before
        // the text is read.
        waitUntil("reading list", () -> a.findViewById(R.id.online_stories) != null
                && texts(a.findViewById(R.id.main_container)).contains(shows));
        return a;
    }

    private ReadingListActivity openList(int id, String shows) {
        return openList(new Intent(RuntimeEnvironment.getApplication(), ReadingListActivity.class)
                .putExtra(ReadingListActivity.READING_LIST_ID_KEY, String.valueOf(id)), shows);
    }

    private static Dialog dialog() {
        // The dialog showing before the click is remembered, so the wait ends only on a new dialog
        // and not on an earlier one that is still open.
        Dialog before = ShadowDialog.getLatestDialog();
        waitUntil("dialog", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The row or tile of a RecyclerView that shows this text. */
    private static View row(View recycler, String text) {
        RecyclerView r = (RecyclerView) recycler;
        // Only children the RecyclerView has laid out are searched; a row that is not bound fails
        // with every visible text in the message.
        for (int i = 0; i < r.getChildCount(); i++) if (texts(r.getChildAt(i)).contains(text)) return r.getChildAt(i);
        throw new AssertionError("no row " + text + " in " + texts(r));
    }

    /** Opens a popup menu with its button and picks an item of it. */
    private static List<CharSequence> pick(View button, int item) {
        button.performClick();
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        List<CharSequence> titles = new ArrayList<>();
        // Titles are collected before the click so callers can assert which items were offered.
        for (int i = 0; i < p.getMenu().size(); i++) titles.add(p.getMenu().getItem(i).getTitle());
        // The listener is called directly with the chosen item, so no popup has to be shown and
        // touched.
        shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(item));
        return titles;
    }

    private static View tileButton(Activity a, String title) {
        return row(a.findViewById(R.id.online_stories), title).findViewById(R.id.button_text_button);
    }

    private static boolean hasMenuItem(Activity a, int id) {
        waitUntil("menu", () -> true);
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id) != null;
    }

    /** The sync the app starts: it stores my reading lists on the device. */
    private static void sync() {
        // startCommand is given flags 0 and start id 1. The wait then ends once the local database
        // returns a non-null set of reading lists.
        Robolectric.buildService(StoriesSyncService.class).create().startCommand(0, 1);
        waitUntil("sync", () -> DbUtils.ReadingListsAdapter.getAll() != null);
    }

    @Test
    public void createBrowseAndDeleteMyReadingLists() {
        User me = signUp("alice");
        UserActivity a = openProfile(me.getId(), 1);
        waitUntil("empty tab", () -> texts(listsTab(a)).equals("No reading lists yet\n"));

        a.findViewById(R.id.user_action_button).performClick();
        Dialog d = dialog();
        // An empty name is refused on the device with a toast, and the dialog stays open for a
        // second try.
        d.findViewById(R.id.fragment_add_reading_list_btn_positive).performClick();
        assertEquals("Please enter a name for the reading list.", ShadowToast.getTextOfLatestToast());
        ((EditText) d.findViewById(R.id.fragment_add_reading_list_edit)).setText("Favourites");
        d.findViewById(R.id.fragment_add_reading_list_btn_positive).performClick();
        waitUntil("created", () -> !d.isShowing());
        assertEquals("Reading list Favourites created.", ShadowToast.getTextOfLatestToast());
        // The tab row shows the list's name and its story count, starting at zero.
        assertEquals("Favourites\n0 STORIES\n", texts(listsTab(a)));
        assertTrue(texts(a.findViewById(R.id.tabs)).contains("1 reading list"));
        assertEquals(Integer.parseInt(me.getId()), listNamed("Favourites").ownerId);

        // The same name again (any case) is refused by the server.
        a.findViewById(R.id.user_action_button).performClick();
        Dialog d2 = dialog();
        ((EditText) d2.findViewById(R.id.fragment_add_reading_list_edit)).setText("favourites");
        d2.findViewById(R.id.fragment_add_reading_list_btn_positive).performClick();
        waitUntil("refused", () -> !d2.isShowing());
        assertEquals("Reading list favourites could not be created.", ShadowToast.getTextOfLatestToast());
        // The refused attempt leaves exactly one list on the server and the tab unchanged.
        assertEquals(1, StubServer.store().listsOf(Integer.parseInt(me.getId())).size());
        assertEquals("Favourites\n0 STORIES\n", texts(listsTab(a)));

        // A row opens the list; its menu deletes it, and the tab says it is empty again.
        View favourites = row(listsTab(a).findViewById(R.id.reading_lists), "Favourites");
        favourites.findViewById(R.id.reading_list_container).performClick();
        // Tapping the row starts ReadingListActivity with the list's server id passed as a string.
        assertEquals(String.valueOf(listNamed("Favourites").id),
                shadowOf(a).getNextStartedActivity().getStringExtra(ReadingListActivity.READING_LIST_ID_KEY));
        // The row menu offers exactly Share and Delete, and picking Delete removes the list on the
        // server as well as from the tab.
        assertEquals(Arrays.asList("Share", "Delete this reading list"), pick(favourites.findViewById(R.id.reading_list_options), R.id.action_delete_list));
        waitUntil("deleted", () -> texts(listsTab(a)).equals("No reading lists yet\n"));
        assertEquals("Reading list deleted.", ShadowToast.getTextOfLatestToast());
        assertNull(listNamed("Favourites"));
        assertTrue(texts(a.findViewById(R.id.tabs)).contains("0 reading lists"));
    }

    @Test
    public void browseAndViewSomeoneElsesReadingList() {
        signUp("alice");
        int mysteries = list("inkwell", "Mysteries", 1, 2);
        list("inkwell", "Someday");
        String inkwell = String.valueOf(StubServer.store().userByName("inkwell").id);
        UserActivity profile = openProfile(inkwell, 1);
        // Lists appear in the order they were created, each with its story count: 2 for the first
        // and 0 for the second.
        waitUntil("lists", () -> texts(listsTab(profile)).equals("Mysteries\n2 STORIES\nSomeday\n0 STORIES\n"));
        assertTrue(texts(profile.findViewById(R.id.tabs)).contains("2 reading lists"));
        View row = row(listsTab(profile).findViewById(R.id.reading_lists), "Mysteries");
        row.findViewById(R.id.reading_list_container).performClick();

        ReadingListActivity a = openList(shadowOf(profile).getNextStartedActivity(), "A Study in Fog");
        // The list name appears at the end of the app bar's texts a second time; replaceFirst
        // removes that trailing copy before the owner and Follow button are compared.
        assertEquals("Mysteries\ninkwell\nFollow\n", texts(a.findViewById(R.id.appbar)).replaceFirst("Mysteries\n$", ""));
        assertTrue(texts(a.findViewById(R.id.online_stories)).contains("The Case of the Silent Clock"));
        // A list owned by someone else has no delete entry in the toolbar menu.
        assertFalse(hasMenuItem(a, R.id.action_delete_list));

        // Follow the owner from the header (he is in my following list once).
        a.findViewById(R.id.reading_list_follow_button).performClick();
        waitUntil("followed", () -> a.findViewById(R.id.reading_list_unfollow_button).getVisibility() == View.VISIBLE);
        // Following updates the server and the cached current user alike, both in the following
        // list and in the following count.
        assertTrue(StubServer.store().following(Integer.parseInt(AppData.getCurrentId())).contains(Integer.parseInt(inkwell)));
        assertEquals(1, AppData.getCurrentUser().getFollowingUsers().size());
        assertEquals(1, AppData.getCurrentUser().getFollowing());
        a.findViewById(R.id.reading_list_unfollow_button).performClick();
        waitUntil("unfollowed", () -> a.findViewById(R.id.reading_list_follow_button).getVisibility() == View.VISIBLE);
        assertTrue(StubServer.store().following(Integer.parseInt(AppData.getCurrentId())).isEmpty());
        assertEquals(0, AppData.getCurrentUser().getFollowingUsers().size());

        // The owner's name opens his profile; the menu shares the list.
        a.findViewById(R.id.reading_list_owner).performClick();
        assertEquals(inkwell, shadowOf(a).getNextStartedActivity().getStringExtra(UserActivity.USER_ID_KEY));
        shadowOf(a).clickMenuItem(R.id.action_share);
        // The share action starts a chooser whose EXTRA_INTENT carries a text ending in /r/<list
        // id>.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/r/" + mysteries));

        // Left while the list still loads: it shows on return.
        ActivityController<ReadingListActivity> left = Robolectric.buildActivity(ReadingListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ReadingListActivity.class)
                        .putExtra(ReadingListActivity.READING_LIST_ID_KEY, String.valueOf(mysteries))).create().start().resume();
        // The state is saved and the activity stopped before the load finishes, so the list's
        // fragment is added while the screen is stopped.
        left.pause().saveInstanceState(new Bundle()).stop();
        waitUntil("the list while away", () -> left.get().getSupportFragmentManager().findFragmentById(R.id.main_container) != null);
        // Returning to the screen must show the fragment that was added while it was away.
        left.start().resume().visible();
        waitUntil("the list on return", () -> texts(left.get().findViewById(R.id.main_container)).contains("A Study in Fog"));
        left.pause().stop().destroy();

        // A link to a list that no longer exists only tells of the error.
        launch(ReadingListActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://api.storyhub.example/r/9999"),
                RuntimeEnvironment.getApplication(), ReadingListActivity.class));
        waitUntil("error", () -> "Something went wrong with the server. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void addStoriesToNewAndExistingReadingList() {
        User me = signUp("alice");
        ReadingListActivity a = openList(list("inkwell", "Mysteries", 1, 2), "A Study in Fog");
        pick(tileButton(a, "A Study in Fog"), R.id.action_add_reading_list);
        Dialog d = dialog();
        d.findViewById(R.id.fragment_add_story_btn_positive).performClick();
        assertEquals("Please enter a name for the reading list.", ShadowToast.getTextOfLatestToast());
        ((EditText) d.findViewById(R.id.fragment_add_story_input)).setText("Later");
        d.findViewById(R.id.fragment_add_story_btn_positive).performClick();
        waitUntil("added", () -> !d.isShowing());
        assertEquals("Story added to the reading list.", ShadowToast.getTextOfLatestToast());
        Store.ReadingList later = listNamed("Later");
        assertEquals(Integer.parseInt(me.getId()), later.ownerId);
        // The new list belongs to the signed-in user and holds only story 2, the story whose tile
        // was used.
        assertEquals(Arrays.asList(2), stories(later.id));
        // A service is started on the application after the add.
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // The title is now offered by the autocomplete, and the story joins that list.
        pick(tileButton(a, "The Case of the Silent Clock"), R.id.action_add_reading_list);
        Dialog d2 = dialog();
        // The first autocomplete suggestion is the list made a moment ago.
        assertEquals("Later", ((android.widget.AutoCompleteTextView) d2.findViewById(R.id.fragment_add_story_input))
                .getAdapter().getItem(0));
        ((EditText) d2.findViewById(R.id.fragment_add_story_input)).setText("Later");
        d2.findViewById(R.id.fragment_add_story_btn_positive).performClick();
        waitUntil("added", () -> !d2.isShowing());
        assertEquals("Story added to the reading list.", ShadowToast.getTextOfLatestToast());
        // Story 1 is added after story 2, giving [2, 1]. Only one list exists afterwards, so the
        // existing list was reused rather than a second one made.
        assertEquals(Arrays.asList(2, 1), stories(later.id));
        assertEquals(1, StubServer.store().listsOf(Integer.parseInt(me.getId())).size());
    }

    @Test
    public void filterOfMyReadingListStaysCheckedWhenAStoryLeavesIt() {
        signUp("alice");
        int mine = list("alice", "Mine", 1, 2, 3, 5, 9);
        // The list is seeded on the server, so the sync must store it locally before the screen
        // opens it as the user's own.
        sync();
        ReadingListActivity a = openList(mine, "A Study in Fog");
        RecyclerView grid = a.findViewById(R.id.online_stories);
        RecyclerView filters = a.findViewById(R.id.library_filter_list);
        a.findViewById(R.id.subcategory_filter_btn).performClick();
        waitUntil("filter sections", () -> filters.getAdapter().getItemCount() > 0);
        // The section header has to be expanded before its options, such as en_US, are rows that
        // can be checked.
        rowWith(filters, "Languages").findViewById(R.id.list_header_layout).performClick();
        rowWith(filters, "en_US").findViewById(R.id.filter_item_check).performClick();
        // The grid's header reports the number of stories that match the filter: 3 in en_US.
        waitUntil("in English", () -> rows(grid).startsWith("Filtered stories\n3\n"));

        // The list reloads without the story and its filter options are rebuilt; en_US stays checked.
        pick(tileButton(a, "The Queen's Croquet Rematch"), R.id.action_delete_reading_list);
        // The tile removed belongs to story 9, leaving [1, 2, 3, 5]. fr_FR leaving the options
        // shows they were rebuilt from the stories that remain.
        waitUntil("options rebuilt", () -> stories(mine).equals(Arrays.asList(1, 2, 3, 5)) && !texts(filters).contains("fr_FR"));
        rowWith(filters, "Status").findViewById(R.id.list_header_layout).performClick();
        rowWith(filters, "Complete").findViewById(R.id.filter_item_check).performClick();
        // With en_US still checked and Complete added, two stories match.
        waitUntil("in English and complete", () -> rows(grid).startsWith("Filtered stories\n2\n"));
        assertTrue(rows(grid), rows(grid).contains("Mr Darcy's Umbrella") && rows(grid).contains("The Case of the Silent Clock"));
    }

    @Test
    public void removeStoriesFromAndDeleteMyReadingList() {
        signUp("alice");
        int mine = list("alice", "Mine", 1, 2, 3, 4);
        sync();
        ReadingListActivity a = openList(mine, "A Study in Fog");
        // The Follow button is hidden on a list the user owns.
        assertEquals(View.GONE, a.findViewById(R.id.reading_list_follow_button).getVisibility());

        // One story, from its menu.
        assertTrue(pick(tileButton(a, "A Study in Fog"), R.id.action_delete_reading_list).contains("Remove from this reading list"));
        waitUntil("removed", () -> !texts(a.findViewById(R.id.online_stories)).contains("A Study in Fog"));
        assertEquals(Arrays.asList(1, 3, 4), stories(mine));

        // Several: a long press selects, a tap adds to the selection, the menu removes them.
        row(a.findViewById(R.id.online_stories), "Baker Street Winter").findViewById(R.id.story_item_layout).performLongClick();
        row(a.findViewById(R.id.online_stories), "Letters from Pemberley").findViewById(R.id.story_item_layout).performClick();
        assertTrue(hasMenuItem(a, R.id.action_remove_stories));
        shadowOf(a).clickMenuItem(R.id.action_remove_stories);
        waitUntil("removed", () -> "Stories removed from the reading list.".equals(ShadowToast.getTextOfLatestToast()));
        // Both selected stories are removed in one action, so only story 1 remains.
        assertEquals(Arrays.asList(1), stories(mine));
        waitUntil("reloaded", () -> !texts(a.findViewById(R.id.online_stories)).contains("Baker Street Winter"));
        assertTrue(texts(a.findViewById(R.id.online_stories)).contains("The Case of the Silent Clock"));

        // The selection is gone, so the menu is the list's own: share and delete it.
        assertTrue(hasMenuItem(a, R.id.action_delete_list));
        shadowOf(a).clickMenuItem(R.id.action_share);
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/r/" + mine));
        shadowOf(a).clickMenuItem(R.id.action_delete_list);
        // Deleting the list closes the screen.
        waitUntil("closed", a::isFinishing);
        assertEquals("Reading list deleted.", ShadowToast.getTextOfLatestToast());
        assertNull(stories(mine));
        // The list is gone both from the server and from the local database.
        assertNull(DbUtils.ReadingListsAdapter.get(String.valueOf(mine)));
    }
}
