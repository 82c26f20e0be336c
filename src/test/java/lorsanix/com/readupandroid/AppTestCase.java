package lorsanix.com.readupandroid;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import bolts.Task;
import lorsanix.com.readupandroid.model.User;
import lorsanix.com.readupandroid.network.TokenHelper;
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

    @Before
    public void resetData() {
        StubServer.reset();
        AppData.clear();
    }

    /** Runs the main looper, where Ion and Bolts deliver, until the condition holds (20 s at most). */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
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

    /** Drops the bus subscribers that screens of earlier tests left registered (they would get this test's events). */
    @Before
    public void clearBus() throws ReflectiveOperationException {
        for (String name : new String[] {"handlersByType", "producersByType"}) {
            java.lang.reflect.Field f = com.squareup.otto.Bus.class.getDeclaredField(name);
            f.setAccessible(true);
            ((java.util.Map<?, ?>) f.get(lorsanix.com.readupandroid.provider.BusProvider.getBus())).clear();
        }
    }
}
