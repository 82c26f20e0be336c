package lorsanix.com.readupandroid.model;

/**
 * A character of a story, with an id and a name. Inside this package the name Character means
 * this class, not java.lang.Character; other packages import it explicitly or write it in full.
 */
public class Character {

    private String id;
    private String name;

    public Character() {}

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
