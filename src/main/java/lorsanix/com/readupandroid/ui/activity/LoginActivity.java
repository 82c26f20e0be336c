/*
 * Entry screen that decides between quitting the app, skipping to MainActivity and showing login.
 * onCreate kills the process when started with the exit extra, and opens MainActivity when a user
 * is stored in the local database. Otherwise it builds a two-page ViewPager holding the login and
 * registration fragments, which switch pages through onChangePage. While started, the activity is
 * registered on the event bus and handles Facebook results. A stored password for the Facebook id
 * leads to a normal login through the login fragment; otherwise the profile picture is downloaded
 * and the user is registered, ending in MainActivity or an error dialog.
 */
package lorsanix.com.readupandroid.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import bolts.Continuation;
import bolts.Task;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.squareup.otto.Subscribe;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.model.FacebookData;
import lorsanix.com.readupandroid.model.User;
import lorsanix.com.readupandroid.model.db.CurrentUser;
import lorsanix.com.readupandroid.model.events.FacebookFailure;
import lorsanix.com.readupandroid.model.events.FacebookSuccess;
import lorsanix.com.readupandroid.network.TokenHelper;
import lorsanix.com.readupandroid.preference.FacebookSharedPrefsHelper;
import lorsanix.com.readupandroid.provider.BusProvider;
import lorsanix.com.readupandroid.ui.BaseApplication;
import lorsanix.com.readupandroid.ui.activity.interfaces.PageChanger;
import lorsanix.com.readupandroid.ui.dialog.DialogFactory;
import lorsanix.com.readupandroid.ui.fragment.LoginFragment;
import lorsanix.com.readupandroid.ui.fragment.RegistrationFragment;
import lorsanix.com.readupandroid.ui.view.DepthPageTransformer;
import lorsanix.com.readupandroid.util.AppData;
import lorsanix.com.readupandroid.util.Constants;
import lorsanix.com.readupandroid.util.DbUtils;
import lorsanix.com.readupandroid.util.Utils;

public class LoginActivity extends AppCompatActivity implements PageChanger{

    public static final String EXTRA_KEY_EXIT = "EXTRA_KEY_EXIT";

    private LoginFragment mLoginFragment;
    private ViewPager mViewPager;

