/*
 * Stand-in for com.facebook.FacebookSdk of the Facebook Android SDK (Facebook sign-in), which this
 * build does not use: sign-in is an outside service. This stand-in only remembers that it was
 * initialised. See com.facebook.login.LoginManager for the local identity that sign-in gives.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static volatile Context sApplicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context applicationContext) {
        if (applicationContext == null) {
            throw new IllegalArgumentException("applicationContext must not be null");
        }
        sApplicationContext = applicationContext;
    }

    public static boolean isInitialized() {
        return sApplicationContext != null;
    }
}
