package lorsanix.com.readupandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import lorsanix.com.readupandroid.model.User;
import lorsanix.com.readupandroid.ui.activity.ReaderActivity;
import stubserver.StubServer;
import stubserver.Store;

/** Jobs 35 to 38: story info, and reading, adding, editing and deleting comments. */
public class CommentJobsTest extends AppTestCase {

    static Dialog dialog(ReaderActivity a, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("no dialog " + tag, f);
        return f.getDialog();
    }

    @Test
    public void job35_36_37_38_comments() {
        User u = signUp("com37");
        ActivityController<ReaderActivity> c = ReaderJobsTest.openReader("5");
        ReaderActivity a = c.get();
        System.out.println("INFO35:\n" + texts(ReaderJobsTest.page(a, 0)));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_comment));
        Dialog d = dialog(a, "TAG21");
        d.findViewById(R.id.fragment_comment_btn_positive).performClick();
        System.out.println("EMPTY toast " + ShadowToast.getTextOfLatestToast());
        ((EditText) d.findViewById(R.id.fragment_comment_input)).setText("Lovely umbrella");
        d.findViewById(R.id.fragment_comment_btn_positive).performClick();
        waitUntil("comment posted", () -> "Comment posted.".equals(ShadowToast.getTextOfLatestToast()));
        waitUntil("info refreshed", () -> texts(ReaderJobsTest.page(a, 0)).contains("1 comment"));
        System.out.println("INFO35b:\n" + texts(ReaderJobsTest.page(a, 0)));

        View chapter = ReaderJobsTest.page(a, 2);
        chapter.findViewById(R.id.chapter_content).performLongClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        shadowOf((ListView) menu.findViewById(R.id.dialog_list)).performItemClick(1);
        Dialog d2 = dialog(a, "TAG21");
        ((EditText) d2.findViewById(R.id.fragment_comment_input)).setText("Chapter two is best");
        d2.findViewById(R.id.fragment_comment_btn_positive).performClick();
        waitUntil("chapter comment", () -> {
            synchronized (StubServer.store()) {
                return StubServer.store().comments.size() == 2;
            }
        });
        synchronized (StubServer.store()) {
            for (Store.Comment cm : StubServer.store().comments.values()) System.out.println("C " + cm.id + " " + cm.chapterId + " " + cm.text);
        }
        chapter.findViewById(R.id.chapter_content).performLongClick();
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list)).performItemClick(0);
        Dialog list = dialog(a, "TAG22");
        waitUntil("chapter comments", () -> texts(list.findViewById(R.id.comments_recycler)).contains("Chapter two"));
        System.out.println("LIST chapter:\n" + texts(list.findViewById(R.id.comments_recycler)));
        a.getSupportFragmentManager().findFragmentByTag("TAG22");
        ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("TAG22")).dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_see_comments));
        Dialog list2 = dialog(a, "TAG22");
        waitUntil("story comments", () -> texts(list2.findViewById(R.id.comments_recycler)).contains("Lovely"));
        System.out.println("LIST story:\n" + texts(list2.findViewById(R.id.comments_recycler)));
        android.view.ViewGroup rows = list2.findViewById(R.id.comments_recycler);
        View mine = rows.getChildAt(0);
        System.out.println("ROW0 " + texts(mine) + " edit " + mine.findViewById(R.id.comment_edit_btn).getVisibility());
        mine.findViewById(R.id.comment_edit_btn).performClick();
        ((EditText) mine.findViewById(R.id.comment_edit)).setText("Lovely red umbrella");
        mine.findViewById(R.id.comment_edit_btn).performClick();
        waitUntil("updated", () -> "Comment updated.".equals(ShadowToast.getTextOfLatestToast()));
        System.out.println("AFTER EDIT:\n" + texts(rows));
        rows.getChildAt(1).findViewById(R.id.comment_delete_btn).performClick();
        waitUntil("deleted", () -> "Comment deleted.".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("AFTER DELETE:\n" + texts(rows));
        synchronized (StubServer.store()) {
            for (Store.Comment cm : StubServer.store().comments.values()) System.out.println("C2 " + cm.id + " " + cm.chapterId + " " + cm.text);
        }
        c.pause().stop().destroy();
    }
}
