package lorsanix.com.readupandroid.model;

/**
 * A past search: the text searched and how many times it was searched again.
 */
public class Search {

    private String value;
    private int hits;

    public Search(String value, int hits) {
        this.value = value;
        this.hits = hits;
    }

    public String getValue() {
        return value;
    }

    public int getHits() {
        return hits;
    }
}
