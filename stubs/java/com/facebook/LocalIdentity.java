/*
 * Part of the Facebook sign-in stand-in (no such class in the Facebook Android SDK): the one local
 * identity that the stand-ins com.facebook.login.LoginManager and com.facebook.GraphRequest sign in
 * and describe. No network is used.
 *
 * Setting: Java system properties, read at each sign-in and each Graph "me" request:
 *   facebook.stub.id     the Facebook user id     (default "100000000000001")
 *   facebook.stub.name   the full name            (default "Jane Doe"; the app makes the username
 *                                                  from it by removing spaces: "JaneDoe")
 *   facebook.stub.email  the e-mail address       (default "jane.doe@example.com"; set it to "" to
 *                                                  leave the email out of the profile, as for a
 *                                                  Facebook account without one)
 * For example: -Dfacebook.stub.id=42 -Dfacebook.stub.name="John Smith" -Dfacebook.stub.email=john@example.com
 */
package com.facebook;

public final class LocalIdentity {

    public static final String PROPERTY_ID = "facebook.stub.id";
    public static final String PROPERTY_NAME = "facebook.stub.name";
    public static final String PROPERTY_EMAIL = "facebook.stub.email";

    public static final String DEFAULT_ID = "100000000000001";
    public static final String DEFAULT_NAME = "Jane Doe";
    public static final String DEFAULT_EMAIL = "jane.doe@example.com";

    private LocalIdentity() {
    }

    public static String getId() {
        return System.getProperty(PROPERTY_ID, DEFAULT_ID);
    }

    public static String getName() {
        return System.getProperty(PROPERTY_NAME, DEFAULT_NAME);
    }

    public static String getEmail() {
        return System.getProperty(PROPERTY_EMAIL, DEFAULT_EMAIL);
    }
}
