package lorsanix.com.readupandroid.ui;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.activeandroid.ActiveAndroid;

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
