/*
 * Holds a single int message id passed to the constructor, unchecked.
 */
package lorsanix.com.readupandroid.model.events;

public class FacebookFailure {
    public int messageResId;

    public FacebookFailure(int messageResId) {
        this.messageResId = messageResId;
    }
}
