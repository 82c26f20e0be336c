package lorsanix.com.readupandroid.model;

/**
 * A tag the user put on a story. Tags live only in the local database, so the id is the database
 * row id (0 until the tag is stored).
 */
public class Tag {

    private long id;
    private String value;

    public Tag() {}

    public Tag(long id, String value) {
        this.id = id;
        this.value = value;
    }

    public long getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
