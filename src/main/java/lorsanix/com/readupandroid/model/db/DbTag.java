/*
 * Persists one tag text attached to a story in the Tags table; a story with several tags has
 * several rows.
 */
package lorsanix.com.readupandroid.model.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "Tags")
public class DbTag extends Model {
    @Column(name = "value")
    private String value;

    /**
     * Cascades, so a story's tags are deleted with the story row.
     */
    @Column(name = "story", onDelete = Column.ForeignKeyAction.CASCADE)
    private DbStory story;

    public DbTag() { }

    /**
     * The name argument is what gets stored in the value column.
     */
    public DbTag(String name, DbStory story) {
        this.value = name;
        this.story = story;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public DbStory getStory() {
        return story;
    }

    public void setStory(DbStory story) {
        this.story = story;
    }
}
