/*
 * Robolectric tests that drive the rating dialog, the pro-version drawer entry and the story
 * stepper, and check which intent each action starts. Each test signs up a user, builds the
 * activity and clears the queue of started activities so that later reads see only intents caused
 * by the test. The rate helper and the button finder are shared by the tests, and every activity
 * is paused, stopped and destroyed at the end.
 */
package lorsanix.com.readupandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import lorsanix.com.readupandroid.ui.activity.MainActivity;
import lorsanix.com.readupandroid.ui.activity.WriteStoryActivity;

/** Rate the app, get the pro version, write a story. */
public class OtherJobsTest extends AppTestCase {

    /**
     * Opens the rating dialog from drawer entry 5 and checks its title and prompt. It sets the
     * stars, presses the given button and idles the main looper so the dismissal and any launch
     * have happened. It returns the next started intent, or null when the press started nothing,
     * so callers must have cleared the queue first.
     */
    private static Intent rate(MainActivity main, int stars, int button) {
        InboxJobsTest.clickDrawer(main, 5);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).startsWith("Rate ReadUp\nDo you enjoy ReadUp? Please give it a rating.\n"));
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(stars);
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!dialog.isShowing());
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void rateAppOpensMailUnderFourStarsAndTheStoreFromFour() {
        signUp("alice");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        // Without this, intents fired during setup would be returned by the first rate call and
        // break its null check.
        shadowOf(main).clearNextStartedActivities();

        // Five stars with the negative button leaves the rating, so no intent starts.
        assertNull(rate(main, 5, DialogInterface.BUTTON_NEGATIVE));
        // Three stars is under the threshold, so a feedback mail is composed; four stars (below)
        // is the first value that opens the store page instead.
        Intent mail = rate(main, 3, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support%40storyhub.example", mail.getDataString());
        assertEquals("ReadUp feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        Intent store = rate(main, 4, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.app", store.getDataString());
        c.pause().stop().destroy();
    }

    @Test
    public void proVersionItemOpensTheStorePage() {
        signUp("alice");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        shadowOf(main).clearNextStartedActivities();
        InboxJobsTest.clickDrawer(main, 6);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
        c.pause().stop().destroy();
    }

    /**
     * Depth-first search of the view tree for a Button whose text equals the given text exactly.
     * The first match in child order wins, and the result is null when no button matches.
     * contentEquals compares the CharSequence label without converting it to a String.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void writeStoryWalksFiveStepsFinishesAndCancelRestarts() {
        signUp("alice");
        ActivityController<WriteStoryActivity> c = Robolectric.buildActivity(WriteStoryActivity.class).setup();
        WriteStoryActivity activity = c.get();
        View steppers = activity.findViewById(R.id.steppers_view);
        String[] labels = {"Title", "Summary", "Cover", "Category", "Chapters"};
        // Parallel to labels; 0 marks the Cover and Category steps, which have no text field
        // filled here.
        int[] fields = {R.id.write_story_title_edit, R.id.write_story_resume_edit, 0, 0, R.id.write_story_chapter_text_edit};
        for (int i = 0; i < labels.length; i++) {
            // Each step change is posted, so the looper is drained before the header is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(texts(steppers), texts(steppers).startsWith(labels[i] + "\nStep " + (i + 1) + " of 5\n"));
            if (fields[i] != 0) ((EditText) steppers.findViewById(fields[i])).setText("My " + labels[i]);
            // The Cover step must launch an ACTION_PICK for a result when its choose control is
            // clicked.
            if (i == 2) {
                steppers.findViewById(R.id.write_story_cover_choose).performClick();
                assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
            }
            // The category is left empty: no step checks its field.
            button(steppers, i == 4 ? "Finish" : "Continue").performClick();
        }
        // After Finish the stepper stays on Chapters and shows the dev-version notice instead of
        // closing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(activity.getWindow().getDecorView()).contains("Dev version, finish"));
        assertTrue(texts(steppers).startsWith("Chapters\n"));

        // Cancel restarts a fresh WriteStoryActivity and finishes this one.
        button(steppers, "Cancel").performClick();
        assertEquals(WriteStoryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        c.pause().stop().destroy();
    }
}
