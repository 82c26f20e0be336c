/*
 * Robolectric tests that drive the account screens through their real views and check the result
 * in two places: the server's records in StubServer.store(), and the local user kept by DbUtils
 * and AppData. The helpers at the top set up each case: a user that exists only on the server, the
 * view of a LoginActivity pager page, and a check that login handed over to MainActivity. Server
 * replies arrive asynchronously, so each step that waits on the server goes through waitUntil
 * rather than a plain assert. Every read of the store holds the store's monitor.
 */
package lorsanix.com.readupandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.Process;
import android.util.Log;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Locale;

import com.koushikdutta.ion.Ion;

import lorsanix.com.readupandroid.gcm.GcmIntentService;
import lorsanix.com.readupandroid.ui.BaseApplication;
import lorsanix.com.readupandroid.ui.activity.LoginActivity;
import lorsanix.com.readupandroid.ui.activity.MainActivity;
import lorsanix.com.readupandroid.ui.fragment.LoginFragment;
import lorsanix.com.readupandroid.ui.fragment.RegistrationFragment;
import lorsanix.com.readupandroid.util.AppData;
import lorsanix.com.readupandroid.util.DbUtils;
import lorsanix.com.readupandroid.util.GcmUtils;
import stubserver.StubServer;
import stubserver.Store;
import timber.log.Timber;

