package lorsanix.com.readupandroid.model;

/**
 * A private message between two users. createdAt is in seconds. A message written on the device
 * has no id until the server accepts it.
 */
public class Message {

    private String id;
    private String senderId;
    private String receiverId;
    private boolean read;
    private long createdAt;
    private String message;

    public Message() {}

    public Message(String id, String senderId, String receiverId, boolean read, long createdAt, String message) {
        this.id = id;
        this.senderId = senderId;
        this.receiverId = receiverId;
        this.read = read;
        this.createdAt = createdAt;
        this.message = message;
    }

    /**
     * For a message written on the device, before the server gives it an id.
     */
    public Message(String senderId, String receiverId, boolean read, long createdAt, String message) {
        this(null, senderId, receiverId, read, createdAt, message);
    }

    /**
     * Messages with ids are equal when the ids are equal. Messages without one are equal when
     * sender, receiver, time and text are all equal. The read flag is not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Message other = (Message) o;
        if (id != null || other.id != null) {
            return id != null && id.equals(other.id);
        }
        return createdAt == other.createdAt &&
                equalOrNull(senderId, other.senderId) &&
                equalOrNull(receiverId, other.receiverId) &&
                equalOrNull(message, other.message);
    }

    @Override
    public int hashCode() {
        if (id != null) {
            return id.hashCode();
        }
        int result = senderId != null ? senderId.hashCode() : 0;
        result = 31 * result + (receiverId != null ? receiverId.hashCode() : 0);
        result = 31 * result + (int) (createdAt ^ (createdAt >>> 32));
        result = 31 * result + (message != null ? message.hashCode() : 0);
        return result;
    }

    private static boolean equalOrNull(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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
