/*
 * Persists a story character in the Characters table, with a unique character_id, a name and a
 * reference to the owning DbStory row.
 */
package lorsanix.com.readupandroid.model.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * DbCharacter class.
 * Adds support for storing characters in db.
 */
@Table(name = "Characters")
public class DbCharacter extends Model {
    /**
     * Unique over all stories, so the same character id cannot be stored under two different
     * stories.
     */
    @Column(name = "character_id", unique = true)
    private String characterId;

    @Column(name = "name")
    private String name;

    /**
     * Declares ON DELETE CASCADE, so a story's characters go when the story row is deleted.
     */
    @Column(name = "story", onDelete = Column.ForeignKeyAction.CASCADE)
    private DbStory story;

    public DbCharacter() { }

    public DbCharacter(String id, String name, DbStory story) {
        this.characterId = id;
        this.name = name;
        this.story = story;
    }

    public String getCharacterId() { return characterId; }

    public void setCharacterId(String characterId) { this.characterId = characterId; }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DbStory getStory() {
        return story;
    }

    public void setStory(DbStory story) {
        this.story = story;
    }
}
