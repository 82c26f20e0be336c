/*
 * Stand-in for com.facebook.login.LoginResult of the Facebook Android SDK (Facebook sign-in, not
 * used by this build). What the stand-in LoginManager reports on a sign-in: the new token and the
 * permissions granted (all that were asked for).
 */
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class LoginResult {

    private final AccessToken mAccessToken;
    private final Set<String> mRecentlyGrantedPermissions;

    LoginResult(AccessToken accessToken, Set<String> recentlyGrantedPermissions) {
        mAccessToken = accessToken;
        mRecentlyGrantedPermissions = Collections.unmodifiableSet(new HashSet<>(recentlyGrantedPermissions));
    }

    public AccessToken getAccessToken() {
        return mAccessToken;
    }

    @Override
    public String toString() {
        return "{LoginResult token:" + mAccessToken + " granted:" + mRecentlyGrantedPermissions + "}";
    }
}
