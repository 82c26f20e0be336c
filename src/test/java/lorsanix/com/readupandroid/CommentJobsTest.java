/*
 * Robolectric tests that drive ReaderActivity against a stub server to check the story info page
 * and comments on stories and chapters: reading, posting, editing and deleting them. The static
 * helpers seed and query comments directly in the shared stub store, each holding that store's
 * lock. Other helpers open the comment-writing dialog (tag TAG21) or the comment-list dialog
 * (TAG22) and wait for the app's asynchronous answer, shown as a toast or as rows in the list.
 * Each test signs up a fresh user, opens a reader for story 5 or 4 and destroys every controller
 * it opened.
 */
package lorsanix.com.readupandroid;

import static lorsanix.com.readupandroid.LibraryJobsTest.dialog;
import static lorsanix.com.readupandroid.ReaderJobsTest.openReader;
import static lorsanix.com.readupandroid.ReaderJobsTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import lorsanix.com.readupandroid.model.User;
import lorsanix.com.readupandroid.ui.activity.ReaderActivity;
import lorsanix.com.readupandroid.ui.activity.UserActivity;
import lorsanix.com.readupandroid.util.DbUtils;
import stubserver.Store;
import stubserver.StubServer;

/** Story info, and reading, adding, editing and deleting comments. */
public class CommentJobsTest extends AppTestCase {

    /**
     * Puts a comment for story 5 straight into the stub store, without going through the app. A
     * null chapterId makes it a comment on the whole story, as test 105 confirms for a comment
     * posted from the story menu.
     */
    static void comment(Integer chapterId, int authorId, String text) {
        synchronized (StubServer.store()) {
            Store.Comment c = new Store.Comment();
            c.id = StubServer.store().newId();
            c.storyId = 5;
            c.chapterId = chapterId;
            c.authorId = authorId;
            c.text = text;
            StubServer.store().comments.put(c.id, c);
        }
    }

    /**
     * Returns the first stored comment whose text matches exactly, or null if none does; the
     * delete test relies on the null. If two comments share a text, the one returned depends on
     * the map's iteration order.
     */
    static Store.Comment serverComment(String text) {
        synchronized (StubServer.store()) {
            for (Store.Comment c : StubServer.store().comments.values()) if (c.text.equals(text)) return c;
            return null;
        }
    }

    /**
     * Reads story 5's summary from the store, so the info page can be compared with it without the
     * text being written into the test.
     */
    static String resume5() {
        synchronized (StubServer.store()) {
            return StubServer.store().stories.get(5).resume;
        }
    }