/** Register, log in, Facebook sign-in, forgotten password, stay signed in, log out. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountJobsTest extends AppTestCase {

    /**
     * The one application context serves for intents, deleting the database and configuring Ion's
     * default client.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A user registered on another device: known to the server, nothing stored here. */
    private void registeredElsewhere(String username) {
        // The account is created first and the local database file and AppData are wiped
        // afterwards, so the user exists only in the server's store and the next login must fetch
        // everything.
        signUp(username);
        app.deleteDatabase("Application.db");
        AppData.clear();
    }

    private LoginActivity openLogin() {
        return open(LoginActivity.class, new Intent(app, LoginActivity.class));
    }

    private static View page(LoginActivity activity, Class<? extends Fragment> type) {
        // Returns the view of the first fragment of the given type; when none is attached, the
        // AssertionError fails the test with the page's class name.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return f.getView();
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static void type(View page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    private static boolean startedMain(LoginActivity activity) {
        // peekNextStartedActivity leaves the intent queued, so the logOut test can still take it
        // later with getNextStartedActivity. The result is true only once MainActivity was started
        // and the login activity is finishing.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(MainActivity.class.getName()) && activity.isFinishing();
    }

    private static Store.User serverUser(String username) {
        // The same monitor is held for every store access in this file, so a read never sees a
        // half-applied server write.
        synchronized (StubServer.store()) {
            return StubServer.store().userByName(username);
        }
    }

    @Test
    public void registerWithPictureAndCountry() throws Exception {
        registeredElsewhere("taken");
        LoginActivity login = openLogin();
        page(login, LoginFragment.class).findViewById(R.id.login_registration_btn).performClick();
        // The registration button moves the pager to page index 1, where RegistrationFragment
        // lives.
        assertEquals(1, ((ViewPager) login.findViewById(R.id.login_view_pager)).getCurrentItem());
        View form = page(login, RegistrationFragment.class);

        form.findViewById(R.id.registration_button).performClick();
        // An empty form is rejected before any request; the failure message carries the whole
        // dialog text.
        assertTrue(dialogText(), dialogText().contains(login.getString(R.string.register_error_fill_form_text)));

        type(form, R.id.registration_username, "taken");
        type(form, R.id.registration_email, "ann@example.com");
        type(form, R.id.registration_first_name, "Ann");
        type(form, R.id.registration_last_name, "Lee");
        type(form, R.id.registration_password, "secret1");
        // Passwords that differ are rejected locally; the username is still the taken one, but no
        // server call is made yet.
        type(form, R.id.registration_confirm_password, "secret2");
        form.findViewById(R.id.registration_button).performClick();
        assertTrue(dialogText().contains(login.getString(R.string.login_error_password_match)));

        type(form, R.id.registration_confirm_password, "secret1");
        form.findViewById(R.id.registration_button).performClick();
        // With matching passwords the request is sent, and only the server's reply can report the
        // taken username, hence the wait.
        waitUntil("used username dialog", () -> dialogText().contains(login.getString(R.string.register_error_username_used)));
        type(form, R.id.registration_username, "ann");
        type(form, R.id.registration_email, "taken@example.com");
        form.findViewById(R.id.registration_button).performClick();
        // The username is now free, so the server's next rejection is for the email.
        waitUntil("used email dialog", () -> dialogText().contains(login.getString(R.string.register_error_email_used)));

        type(form, R.id.registration_email, "ann@example.com");
        form.findViewById(R.id.registration_choose_picture).performClick();
        pickPicture(login, Color.RED);
        // The picture arrives asynchronously, so the test waits for the drawable before
        // submitting.
        waitUntil("the chosen picture", () -> ((ImageView) form.findViewById(R.id.registration_profile_picture)).getDrawable() != null);
        Spinner country = form.findViewById(R.id.registration_location);
        // The spinner's items are Locale objects; the loop has no break and selects the entry
        // equal to Locale.FRANCE.
        for (int i = 0; i < country.getCount(); i++) if (Locale.FRANCE.equals(country.getItemAtPosition(i))) country.setSelection(i);
        form.findViewById(R.id.registration_button).performClick();
        waitUntil("MainActivity", () -> startedMain(login));

        Store.User ann = serverUser("ann");
        assertEquals("ann@example.com", ann.email);
        assertEquals("Ann", ann.firstname);
        // Locale.FRANCE is stored by its language_COUNTRY form, "fr_FR".
        assertEquals("fr_FR", ann.locale);
        // An account made through this form has type "0"; the Facebook account below gets "1".
        assertEquals("0", ann.accountType);
        assertNotNull("the picture is stored", ann.picture);
        assertEquals("ann", DbUtils.getAppUser().getUsername());
    }

    @Test
    public void logInWithUsernameAndPassword() {
        registeredElsewhere("bob");
        LoginActivity login = openLogin();
        View form = page(login, LoginFragment.class);
        form.findViewById(R.id.login_button).performClick();
        assertTrue(dialogText().contains(login.getString(R.string.login_error_fill)));
        // The Google button has no action, and stays hidden
        assertEquals(View.GONE, form.findViewById(R.id.login_google_btn).getVisibility());

        type(form, R.id.login_username, "nobody");
        type(form, R.id.login_password, "secret1");
        form.findViewById(R.id.login_button).performClick();
        // A username the server does not know and a wrong password for a known one give two
        // different dialogs.
        waitUntil("unknown user dialog", () -> dialogText().contains(login.getString(R.string.login_error_inexistent)));
        type(form, R.id.login_username, "bob");
        type(form, R.id.login_password, "wrong");
        form.findViewById(R.id.login_button).performClick();
        waitUntil("wrong password dialog", () -> dialogText().contains(login.getString(R.string.login_error_form)));

        type(form, R.id.login_password, "secret1");
        form.findViewById(R.id.login_button).performClick();
        waitUntil("MainActivity", () -> startedMain(login));
        assertEquals("bob", DbUtils.getAppUser().getUsername());
        // Login fills both the database row and the in-memory AppData user.
        assertEquals("bob", AppData.getCurrentUser().getUsername());
    }

    @Test
    public void facebookSignUpThenLogIn() {
        System.setProperty("facebook.stub.email", "");
        try {
            LoginActivity noEmail = openLogin();
            page(noEmail, LoginFragment.class).findViewById(R.id.login_facebook_button).performClick();
            // The property is set only for this block and cleared in finally, so later steps and
            // tests never see it, even when the wait times out.
            waitUntil("no email dialog", () -> dialogText().contains(noEmail.getString(R.string.login_error_no_facebook_email)));
        } finally {
            System.clearProperty("facebook.stub.email");
        }
        closeOpened();
        // The Facebook picture comes from the stand-in's picture store (recette platform)
        synchronized (StubServer.store()) {
            // The picture is put in the server's picture store under this key before sign-up,
            // which is what the upload check below relies on.
            StubServer.store().pictures.put("facebook/100000000000001/picture", png(Color.BLUE));
        }
        // After a rotation, on the login page the pager has restored.
        ActivityController<LoginActivity> rotated = launch(LoginActivity.class, new Intent(app, LoginActivity.class));
        // recreate() replaces the activity, so get() must be called after it to click on the new
        // instance's restored pager.
        rotated.recreate();
        LoginActivity first = rotated.get();
        page(first, LoginFragment.class).findViewById(R.id.login_facebook_button).performClick();
        waitUntil("MainActivity after sign-up", () -> startedMain(first));
        Store.User jane = serverUser("JaneDoe");
        assertEquals("jane.doe@example.com", jane.email);
        // "1" marks the Facebook account type, with the Facebook uid kept beside it.
        assertEquals("1", jane.accountType);
        assertEquals("100000000000001", jane.facebookUid);
        assertNotNull("the Facebook picture is uploaded", jane.picture);

        // Second time, after the local data is gone: a login with the stored password
        closeOpened();
        // With the local data gone, the second Facebook click must end in a login to the existing
        // account.
        app.deleteDatabase("Application.db");
        AppData.clear();
        LoginActivity second = openLogin();
        page(second, LoginFragment.class).findViewById(R.id.login_facebook_button).performClick();
        waitUntil("MainActivity after login", () -> startedMain(second));
        assertEquals("JaneDoe", DbUtils.getAppUser().getUsername());
        synchronized (StubServer.store()) {
            // Exactly one server user named JaneDoe shows that the second click logged in rather
            // than registering again.
            assertEquals(1, StubServer.store().users.values().stream().filter(u -> u.username.equals("JaneDoe")).count());
        }
    }

    @Test
    public void resetForgottenPassword() {
        registeredElsewhere("carl");
        LoginActivity login = openLogin();
        page(login, LoginFragment.class).findViewById(R.id.login_forgotten_button).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        dialog.findViewById(R.id.dialog_edit_btn_positive).performClick();
        // An empty address is refused with a toast built from field_empty and the email field's
        // label, before any request.
        assertEquals(login.getString(R.string.field_empty, login.getString(R.string.register_email)), ShadowToast.getTextOfLatestToast());

        type(dialog, R.id.dialog_edit_input, "nobody@example.com");
        dialog.findViewById(R.id.dialog_edit_btn_positive).performClick();
        // An address the server does not know ends in the generic error_api_call toast.
        waitUntil("error toast", () -> login.getString(R.string.error_api_call).equals(ShadowToast.getTextOfLatestToast()));

        page(login, LoginFragment.class).findViewById(R.id.login_forgotten_button).performClick();
        // The dialog is opened again and looked up anew, since getLatestDialog returns the newest
        // one.
        dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        type(dialog, R.id.dialog_edit_input, "carl@example.com");
        dialog.findViewById(R.id.dialog_edit_btn_positive).performClick();
        waitUntil("success toast", () -> login.getString(R.string.login_forgotten_success).equals(ShadowToast.getTextOfLatestToast()));
        synchronized (StubServer.store()) {
            // Only the successful request is recorded; the failed one for the unknown address left
            // no entry.
            assertEquals("[carl@example.com]", StubServer.store().passwordRequests.toString());
        }
    }

    /** The launcher path is AppStartTest's; here the process restarts. */
    @Test
    public void restartKeepsUserAndToken() {
        // The HTTP client's request log shows each URL, as a proxy's or the server's log keeps it.
        Ion.getDefault(app).configure().setLogging("Ion", Log.VERBOSE);
        // Request logging is on only around openMain and reset in finally, so the log scanned
        // below holds just this user's requests.
        try {
            openMain("dora");
            waitUntil("a renewed token, stored", () -> DbUtils.getAppUser().getUserToken() != null);
        } finally {
            Ion.getDefault(app).configure().setLogging(null, 0);
        }
        // The visitor's and the user's client secrets go in the token requests' bodies, not their URLs.
        int tokenRequests = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ion")) {
            // Only token requests are checked; each logged message must not contain the word
            // "secret".
            if (!item.msg.contains("/oauth/v2/token")) continue;
            tokenRequests++;
            assertFalse(item.msg, item.msg.contains("secret"));
        }
        // Guards the loop above: with no token request logged, the assertFalse checks would pass
        // vacuously.
        assertTrue(tokenRequests > 0);
        String token = DbUtils.getAppUser().getUserToken();
        closeOpened();

        // AppData and Timber's trees are emptied, as in a fresh process, before the application's
        // onCreate runs again; the next asserts then show the user and token come back from
        // storage.
        AppData.clear();
        Timber.uprootAll();
        ((BaseApplication) app).onCreate();
        assertEquals("dora", AppData.getCurrentUser().getUsername());
        // The token read back must equal the one stored before the restart.
        assertEquals(token, AppData.getUserToken());

        // MainActivity opened straight away, as from a notification after the process died
        MainActivity again = open(MainActivity.class, new Intent(app, MainActivity.class));
        // The drawer header is filled asynchronously; row 0 must show the restored username.
        waitUntil("drawer header", () -> drawerRow(again, 0) != null);
        assertTrue(texts(drawerRow(again, 0)).contains("dora"));
    }

    @Test
    public void logOut() {
        MainActivity main = openMain("eve");
        int eveId = Integer.parseInt(AppData.getCurrentId());
        runGcmRegistration();
        // The device must be registered for this user before logout, so the later count of 0
        // proves logout removed it.
        waitUntil("device registered", () -> devices(eveId) == 1);

        drawerRow(main, 0).findViewById(R.id.button_text_button).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's click listener is called directly with the logout item, as a tap on it
        // would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_logout));
        waitUntil("login screen", () -> shadowOf(main).peekNextStartedActivity() != null);

        // By the time the login screen is started, the server no longer lists the device for this
        // user.
        assertEquals(0, devices(eveId));
        assertEquals(main.getString(R.string.logout_success), ShadowToast.getTextOfLatestToast());
        assertNull(DbUtils.getAppUser());
        assertNull(AppData.getCurrentUser());
        assertTrue("GCM registration forgotten", GcmUtils.getGcmPreferences(app).getAll().isEmpty());
        Intent exit = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), exit.getComponent().getClassName());
        // The exit intent carries EXTRA_KEY_EXIT set to true.
        assertTrue(exit.getBooleanExtra(LoginActivity.EXTRA_KEY_EXIT, false));

        // Under Robolectric killProcess only records the kill; the activity shows nothing
        LoginActivity exiting = open(LoginActivity.class, exit);
        // Opening LoginActivity with that intent asks to kill the process, and no login form is
        // built.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertNull(exiting.findViewById(R.id.login_username));

        // The next user to sign in registers the device again, for them
        closeOpened();
        // A different user signing in on the same device must get one device registration of their
        // own.
        openMain("finn");
        runGcmRegistration();
        int finnId = Integer.parseInt(AppData.getCurrentId());
        waitUntil("device registered for the new user", () -> devices(finnId) == 1);
    }

    private static int devices(int userId) {
        synchronized (StubServer.store()) {
            // A user with no entry in the devices map counts as 0 devices.
            return StubServer.store().devices.getOrDefault(userId, Collections.emptyMap()).size();
        }
    }

    /**
     * Runs the GcmIntentService that MainActivity started, as the system would. Ion drops the
     * requests of a Service context that ActivityManager does not list as running, and Robolectric
     * lists none: the service is listed, as it is on a device while it works.
     */
    private void runGcmRegistration() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, GcmIntentService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        Intent service;
        // Started services are drained until the GcmIntentService intent appears; assertNotNull
        // fails the test if the queue runs out first.
        do {
            service = shadowOf(app).getNextStartedService();
            assertNotNull("GcmIntentService started", service);
        } while (!service.getComponent().getClassName().equals(GcmIntentService.class.getName()));
        // The service runs with flags 0 and start id 1, as a first start from the system.
        Robolectric.buildService(GcmIntentService.class, service).create().startCommand(0, 1);
    }
}
