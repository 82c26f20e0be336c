/*
 * Persists a past search text with a hit count in the Searches table, one row per distinct text.
 */
package lorsanix.com.readupandroid.model.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * DbSearch class.
 * Add support for storing user previous search in db.
 */
@Table(name = "Searches")
public class DbSearch extends Model {
    /**
     * Unique, so a repeated search cannot be inserted as a new row; the existing row holds the
     * text and its hits.
     */
    @Column(name = "value", unique = true)
    private String value;

    @Column(name = "hits")
    private int hits;

    public DbSearch() { }

    /**
     * hits is stored as given; nothing here increments it.
     */
    public DbSearch(String value, int hits) {
        this.value = value;
        this.hits = hits;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getHits() {
        return hits;
    }

    public void setHits(int hits) {
        this.hits = hits;
    }
}
