/*
 * Stand-in for com.crashlytics.android.Crashlytics (Fabric crash reporting), which can't be had.
 * It sends nothing anywhere: it only keeps the user details it is told, in memory. getInstance
 * always answers an instance, so AppData goes on to set them.
 */
package com.crashlytics.android;

public final class Crashlytics {

    private static final Crashlytics sInstance = new Crashlytics();

    private volatile String mUserIdentifier;
    private volatile String mUserName;
    private volatile String mUserEmail;

    private Crashlytics() {
    }

    public static Crashlytics getInstance() {
        return sInstance;
    }

    public static void setUserIdentifier(String identifier) {
        sInstance.mUserIdentifier = identifier;
    }

    public static void setUserName(String name) {
        sInstance.mUserName = name;
    }

    public static void setUserEmail(String email) {
        sInstance.mUserEmail = email;
    }

    @Override
    public String toString() {
        return "{Crashlytics user:" + mUserIdentifier + " name:" + mUserName + " email:" + mUserEmail + "}";
    }
}
