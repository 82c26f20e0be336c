package lorsanix.com.readupandroid.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.activeandroid.query.Select;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import lorsanix.com.readupandroid.helper.SubscriberDbHelper;
import lorsanix.com.readupandroid.model.Filter;
import lorsanix.com.readupandroid.model.ReadingList;
import lorsanix.com.readupandroid.model.Story;
import lorsanix.com.readupandroid.model.Tag;
import lorsanix.com.readupandroid.model.User;
import lorsanix.com.readupandroid.model.db.CurrentUser;
import lorsanix.com.readupandroid.model.db.DbJoinStoryGenre;
import lorsanix.com.readupandroid.provider.ApiParser;

/**
 * The rules of DbUtils and SubscriberDbHelper that the jobs rest on, called as the app calls them on
 * data that ApiParser builds, against Robolectric's SQLite (fresh for each test).
 */
@RunWith(RobolectricTestRunner.class)
public class DbUtilsTest {

    @Before
    public void clearAppData() {
        AppData.clear();
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text.replace('\'', '"')).getAsJsonObject();
    }

    private static User user(String id, String username) {
        return ApiParser.parseUser(json("{'id':'" + id + "','username':'" + username + "'}"));
    }

    private static <T> List<String> map(List<T> items, Function<T, String> f) {
        List<String> out = new ArrayList<>();
        for (T item : items) out.add(f.apply(item));
        return out;
    }

    @Test
    public void signedInUserIsOneRowThatKeepsItsCredentials() {
        // Sign-in (TokenHelper) saves the user of the login answer, with its OAuth client.
        assertNull(DbUtils.getAppUser());
        DbUtils.saveAppUser(ApiParser.parseUser(json("{'id':'u1','username':'ann',"
                + "'oauth_client':{'public_id':'pub1','secret':'sec1'}}")));
        CurrentUser row = DbUtils.getAppUser();
        assertEquals("u1", row.getUid());
        assertEquals("pub1", row.getOauthID());
        assertEquals("sec1", row.getOauthSecret());
        assertEquals("ann", AppData.getCurrentUser().getUsername());

        // A profile refresh (no OAuth client) and a token renewal update that row, keeping the OAuth.
        DbUtils.saveAppUser(ApiParser.parseUser(json("{'id':'u1','username':'ann2','email':'new@example.com'}")));
        row = DbUtils.getAppUser();
        row.setUserToken("token2");
        row.setOauthTimestamp(1000L);
        row.save();
        assertEquals(1, new Select().from(CurrentUser.class).execute().size());
        row = DbUtils.getAppUser();
        assertEquals("ann2", row.getUsername());
        assertEquals("new@example.com", row.getEmail());
        assertEquals("pub1", row.getOauthID());

        // The next start (LoginActivity) signs the stored user in again.
        AppData.clear();
        AppData.setCurrentUser(DbUtils.getAppUser());
        assertEquals("u1", AppData.getCurrentUser().getId());
        assertEquals("sec1", AppData.getCurrentUser().getOAuthSecret());

        // Sign-out (MainActivity.clearAndClose) deletes every database: nobody is stored.
        for (String name : RuntimeEnvironment.getApplication().databaseList())
            RuntimeEnvironment.getApplication().deleteDatabase(name);
        assertNull(DbUtils.getAppUser());
    }

    @Test
    public void storyIsStoredWithItsPartsAndRemovedWithThem() {
        Story story = new Story();
        ApiParser.parseCompleteStory(story, json("{'id':'s1','title':'Night','resume':'A tale',"
                + "'author':{'id':'a1','username':'writer'},"
                + "'chapters':[{'id':'c1','chapterNumber':1,'text':'One'},{'id':'c2','chapterNumber':2,'text':'Two'}],"
                + "'characters':[{'id':'h1','name':'Hero'}],"
                + "'genres':[{'id':'g1','name':'Fantasy'},{'id':'g2','name':'Horror'}],"
                + "'categories':[{'id':'k1','title':'Books','sub_categories':[{'id':'k2','title':'Novels'}]}]}"));
        DbUtils.StoriesAdapter.save(story);
        // A tag is added as AddTagFragment adds it; a story not stored takes none.
        Tag tag = new Tag();
        tag.setValue("favourite");
        assertNull(DbUtils.TagsAdapter.getAll("s1"));
        assertNotNull(DbUtils.TagsAdapter.save(tag, "s1"));
        assertNull(DbUtils.TagsAdapter.save(tag, "s9"));

        Story stored = DbUtils.StoriesAdapter.get("s1");
        assertEquals("A tale", stored.getDescription());
        assertEquals("writer", stored.getAuthor().getUsername());
        assertEquals(Arrays.asList("c1 1 One", "c2 2 Two"),
                map(stored.getChapters(), c -> c.getId() + " " + c.getChapterNumber() + " " + c.getText()));
        assertEquals("Hero", stored.getCharacters().get(0).getName());
        assertEquals(Arrays.asList("Fantasy", "Horror"), map(stored.getGenres(), g -> g.getName()));
        // The subcategory is linked with its parent, and read back with it.
        assertEquals(Arrays.asList("Books", "Novels"), map(stored.getCategories(), c -> c.getTitle()));
        assertEquals("Books", stored.getCategories().get(1).getParentCategory().getTitle());
        assertEquals("favourite", stored.getTags().get(0).getValue());

        // A later sync saves it again: still one story, its chapters updated in place.
        story.setTitle("Night II");
        story.getChapters().get(1).setText("Two, revised");
        DbUtils.StoriesAdapter.save(story);
        List<Story> library = DbUtils.StoriesAdapter.getDbAll();
        assertEquals(1, library.size());
        assertEquals("Night II", library.get(0).getTitle());
        assertEquals(Arrays.asList("One", "Two, revised"), map(library.get(0).getChapters(), c -> c.getText()));
        // Its genres and categories are listed once each; saved again with its tags, so are they.
        assertEquals(Arrays.asList("Fantasy", "Horror"), map(library.get(0).getGenres(), g -> g.getName()));
        assertEquals(Arrays.asList("Books", "Novels"), map(library.get(0).getCategories(), c -> c.getTitle()));
        DbUtils.StoriesAdapter.save(library.get(0));
        assertEquals(Arrays.asList("favourite"), map(DbUtils.TagsAdapter.getAll("s1"), t -> t.getValue()));

        // Removing it takes its chapters, characters, tags and links; shared rows stay.
        DbUtils.StoriesAdapter.delete("s1");
        assertNull(DbUtils.StoriesAdapter.get("s1"));
        assertNull(DbUtils.ChaptersAdapter.get("c2"));
        assertNull(DbUtils.TagsAdapter.getAll());
        assertTrue(new Select().from(DbJoinStoryGenre.class).execute().isEmpty());
        assertEquals(2, DbUtils.GenresAdapter.getAll().size());
        assertEquals("Books", DbUtils.CategoriesAdapter.get("k2").getParentCategory().getTitle());
        assertEquals("writer", DbUtils.UsersAdapter.get("a1").getUsername());
    }

    @Test
    public void readingListTitleIsUnique() {
        DbUtils.ReadingListsAdapter.save(ApiParser.parseReadingList(json("{'id':'rl1','name':'Later',"
                + "'user':{'id':'u1','username':'ann'},'stories':[{'id':'s1','title':'Night'}]}")));
        // A second list with that title is not stored; the title finds the first.
        DbUtils.ReadingListsAdapter.save(ApiParser.parseReadingList(json("{'id':'rl2','name':'Later'}")));
        assertNull(DbUtils.ReadingListsAdapter.get("rl2"));
        ReadingList later = DbUtils.ReadingListsAdapter.getByTitle("Later");
        assertEquals("rl1", later.getId());
        assertEquals(Arrays.asList("Night"), map(later.getStories(), s -> s.getTitle()));
        // A refresh saves the list again: its story is listed once.
        DbUtils.ReadingListsAdapter.save(ApiParser.parseReadingList(json("{'id':'rl1','name':'Later',"
                + "'stories':[{'id':'s1','title':'Night'}]}")));
        assertEquals(Arrays.asList("Night"), map(DbUtils.ReadingListsAdapter.get("rl1").getStories(), s -> s.getTitle()));

        // Once the first list is renamed, the title is free.
        DbUtils.ReadingListsAdapter.save(ApiParser.parseReadingList(json("{'id':'rl1','name':'Soon'}")));
        DbUtils.ReadingListsAdapter.save(ApiParser.parseReadingList(json("{'id':'rl2','name':'Later'}")));
        assertEquals("rl2", DbUtils.ReadingListsAdapter.getByTitle("Later").getId());

        // Taking the story out of a list, or deleting the list, keeps the story.
        DbUtils.ReadingListsAdapter.removeStory("rl1", "S1");
        assertTrue(DbUtils.ReadingListsAdapter.get("rl1").getStories().isEmpty());
        DbUtils.ReadingListsAdapter.delete("rl1");
        assertNull(DbUtils.ReadingListsAdapter.get("rl1"));
        assertEquals("Night", DbUtils.StoriesAdapter.get("s1").getTitle());
    }

    @Test
    public void searchHistoryCountsRepeatedSearches() {
        assertNull(DbUtils.SearchAdapter.getAll());
        for (int i = 0; i < 3; i++) DbUtils.SearchAdapter.save("dragons");
        DbUtils.SearchAdapter.save("Dragons");
        assertNull(DbUtils.SearchAdapter.save(""));
        assertEquals(Arrays.asList("dragons 2", "Dragons 0"),
                map(DbUtils.SearchAdapter.getAll(), s -> s.getValue() + " " + s.getHits()));

        // SearchHistoryAdapter deletes one entry, or all of them.
        DbUtils.SearchAdapter.delete("dragons");
        assertEquals("Dragons", DbUtils.SearchAdapter.getAll().get(0).getValue());
        DbUtils.SearchAdapter.deleteAll();
        assertNull(DbUtils.SearchAdapter.getAll());
    }

    @Test
    public void filterPresetsAreStoredAsJsonUnderTheirName() {
        assertNull(DbUtils.FiltersAdapter.getAll());
        // AddFilterFragment saves a preset under a name that is still free.
        Filter filter = new Filter();
        filter.setGenres(new String[]{"Fantasy", "Horror"});
        filter.setRatings(new String[]{"T"});
        assertNull(DbUtils.FiltersAdapter.get("Night reads"));
        filter.setName("Night reads");
        DbUtils.FiltersAdapter.save(filter);
        Filter done = new Filter();
        done.setStatus(new String[]{"completed"});
        done.setName("Done");
        DbUtils.FiltersAdapter.save(done);

        Filter stored = DbUtils.FiltersAdapter.get("Night reads");
        assertArrayEquals(new String[]{"Fantasy", "Horror"}, stored.getGenres());
        assertArrayEquals(new String[]{"T"}, stored.getRatings());
        assertEquals(Arrays.asList("Night reads", "Done"), map(DbUtils.FiltersAdapter.getAll(), f -> f.getName()));
    }

    @Test
    public void blockedUsersBelongToTheSignedInUser() {
        DbUtils.saveAppUser(user("u1", "ann"));
        User troll = user("t1", "troll");
        // A chat partner is already stored (InboxChatsAdapter); blocking links that row.
        DbUtils.UsersAdapter.save(troll);
        assertTrue(DbUtils.getBlocked().isEmpty());
        assertFalse(DbUtils.isBlocked("t1"));

        DbUtils.addBlocked(troll);
        DbUtils.addBlocked(user("t2", "spammer"));
        DbUtils.addBlocked(user("T1", "troll")); // the same user again: nothing added
        assertTrue(DbUtils.isBlocked("t1"));
        assertEquals(Arrays.asList("troll", "spammer"), map(DbUtils.getBlocked(), u -> u.getUsername()));

        // Unblocking removes the link only; the user stays stored.
        DbUtils.removeBlocked(troll);
        assertFalse(DbUtils.isBlocked("t1"));
        assertEquals(Arrays.asList("spammer"), map(DbUtils.getBlocked(), u -> u.getUsername()));
        assertEquals("troll", DbUtils.UsersAdapter.get("t1").getUsername());
    }

    @Test
    public void followingAndFollowerRowsAnswerWhoFollowsWhom() {
        // UserActivity and CurrentUserRefreshIntentService store the signed-in user's lists.
        SubscriberDbHelper.saveMyFollowing("u1",
                ApiParser.parseListOfUsers(json("{'count':2,'results':[{'id':'a'},{'id':'b'}]}")));
        SubscriberDbHelper.saveMyFollowers("u1",
                ApiParser.parseListOfUsers(json("{'count':1,'results':[{'id':'c'}]}")));
        assertTrue(SubscriberDbHelper.isMyStar("u1", "a"));
        assertFalse(SubscriberDbHelper.isMyStar("u1", "c"));
        assertTrue(SubscriberDbHelper.isMyFan("u1", "c"));

        // Follow and unfollow clicks (SubscriberHelper).
        SubscriberDbHelper.saveNewFollowing("u1", user("c", "carl"));
        SubscriberDbHelper.deleteFollowing("u1", user("a", "anna"));
        assertTrue(SubscriberDbHelper.isMyStar("u1", "c"));
        assertFalse(SubscriberDbHelper.isMyStar("u1", "a"));

        // A refresh replaces the following rows only; an empty answer (null) clears them.
        SubscriberDbHelper.saveMyFollowing("u1", ApiParser.parseListOfUsers(json("{'count':1,'results':[{'id':'b'}]}")));
        assertFalse(SubscriberDbHelper.isMyStar("u1", "c"));
        assertTrue(SubscriberDbHelper.isMyStar("u1", "b"));
        assertTrue(SubscriberDbHelper.isMyFan("u1", "c"));
        SubscriberDbHelper.saveMyFollowing("u1", ApiParser.parseListOfUsers(json("{'count':0,'results':[]}")));
        SubscriberDbHelper.saveMyFollowers("u1", null);
        assertFalse(SubscriberDbHelper.isMyStar("u1", "b"));
        assertFalse(SubscriberDbHelper.isMyFan("u1", "c"));
    }
}
