/*
 * Stand-in for com.facebook.CallbackManager of the Facebook Android SDK (Facebook sign-in, not used
 * by this build). The stand-in opens no sign-in activity, so no activity result is ever meant for
 * it: onActivityResult handles nothing, and com.facebook.login.LoginManager reports a sign-in to the
 * callback registered with the latest CallbackManager itself.
 */
package com.facebook;

import android.content.Intent;

public final class CallbackManager {

    private CallbackManager() {
    }

    /**
     * Returns true when the result was meant for this manager; never, in this stand-in.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static class Factory {

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
