/*
 * Stand-in for com.facebook.FacebookCallback of the Facebook Android SDK (Facebook sign-in, not
 * used by this build). The callback that com.facebook.login.LoginManager reports a sign-in to.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
