package lorsanix.com.readupandroid.model;

/**
 * A comment on a story or a chapter. Times are in seconds; updatedAt stays 0 until the comment is
 * edited. Equality is identity, so a list removes the very instance it holds.
 */
public class Comment {

    private String id;
    private String text;
    private User author;
    private long createdAt = 0L;
    private long updatedAt = 0L;

    public Comment() {}

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public User getAuthor() {
        return author;
    }

    public void setAuthor(User author) {
        this.author = author;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }
}