    /**
     * The exit flag is read in onCreate, where true ends the whole process instead of showing any
     * screen.
     */
    public static Intent newInstance(Context context, boolean exit) {
        Intent intent = new Intent(context, LoginActivity.class);
        // Clear activities above and reuse the existing instance
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_KEY_EXIT, exit);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() != null && getIntent().getBooleanExtra(EXTRA_KEY_EXIT, false)) {
            // killProcess ends the app at once, so neither setup branch below runs for this
            // intent.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        else if (isUserAlreadyLogged()) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
        else {
            setContentView(R.layout.activity_login);
            initViewPager();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results arrive at the activity, so they are passed on to the login fragment. The
        // reference is null when the pager was never built or page 0 has not been instantiated
        // yet, and the result is then dropped.
        if (mLoginFragment != null) mLoginFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Bus events, including the Facebook ones handled below, reach this activity only between
        // onStart and onStop.
        BusProvider.getBus().register(this);
    }

    @Override
    public void onStop() {
        // Pairs with the register call in onStart, so the bus stops delivering events once the
        // activity is no longer started.
        BusProvider.getBus().unregister(this);
        super.onStop();
    }

    /**
     * Returns false only when the database holds no app user; otherwise, as a side effect, it also
     * sets that user as AppData's current user.
     */
    private boolean isUserAlreadyLogged() {
        boolean result = true;

        CurrentUser currentUser = DbUtils.getAppUser();
        if (currentUser == null) result = false;
        else AppData.setCurrentUser(currentUser);

        return result;
    }

    private void initViewPager() {
        mViewPager = (ViewPager) findViewById(R.id.login_view_pager);

        // Page 0 is the login fragment and page 1 the registration fragment. mLoginFragment must
        // track the live page-0 instance, because activity results and Facebook events are routed
        // to it.
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int index) {
                // FragmentPagerAdapter calls getItem only when the fragment manager has no
                // fragment for that page. After the activity is recreated, this may not run, so
                // instantiateItem keeps the restored login page.
                if (index == 0) {
                    mLoginFragment = LoginFragment.newInstance();
                    return mLoginFragment;
                }
                return RegistrationFragment.newInstance();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int index) {
                Object page = super.instantiateItem(container, index);
                if (index == 0) mLoginFragment = (LoginFragment) page;
                return page;
            }

            @Override
            public int getCount() {
                return 2;
            }
        });

        mViewPager.setCurrentItem(0);
        mViewPager.setPageTransformer(true, new DepthPageTransformer());
    }

    @Override
    public void onChangePage(int fragmentUID) {
        // mViewPager stays null when onCreate took the exit branch or the already-logged branch.
        if (mViewPager != null) {
            // The UID names the fragment asking to move, so a request from registration shows page
            // 0 and one from login shows page 1; any other UID is ignored.
            switch (fragmentUID) {
                case Constants.REGISTRATION_FRAGMENT_UID: // login page
                    mViewPager.setCurrentItem(0, true);
                    break;
                case Constants.LOGIN_FRAGMENT_UID: // registration page
                    mViewPager.setCurrentItem(1, true);
                    break;
            }
        }
    }

    @Subscribe
    public void onFacebookSuccessEvent(FacebookSuccess event) {
        final FacebookData facebookData = event.facebookData;

        // Check if user is already registered
        String password = FacebookSharedPrefsHelper.getFacebookData(
                BaseApplication.getAppContext(),
                facebookData.getFacebookId());
        // A non-empty password stored under this Facebook id is treated as an existing account, so
        // it logs in with the Facebook username and that password instead of registering again.
        if (!TextUtils.isEmpty(password)) {
            mLoginFragment.doLogin(facebookData.getUsername(), password);
        }
        else {
            // The loading view stays visible until the registration continuation below hides it.
            mLoginFragment.getLoadingView().setVisibility(View.VISIBLE);

            Ion.with(getBaseContext())
                    .load(facebookData.getPictureUrl())
                    .asBitmap()
                    .setCallback(new FutureCallback<Bitmap>() {
                        // Ion calls this whether or not the picture download succeeded; e is not
                        // checked, so registration goes ahead with whatever avatar value arrives.
                        @Override
                        public void onCompleted(Exception e, Bitmap avatar) {
                            TokenHelper.registerFacebookUserAsync(
                                    LoginActivity.this,
                                    facebookData.getFacebookId(),
                                    facebookData.getEmail(),
                                    facebookData.getUsername(),
                                    avatar).continueWith(new Continuation<Object, Void>() {
                                @Override
                                public Void then(Task<Object> task) throws Exception {
                                    User currentUser = null;
                                    Integer error = 0;

                                    // A successful registration yields a User, and a rejected one
                                    // yields an Integer used as the dialog's message. A faulted
                                    // task has no result, so both checks fail.
                                    if (task.getResult() instanceof User) {
                                        currentUser = (User) task.getResult();
                                    }
                                    if (task.getResult() instanceof Integer) {
                                        error = (Integer) task.getResult();
                                    }

                                    // This continuation runs on Task.UI_THREAD_EXECUTOR, which it
                                    // needs because it changes views, shows toasts and dialogs,
                                    // and starts an activity.
                                    mLoginFragment.getLoadingView().setVisibility(View.GONE);

                                    if (task.isFaulted()) {
                                        Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
                                    }
                                    else if (currentUser != null) {
                                        Intent homeActivityIntent = new Intent(LoginActivity.this, MainActivity.class);
                                        startActivity(homeActivityIntent);
                                        finish();
                                    }
                                    else {
                                        // Reached when the task did not fault but gave no User;
                                        // error then holds the Integer result, or 0 if the result
                                        // was neither type.
                                        DialogFactory.showSimpleDialog(LoginActivity.this,
                                                R.string.register_error_fill_form_title,
                                                error);
                                    }

                                    return null;
                                }
                            }, Task.UI_THREAD_EXECUTOR);
                        }
                    });
        }
    }

    @Subscribe
    public void onFacebookFailureEvent(FacebookFailure event) {
        // The event carries the message resource id shown under the registration error title.
        DialogFactory.showSimpleDialog(this, R.string.register_error_fill_form_title, event.messageResId);
    }
}
