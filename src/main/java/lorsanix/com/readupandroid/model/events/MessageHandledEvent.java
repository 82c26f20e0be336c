/*
 * Holds one Message in a public mutable field set by the constructor.
 */
package lorsanix.com.readupandroid.model.events;

import lorsanix.com.readupandroid.model.Message;

public class MessageHandledEvent {
    public Message message;

    public MessageHandledEvent(Message message) {
        this.message = message;
    }
}
