/*
 * Plain id and name pair. The two-argument constructor sets both, and the no-arg one leaves both
 * null for the setters to fill.
 */
package lorsanix.com.readupandroid.model;

/**
 * A story genre, with an id and a name.
 */
public class Genre {

    private String id;
    private String name;

    public Genre() {}

    public Genre(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
