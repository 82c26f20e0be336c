/*
 * Each JoinStoryGenre row pairs one DbStory with one DbGenre; no uniqueness is declared, so the
 * same pair can be stored twice.
 */
package lorsanix.com.readupandroid.model.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Introduces join table between story and Genre tables.
 */
@Table(name = "JoinStoryGenre")
public class DbJoinStoryGenre extends Model {
    /**
     * Cascades, so a story's genre links are deleted with the story.
     */
    @Column(name = "story", onDelete = Column.ForeignKeyAction.CASCADE)
    private DbStory story;

    /**
     * No delete action, unlike the story side.
     */
    @Column(name = "genre")
    private DbGenre genre;

    public DbJoinStoryGenre() { }

    public DbJoinStoryGenre(DbStory story, DbGenre genre) {
        this.story = story;
        this.genre = genre;
    }

    public DbStory getStory() {
        return story;
    }

    public void setStory(DbStory story) {
        this.story = story;
    }

    public DbGenre getGenre() {
        return genre;
    }

    public void setGenre(DbGenre genre) {
        this.genre = genre;
    }
}
