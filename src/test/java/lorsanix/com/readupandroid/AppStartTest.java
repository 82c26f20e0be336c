/*
 * Checks both ways the app opens. With no stored user, the manifest's launcher is LoginActivity,
 * and it shows its form. After signUp leaves a user signed in, LoginActivity hands over to
 * MainActivity and finishes. MainActivity then builds the drawer, shows My Library, starts the
 * user refresh service and schedules a repeating alarm.
 */
package lorsanix.com.readupandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import lorsanix.com.readupandroid.ui.activity.LoginActivity;
import lorsanix.com.readupandroid.service.CurrentUserRefreshIntentService;
import lorsanix.com.readupandroid.ui.activity.MainActivity;
import lorsanix.com.readupandroid.ui.fragment.MyLibraryFragment;

/** The job "the app starts": the launcher opens the login form, or MainActivity for a stored user. */
public class AppStartTest extends AppTestCase {

    @Test
    public void launcherShowsLoginFormWithoutUser() {
        // The launch intent comes from the manifest through the package manager, so this test
        // fails if another activity becomes the launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        LoginActivity activity = open(LoginActivity.class, launch);
        waitUntil("login page", () -> activity.findViewById(R.id.login_username) != null);
        assertNotNull(activity.findViewById(R.id.login_password));
        assertNotNull(activity.findViewById(R.id.login_button));
    }

    @Test
    public void storedUserOpensMainActivityWithDrawer() {
        signUp("alice");
        LoginActivity login = open(LoginActivity.class, null);
        // With a stored user, LoginActivity's only visible effect is the MainActivity intent it
        // starts and its own finishing.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());

        MainActivity main = open(MainActivity.class, next);
        waitUntil("drawer", () -> main.findViewById(R.id.drawer_layout) != null);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        assertNotNull(drawer);
        RecyclerView drawerList = (RecyclerView) main.getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer).getView();
        // Position 0 is the user header, so more than one item means the menu rows have been added
        // after it.
        waitUntil("drawer items", () -> drawerList.getAdapter() != null && drawerList.getAdapter().getItemCount() > 1);
        // The signed-up username appears in the drawer's texts, which come from the header row.
        assertTrue(texts(drawerList).contains("alice"));
        waitUntil("My Library", () -> main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof MyLibraryFragment);
        assertEquals(CurrentUserRefreshIntentService.class.getName(),
                shadowOf(main.getApplication()).getNextStartedService().getComponent().getClassName());
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        // The refresh alarm repeats every 21600000 ms, which is six hours.
        assertEquals(21600000L, shadowOf(alarms).getNextScheduledAlarm().interval);
    }
}
