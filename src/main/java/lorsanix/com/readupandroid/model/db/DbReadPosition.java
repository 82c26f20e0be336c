/*
 * Persists where reading stopped in a story: a chapter id, a word index and a read_at time. At
 * most one row per story id.
 */
package lorsanix.com.readupandroid.model.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * DbReadPosition class.
 * Adds support for storing read positions in db.
 */
@Table(name = "ReadPosition")
public class DbReadPosition extends Model {
    @Column(name = "chapter_id")
    private String chapterId;

    /**
     * Stored as a plain int with no range check.
     */
    @Column(name = "word_index")
    private int wordIndex;

    /**
     * Plain id string, not a reference to a DbStory row, so deleting a story leaves its position
     * behind. Being unique, a newer position for the same story must change the existing row;
     * inserting a second one breaks the constraint.
     */
    @Column(name = "story_id", unique = true)
    private String storyId;

    /**
     * Stored as a long; this class fixes no unit.
     */
    @Column(name = "read_at")
    private long readAt;

    public DbReadPosition() { }

    /**
     * Argument order differs from field order: storyId comes first here.
     */
    public DbReadPosition(String storyId, String chapterId, int wordIndex, long readAt) {
        this.chapterId = chapterId;
        this.wordIndex = wordIndex;
        this.storyId = storyId;
        this.readAt = readAt;
    }

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public int getWordIndex() {
        return wordIndex;
    }

    public void setWordIndex(int wordIndex) {
        this.wordIndex = wordIndex;
    }

    public String getStoryId() {
        return storyId;
    }

    public void setStoryId(String id) {
        this.storyId = id;
    }

    public long getReadAt() {
        return readAt;
    }

    public void setReadAt(long readAt) {
        this.readAt = readAt;
    }
}
