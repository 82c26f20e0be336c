/*
 * Holds one FacebookData instance, passed to the constructor and kept in a public field.
 */
package lorsanix.com.readupandroid.model.events;

import lorsanix.com.readupandroid.model.FacebookData;

public class FacebookSuccess {
    public FacebookData facebookData;

    public FacebookSuccess(FacebookData facebookData) {
        this.facebookData = facebookData;
    }
}
