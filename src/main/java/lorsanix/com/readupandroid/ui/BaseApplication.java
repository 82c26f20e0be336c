package lorsanix.com.readupandroid.ui;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.activeandroid.ActiveAndroid;

import lorsanix.com.readupandroid.model.db.CurrentUser;
import lorsanix.com.readupandroid.util.AppData;
import lorsanix.com.readupandroid.util.DbUtils;

import timber.log.Timber;

/**
 * The application: keeps the app context for the code's static helpers and starts what the app needs at launch.
 */
public class BaseApplication extends Application {

    private static BaseApplication sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        ActiveAndroid.initialize(this);
        Timber.plant(new Timber.DebugTree());

        // After a process restart, the signed-in user and their last token come back from the database.
        CurrentUser currentUser = DbUtils.getAppUser();
        if (currentUser != null) {
            AppData.setCurrentUser(currentUser);
            if (currentUser.getUserToken() != null) AppData.setUserToken(currentUser.getUserToken());
        }
    }

    public static Context getAppContext() {
        return sInstance.getApplicationContext();
    }

    public static String getAppString(int resId) {
        return sInstance.getString(resId);
    }

    public static boolean isOrientationPortrait() {
        return sInstance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }
}
