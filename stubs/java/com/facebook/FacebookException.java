/*
 * Stand-in for com.facebook.FacebookException of the Facebook Android SDK (Facebook sign-in, not
 * used by this build). A plain RuntimeException with a message.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
