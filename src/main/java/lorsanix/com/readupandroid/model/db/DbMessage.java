package lorsanix.com.readupandroid.model.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * DbMessage class.
 * Adds support for storing private messages in db.
 */
@Table(name = "Messages")
public class DbMessage extends Model {
    /**
     * External message id. Unique, so each message is stored once.
     */
    @Column(name = "message_id", unique = true)
    private String messageId;

    /**
     * User ids, not user rows: a message needs no stored user.
     */
    @Column(name = "sender_id")
    private String senderId;

    @Column(name = "receiver_id")
    private String receiverId;

    @Column(name = "read")
    private boolean read;

    /**
     * Seconds since the epoch, as the server sends them; messages are sorted on it.
     */
    @Column(name = "created_at")
    private long createdAt;

    @Column(name = "message")
    private String message;

    public DbMessage() { }

    public DbMessage(String messageId, String senderId, String receiverId, boolean read,
                     long createdAt, String message) {
        this.messageId = messageId;
        this.senderId = senderId;
        this.receiverId = receiverId;
        this.read = read;
        this.createdAt = createdAt;
        this.message = message;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
