package lorsanix.com.readupandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import bolts.Task;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.ion.Ion;
import lorsanix.com.readupandroid.model.User;
import lorsanix.com.readupandroid.network.TokenHelper;
import lorsanix.com.readupandroid.ui.activity.MainActivity;
import lorsanix.com.readupandroid.util.AppData;
import stubserver.StubServer;

/**
 * Base of the app's tests: the backend stand-in runs in-process on its address, with its seed data
 * put back before each test, and the app runs under Robolectric against it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    /** A test class in another Robolectric sandbox (e.g. another GraphicsMode) starts its own server on the port. */
    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Before
    public void resetData() {
        StubServer.reset();
        AppData.clear();
    }

    /**
     * Runs the main looper, where Ion and Bolts deliver, until the condition holds (20 s at most).
     * Ion's selector thread is woken at each turn too: AndroidAsync 2.2.1 can lose the wakeup of a
     * task posted to it (its selectNow clears it), and then sleeps with the task queued until its
     * next timer (the request's own 30 s timeout) or the next post, so a request is not even sent.
     */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        AsyncServer ion = Ion.getDefault(RuntimeEnvironment.getApplication()).getServer();
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ion.isRunning()) ion.post(() -> { });
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Registers a user through the app's own registration call, which leaves them signed in. */
    protected static User signUp(String username) {
        Task<Object> task = TokenHelper.registerReadUpUserAsync("First", "Last", username + "@example.com",
                "secret1", username, "en_US", null);
        waitUntil("registration of " + username, task::isCompleted);
        assertTrue("registration failed: " + task.getResult() + " " + task.getError(), task.getResult() instanceof User);
        return (User) task.getResult();
    }

    /** The texts of the shown TextViews (buttons and fields included) under a view, one a line. */
    protected static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (text != null && text.length() > 0) sb.append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), sb);
        }
    }

    // Helpers of the account and settings jobs (AccountJobsTest, SettingsJobsTest)

    private static final List<ActivityController<?>> OPENED = new ArrayList<>();

    /** Starts an activity from its intent as the system does; it is closed after the test, so it leaves the bus. */
    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        return launch(type, intent).get();
    }

    /** As open, but gives the activity's controller. */
    protected static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = (intent == null ? Robolectric.buildActivity(type) : Robolectric.buildActivity(type, intent)).setup();
        OPENED.add(controller);
        return controller;
    }

    @After
    public void closeOpened() {
        for (ActivityController<?> controller : OPENED) {
            try {
                if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished or destroyed by the test
            }
        }
        OPENED.clear();
    }

    /** Signs a new user up and opens MainActivity as after sign-in; waits for the drawer header. */
    protected MainActivity openMain(String username) {
        signUp(username);
        MainActivity main = open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        waitUntil("drawer header", () -> drawerRow(main, 0) != null);
        return main;
    }

    /** The drawer's row at an adapter position (0 is the user header), scrolled into view. */
    protected static View drawerRow(MainActivity main, int position) {
        RecyclerView list = (RecyclerView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 1000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** The texts of the dialog on screen, or "" when none shows. */
    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
    }

    /** PNG bytes of a small picture in one colour. */
    protected static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Answers the activity's gallery pick (ACTION_PICK) with a picture file, as the gallery app does. */
    protected static void pickPicture(Activity activity, int color) throws IOException {
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File file = new File(activity.getCacheDir(), "picked-" + Integer.toHexString(color) + ".png");
        Files.write(file.toPath(), png(color));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Drops the bus subscribers that screens of earlier tests left registered (they would get this test's events). */
    @Before
    public void clearBus() throws ReflectiveOperationException {
        for (String name : new String[] {"handlersByType", "producersByType"}) {
            java.lang.reflect.Field f = com.squareup.otto.Bus.class.getDeclaredField(name);
            f.setAccessible(true);
            ((java.util.Map<?, ?>) f.get(lorsanix.com.readupandroid.provider.BusProvider.getBus())).clear();
        }
    }

    // Helpers of the screens under MainActivity (browse and search jobs).

    /**
     * Starts an activity from its intent (or a plain one); it is closed again after the test. The
     * user has seen the drawer before, so it starts closed (Robolectric runs no drawer animation).
     */
    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        RuntimeEnvironment.getApplication().getSharedPreferences("ReadUpPreferences", 0).edit()
                .putBoolean("navigation_drawer_learned", true).commit();
        return open(type, intent);
    }

    /** MainActivity for the signed-in user, with the drawer row of this position clicked. */
    protected static MainActivity openDrawerItem(int position) {
        MainActivity main = start(MainActivity.class, null);
        clickDrawerItem(main, position);
        return main;
    }

    protected static void clickDrawerItem(MainActivity main, int position) {
        RecyclerView drawer = (RecyclerView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        rowAt(drawer, position + 1).findViewById(R.id.drawer_item_layout).performClick();
    }

    /** The screen shown in the main container, once it is of this class. */
    protected static <T extends Fragment> T screen(MainActivity main, Class<T> type) {
        waitUntil(type.getSimpleName(), () -> type.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.main_container)));
        return type.cast(main.getSupportFragmentManager().findFragmentById(R.id.main_container));
    }

    /** The row at this adapter position, scrolled into view; null once the list is shorter. */
    protected static View rowAt(RecyclerView list, int position) {
        list.scrollToPosition(position);
        waitUntil("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null
                || position >= list.getAdapter().getItemCount());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** The first row whose texts contain this text. */
    protected static View rowWith(RecyclerView list, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = rowAt(list, i);
            if (row != null && texts(row).contains(text)) return row;
        }
        throw new AssertionError("no row shows " + text);
    }

    /** The texts of all rows of a list, scrolled through one by one. */
    protected static String rows(RecyclerView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = rowAt(list, i);
            if (row != null) sb.append(texts(row));
        }
        return sb.toString();
    }

    /** Clicks an item of the activity's toolbar menu the way a tap does. */
    protected static void clickMenuItem(Activity activity, int toolbarId, int itemId) {
        Toolbar toolbar = activity.findViewById(toolbarId);
        waitUntil("menu item", () -> toolbar.getMenu().findItem(itemId) != null);
        assertTrue(toolbar.getMenu().performIdentifierAction(itemId, 0));
    }
}
