/*
 * Wraps a single Message in a public, mutable field assigned by the constructor.
 */
package lorsanix.com.readupandroid.model.events;

import lorsanix.com.readupandroid.model.Message;

public class MessageReceivedEvent {
    public Message message;

    public MessageReceivedEvent(Message message) {
        this.message = message;
    }
}
