/*
 * Robolectric tests for the profile, settings, terms and feedback screens reached from
 * MainActivity's drawer and the profile screen. They run with native graphics so that an uploaded
 * picture can be decoded and its pixels checked. Changes are checked in three places: in the stub
 * server's records (read under the store lock), in DbUtils' local user and in SharedPreferences.
 * downloadStory runs one story update and compares the notification count before and after it,
 * which shows whether the notification setting took effect. The helpers open drawer rows by index
 * and wait for each screen to be ready before a test acts on it.
 */
package lorsanix.com.readupandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;

import bolts.Task;
import lorsanix.com.readupandroid.model.Story;
import lorsanix.com.readupandroid.ui.activity.MainActivity;
import lorsanix.com.readupandroid.ui.activity.ReaderActivity;
import lorsanix.com.readupandroid.ui.activity.UserActivity;
import lorsanix.com.readupandroid.util.AppData;
import lorsanix.com.readupandroid.util.DbUtils;
import lorsanix.com.readupandroid.util.StoryUtils;
import stubserver.StubServer;
import stubserver.Store;

/** Profile picture and details, app and reader settings, terms of use, feedback. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsJobsTest extends AppTestCase {

    /**
     * The application context, used for strings, preferences and system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static Store.User me() {
        synchronized (StubServer.store()) {
            // Finds the server record of the signed-in user by the id AppData holds.
            return StubServer.store().users.get(Integer.parseInt(AppData.getCurrentId()));
        }
    }

    /** The drawer avatar opens the own profile. */
    private UserActivity openOwnProfile(MainActivity main) {
        // Drawer row 0 is the header, which holds the account avatar.
        drawerRow(main, 0).findViewById(R.id.drawer_account_image).performClick();
        return openProfile(shadowOf(main).getNextStartedActivity());
    }

    private UserActivity openProfile(Intent intent) {
        UserActivity profile = open(UserActivity.class, intent);
        // The profile counts as loaded once its content view is visible.
        waitUntil("profile", () -> profile.findViewById(R.id.user_content).getVisibility() == View.VISIBLE);
        return profile;
    }

    /** Drawer position 7, the eighth row under the header. */
    private View openSettings(MainActivity main) {
        // Row 0 is the header, so drawer position 7 is row 8.
        drawerRow(main, 8).findViewById(R.id.drawer_item_layout).performClick();
        // The settings screen is recognised by its feedback row appearing in the main container.
        waitUntil("settings", () -> main.findViewById(R.id.settings_feedback) != null);
        return main.findViewById(R.id.main_container);
    }

    @Test
    public void changeProfilePicture() throws Exception {
        MainActivity main = openMain("gina");
        // The header button opens a PopupMenu. Its listener is called directly with the
        // edit-picture item.
        drawerRow(main, 0).findViewById(R.id.button_text_button).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_edit_picture));
        pickPicture(main, Color.GREEN);
        // Both the server record and the local user must have the picture before its name is
        // compared.
        waitUntil("picture on the server and on the device", () -> me().picture != null && DbUtils.getAppUser().getProfileImageUrl() != null);
        String first = me().picture;
        // The local URL ends with the folder path followed by the file name stored on the server.
        assertTrue(DbUtils.getAppUser().getProfileImageUrl().endsWith("/pictures/user_profile_images/" + first));
        waitUntil("new avatar in the drawer, served by the stand-in",
                () -> ((ImageView) drawerRow(main, 0).findViewById(R.id.drawer_account_image)).getDrawable() instanceof GlideDrawable);

        UserActivity profile = openOwnProfile(main);
        // On the own profile, tapping the avatar starts the picker directly, without a menu.
        profile.findViewById(R.id.user_account_image).performClick();
        pickPicture(profile, Color.YELLOW);
        // A new file name shows the second upload replaced the first.
        waitUntil("second picture on the server", () -> !first.equals(me().picture));
        byte[] served;
        synchronized (StubServer.store()) {
            served = StubServer.store().pictures.get("user_profile_images/" + me().picture);
        }
        // The bytes the server stored are decoded, and pixel (20,20) must be yellow: red and green
        // above 240, blue below 20.
        int pixel = BitmapFactory.decodeByteArray(served, 0, served.length).getPixel(20, 20);
        assertTrue("the yellow picture", Color.red(pixel) > 240 && Color.green(pixel) > 240 && Color.blue(pixel) < 20);
    }

    @Test
    public void ownProfileWithoutPictureShowsThePlaceholderToTap() {
        UserActivity profile = openOwnProfile(openMain("hana"));
        // With no picture uploaded, the avatar still shows a placeholder drawable.
        assertNotNull(((ImageView) profile.findViewById(R.id.user_account_image)).getDrawable());
    }

    @Test
    public void editProfileDetails() {
        MainActivity main = openMain("ivy");
        UserActivity profile = openOwnProfile(main);
        View fab = profile.findViewById(R.id.user_action_button);
        // Each about_* group holds its EditText as child 0.
        EditText username = (EditText) ((ViewGroup) profile.findViewById(R.id.about_username)).getChildAt(0);

        username.setText("");
        fab.performClick();
        // An empty username is rejected with the field_empty message before anything is saved.
        waitUntil("empty username toast", () -> app.getString(R.string.field_empty, app.getString(R.string.about_username)).equals(ShadowToast.getTextOfLatestToast()));
        username.setText("inkwell");
        fab.performClick();
        // A taken username is rejected, and the server's message is shown as a toast.
        waitUntil("field error toast", () -> "This username is already used.".equals(ShadowToast.getTextOfLatestToast()));

        username.setText("ivy.stone");
        ((EditText) ((ViewGroup) profile.findViewById(R.id.about_firstname)).getChildAt(0)).setText("Ivy");
        ((EditText) ((ViewGroup) profile.findViewById(R.id.about_lastname)).getChildAt(0)).setText("Stone");
        fab.performClick();
        waitUntil("saved toast", () -> app.getString(R.string.profile_updated_success).equals(ShadowToast.getTextOfLatestToast()));
        // The title shows the username with its first letter capitalised, while the server and the
        // local user keep it as typed.
        assertEquals("Ivy.stone", ((TextView) profile.findViewById(R.id.user_title)).getText().toString());
        Store.User ivy = me();
        assertEquals("ivy.stone", ivy.username);
        assertEquals("Ivy", ivy.firstname);
        assertEquals("Stone", ivy.lastname);
        assertEquals("ivy.stone", DbUtils.getAppUser().getUsername());
    }

    @Test
    public void appAndReaderSettings() {
        MainActivity main = openMain("jack");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Before Settings was ever opened, story updates notify, as the Settings screen shows
        assertTrue(downloadStory("1"));

        View settings = openSettings(main);
        SharedPreferences prefs = app.getSharedPreferences("ReadUpPreferences", 0);
        // The defaults are notifications on, keep screen on on and dark mode off. Each click below
        // flips one of them.
        assertTrue(((CheckBox) settings.findViewById(R.id.settings_notifications)).isChecked());
        assertTrue(((CheckBox) settings.findViewById(R.id.settings_screen_on)).isChecked());
        assertFalse(((CheckBox) settings.findViewById(R.id.settings_dark_mode)).isChecked());
        settings.findViewById(R.id.settings_notifications).performClick();
        settings.findViewById(R.id.settings_screen_on).performClick();
        settings.findViewById(R.id.settings_dark_mode).performClick();
        settings.findViewById(R.id.font_size_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.large_font_size).performClick();
        settings.findViewById(R.id.font_style_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.courier_font_style).performClick();
        assertEquals("Large", ((TextView) settings.findViewById(R.id.font_size_selected)).getText().toString());
        assertEquals("Courier New", ((TextView) settings.findViewById(R.id.font_type_selected)).getText().toString());
        // The font style is stored by its style name, not by the label shown.
        assertEquals("AppFontCourier", prefs.getString("ReaderFontType", null));
        assertFalse(prefs.getBoolean("SettingsNotifications", true));
        // With notifications off, an update posts nothing, so only the one from the first download
        // remains.
        assertFalse(downloadStory("2"));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        ReaderActivity reader = open(ReaderActivity.class, new Intent(app, ReaderActivity.class).putExtra(ReaderActivity.STORY_ID_KEY, "1"));
        waitUntil("chapter text", () -> reader.findViewById(R.id.chapter_content) != null
                && ((TextView) reader.findViewById(R.id.chapter_content)).getText().length() > 0);
        TextView chapter = reader.findViewById(R.id.chapter_content);
        // The reader applies the saved settings: the large text size, white text for dark mode,
        // and no keep-screen-on flag.
        assertEquals(app.getResources().getDimension(R.dimen.text_large), chapter.getTextSize(), 0.01);
        assertEquals(Color.WHITE, chapter.getCurrentTextColor());
        assertEquals(0, reader.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void readerAndCommentsTakeTheSettingsDefaultsBeforeSettingsIsOpened() {
        // A new user who never opened Settings still gets the default reader behaviour.
        signUp("lena");
        CommentJobsTest.comment(null, 1, "Tea time");
        // A fixed local time makes the time label in the comment list predictable.
        CommentJobsTest.serverComment("Tea time").updatedAt = LocalDateTime.of(2026, 3, 7, 14, 5).atZone(ZoneId.systemDefault()).toEpochSecond();
        ActivityController<ReaderActivity> c = ReaderJobsTest.openReader("5");
        ReaderActivity reader = c.get();
        assertTrue((reader.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The page handles the volume key, so key paging is on by default.
        assertTrue(ReaderJobsTest.page(reader, 1).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.action_see_comments));
        CommentJobsTest.commentList(reader, "14:05 - 03/07");
        // The controller is taken through the rest of the lifecycle so the reader does not outlive
        // the test.
        c.pause().stop().destroy();
    }

    /** A story update as the library sync makes it; true when it posted a notification. */
    private boolean downloadStory(String id) {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        int before = shadowOf(notifications).getAllNotifications().size();
        Story story = new Story();
        story.setId(id);
        // The Story carries only an id, and the true flag is passed the way the library sync
        // passes it.
        Task<Void> task = StoryUtils.downloadStoryAsync(app, true, story);
        waitUntil("story " + id, task::isCompleted);
        return shadowOf(notifications).getAllNotifications().size() > before;
    }

    @Test
    public void readTermsOfUse() throws Exception {
        View settings = openSettings(openMain("kate"));
        settings.findViewById(R.id.settings_terms_of_use).performClick();
        WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_webview);
        // The terms dialog loads the bundled asset into its WebView, and the asset itself is
        // checked for its heading.
        assertEquals("file:///android_asset/html/TermsOfUse_20160209.html", shadowOf(page).getLastLoadedUrl());
        try (InputStream in = app.getAssets().open("html/TermsOfUse_20160209.html")) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>ReadUp terms of use</h1>"));
        }
    }

    @Test
    public void sendFeedback() {
        MainActivity main = openMain("liam");
        openSettings(main).findViewById(R.id.settings_feedback).performClick();
        Intent browser = shadowOf(main).getNextStartedActivity();
        // Feedback is handed off as an ACTION_VIEW intent for a browser instead of being shown
        // inside the app.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://feedback.example/", browser.getDataString());
    }
}
