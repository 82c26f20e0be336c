/*
 * Wraps the receiving User in a public, mutable field set by the constructor.
 */
package lorsanix.com.readupandroid.model.events;

import lorsanix.com.readupandroid.model.User;

public class ConversationClickEvent {
    public User receiver;

    public ConversationClickEvent(User receiver) {
        this.receiver = receiver;
    }
}
