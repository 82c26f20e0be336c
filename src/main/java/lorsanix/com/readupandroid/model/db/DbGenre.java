/*
 * Persists a genre as an id and a name in the Genres table; stories reach genres through
 * DbJoinStoryGenre rows, not through a column here.
 */
package lorsanix.com.readupandroid.model.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * DbGenre class.
 * Adds support for storing genres in db.
 */
@Table(name = "Genres")
public class DbGenre extends Model {
    /**
     * Unique, so a genre id can be stored only once.
     */
    @Column(name = "genre_id", unique = true)
    private String genreId;

    @Column(name = "name")
    private String name;

    public DbGenre() { }

    public DbGenre(String id, String name) {
        this.genreId = id;
        this.name = name;
    }

    public String getGenreId() {
        return genreId;
    }

    public void setGenreId(String id) {
        this.genreId = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