    /** Long-presses a chapter's text and picks "See the comments" (0) or "Write a comment" (1). */
    static void chapterMenu(ReaderActivity a, int page, int choice) {
        // Page 0 is the info page and chapters follow from page 1. The long press opens a list
        // dialog, and the latest dialog is the one clicked.
        page(a, page).findViewById(R.id.chapter_content).performLongClick();
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list)).performItemClick(choice);
    }

    static String post(ReaderActivity a, String text) {
        Dialog d = dialog(a, "TAG21");
        ((EditText) d.findViewById(R.id.fragment_comment_input)).setText(text);
        // Clears the previous toast so the wait below ends on the answer to this submission, not
        // on an earlier one.
        ShadowToast.reset();
        d.findViewById(R.id.fragment_comment_btn_positive).performClick();
        waitUntil("the answer to " + text, () -> getTextOfLatestToast() != null);
        return getTextOfLatestToast();
    }

    /**
     * Comments load asynchronously, so this waits until some row shows the given text before
     * handing back the rows.
     */
    static ViewGroup commentList(ReaderActivity a, String shown) {
        ViewGroup rows = dialog(a, "TAG22").findViewById(R.id.comments_recycler);
        waitUntil("comments showing " + shown, () -> texts(rows).contains(shown));
        return rows;
    }

    static void closeList(ReaderActivity a) {
        ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("TAG22")).dismiss();
        // Runs the pending dismissal on the main looper so the fragment is gone before the next
        // dialog or fragment lookup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storyInfo_addCommentsRefreshInfo() {
        signUp("com35");
        ActivityController<ReaderActivity> c = openReader("5");
        ReaderActivity a = c.get();
        String info = texts(page(a, 0));
        assertTrue(info, info.startsWith("Mr Darcy's Umbrella\nAuthor\nJane Austen\nFan fiction ID: 1002\nStatus: Complete\nLast updated: "));
        assertTrue(info, info.contains("\n2 chapters\n") && info.contains(" views\nCategory\nPride and Prejudice\nLanguage: en_US\nRating: K\nSummary\n"));
        assertTrue(info.endsWith("Summary\n" + resume5() + "\n"));
        // Before any comment exists, the info page shows no comment count at all.
        assertTrue(info, !info.contains("comment"));

        // On the story, from the menu: an empty comment is refused first.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_comment));
        // Submits with the input still empty; the app must refuse with a toast and post nothing.
        dialog(a, "TAG21").findViewById(R.id.fragment_comment_btn_positive).performClick();
        assertEquals("Please write a comment first.", getTextOfLatestToast());
        assertEquals("Comment posted.", post(a, "Lovely umbrella"));
        assertNull(serverComment("Lovely umbrella").chapterId);
        // After the first comment the count reads singular, "1 comment"; after the second, plural.
        waitUntil("info refreshed", () -> texts(page(a, 0)).contains("\n1 comment\n"));

        // On chapter 2 (id 12), from a long press on its text.
        chapterMenu(a, 2, 1);
        assertEquals("Comment posted.", post(a, "Chapter two is best"));
        assertEquals(Integer.valueOf(12), serverComment("Chapter two is best").chapterId);
        waitUntil("info refreshed again", () -> texts(page(a, 0)).contains("\n2 comments\n"));
        c.pause().stop().destroy();
    }

    @Test
    public void commentKeepsTheLibraryAsItIsAndTheTagsShown() {
        User u = signUp("com37");
        ActivityController<ReaderActivity> online = openReader("4");
        online.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_comment));
        assertEquals("Comment posted.", post(online.get(), "Read online"));
        waitUntil("info refreshed", () -> texts(page(online.get(), 0)).contains("\n1 comment\n"));
        // Commenting on a story that is not in the library must not create a local story row.
        assertNull(DbUtils.StoriesAdapter.get("4"));
        online.pause().stop().destroy();

        // Story 5 is placed in the user's server library and the library screen is opened once,
        // before the tag is added from the reader.
        LibraryJobsTest.serverLibrary(u, 5);
        LibraryJobsTest.open(null, "Mr Darcy").pause().stop().destroy();
        ActivityController<ReaderActivity> tagged = openReader("5");
        tagged.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_tag));
        assertEquals("Tag added.", LibraryJobsTest.addTag(tagged.get(), "rainy"));
        tagged.pause().stop().destroy();
        ActivityController<ReaderActivity> c = openReader("5");
        c.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_comment));
        assertEquals("Comment posted.", post(c.get(), "Stored"));
        waitUntil("info refreshed", () -> texts(page(c.get(), 0)).contains("\n1 comment\n"));
        // The info refresh after posting must still show the tag added earlier.
        assertEquals("Tags\nrainy\n", texts(page(c.get(), 0).findViewById(R.id.info_tags)));
        c.pause().stop().destroy();
    }

    @Test
    public void readCommentsOfStoryAndChapter() {
        signUp("com36");
        // Seeds one story-level comment by author 1 and one by author 3 on chapter 12.
        comment(null, 1, "What a read");
        comment(12, 3, "The rain scene!");
        ActivityController<ReaderActivity> c = openReader("5");
        ReaderActivity a = c.get();

        // From the count on the info page: both comments, with their authors, and no edit buttons.
        page(a, 0).findViewById(R.id.info_story_comments).performClick();
        ViewGroup rows = commentList(a, "The rain scene!");
        // The story-level comment is listed first. Neither comment belongs to the signed-in user,
        // so both rows hide their edit and delete buttons.
        assertEquals("inkwell\nWhat a read\nnightowl\nThe rain scene!\n", texts(rows));
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.comment_edit_btn).getVisibility());
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.comment_delete_btn).getVisibility());
        rows.getChildAt(1).findViewById(R.id.comment_author_name).performClick();
        Intent user = shadowOf(a).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), user.getComponent().getClassName());
        // Tapping an author opens that user's profile, with the author id passed as a string.
        assertEquals("3", user.getStringExtra("USER_ID_KEY"));
        closeList(a);

        // A chapter's comments, from a long press; chapter 1 has none.
        chapterMenu(a, 2, 0);
        assertEquals("nightowl\nThe rain scene!\n", texts(commentList(a, "rain")));
        closeList(a);
        chapterMenu(a, 1, 0);
        // A chapter without comments shows a toast instead of the list, so no TAG22 fragment is
        // added (checked below after idling).
        waitUntil("empty chapter", () -> "No comments on this chapter yet.".equals(getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(a.getSupportFragmentManager().findFragmentByTag("TAG22"));

        // A story with no comments, from the menu.
        ActivityController<ReaderActivity> c4 = openReader("4");
        c4.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_see_comments));
        waitUntil("empty story", () -> "No comments on this story yet.".equals(getTextOfLatestToast()));
        c.pause().stop().destroy();
        c4.pause().stop().destroy();
    }

    @Test
    public void editAndDeleteMyComments() {
        signUp("com38");
        ActivityController<ReaderActivity> c = openReader("5");
        ReaderActivity a = c.get();
        // Seeded after the reader opened; the list is fetched when it is shown, so this comment
        // still appears, as row 0.
        comment(null, 1, "What a read");
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_comment));
        assertEquals("Comment posted.", post(a, "Lovely umbrella"));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_comment));
        assertEquals("Comment posted.", post(a, "Second thoughts"));

        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_see_comments));
        ViewGroup rows = commentList(a, "Second thoughts");
        // Rows follow the order of creation: the seeded comment, then "Lovely umbrella", then
        // "Second thoughts".
        View mine = rows.getChildAt(1);
        assertEquals("com38\nLovely umbrella\n", texts(mine));
        assertEquals(View.VISIBLE, mine.findViewById(R.id.comment_edit_btn).getVisibility());
        // The first click on the edit button opens the inline editor; the second click after the
        // text change saves it.
        mine.findViewById(R.id.comment_edit_btn).performClick();
        ((EditText) mine.findViewById(R.id.comment_edit)).setText("Lovely red umbrella");
        mine.findViewById(R.id.comment_edit_btn).performClick();
        waitUntil("updated", () -> "Comment updated.".equals(getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idle();
        // The row is redrawn with the new text only after the main looper runs the update.
        assertEquals("com38\nLovely red umbrella\n", texts(rows.getChildAt(1)));
        assertEquals("Lovely red umbrella", serverComment("Lovely red umbrella").text);

        // Row 2 is "Second thoughts"; after deletion only the first two rows remain, and the store
        // no longer holds that comment.
        rows.getChildAt(2).findViewById(R.id.comment_delete_btn).performClick();
        waitUntil("deleted", () -> "Comment deleted.".equals(getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("inkwell\nWhat a read\ncom38\nLovely red umbrella\n", texts(rows));
        assertNull(serverComment("Second thoughts"));
        c.pause().stop().destroy();
    }
}
