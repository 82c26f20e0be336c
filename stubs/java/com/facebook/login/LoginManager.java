/*
 * Stand-in for com.facebook.login.LoginManager of the Facebook Android SDK (Facebook sign-in is an
 * outside service, so this build signs in locally). No dialog and no network: logInWithReadPermissions
 * always succeeds for the one local identity that com.facebook.LocalIdentity names (system properties
 * facebook.stub.id, facebook.stub.name, facebook.stub.email; defaults "100000000000001", "Jane Doe",
 * "jane.doe@example.com"). It makes a new token on the device (a random UUID), makes it the current
 * AccessToken, and reports a LoginResult to onSuccess of the callback registered last, delivered
 * later on the main looper as the real service's answer would be. logOut forgets the current token.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.LocalIdentity;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class LoginManager {

    private static LoginManager sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private FacebookCallback<LoginResult> mCallback;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    /**
     * The sign-in is reported to the callback registered last, as the latest CallbackManager is
     * the one that the activity result would reach.
     */
    public synchronized void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> callback;
        synchronized (this) {
            callback = mCallback;
        }
        final Set<String> granted = permissions != null ? new HashSet<>(permissions) : new HashSet<String>();
        final AccessToken accessToken = new AccessToken(UUID.randomUUID().toString(), LocalIdentity.getId(), granted);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                AccessToken.setCurrentAccessToken(accessToken);
                if (callback != null) {
                    callback.onSuccess(new LoginResult(accessToken, granted));
                }
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
