/*
 * Persists a reading list in the ReadingLists table with its id, title, story count and creation
 * and update times. Its member stories are not columns here; stories() fetches the
 * DbJoinStoryReadingList rows that reference this list.
 */
package lorsanix.com.readupandroid.model.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.List;

/**
 * DbReadingList class.
 * Add support for saving reading list in db.
 */
@Table(name = "ReadingLists")
public class DbReadingList extends Model {
    @Column(name = "created_at")
    private long createdAt;

    @Column(name = "updated_at")
    private long updatedAt;

    /**
     * Unique list id.
     */
    @Column(name = "reading_list_id", unique = true)
    private String readingListId;

    /**
     * Also unique, so two lists cannot share a title even with different ids.
     */
    @Column(name = "title", unique = true)
    private String title;

    /**
     * Stored count; nothing here keeps it equal to the number of rows stories() returns.
     */
    @Column(name = "nb_stories")
    private int nbStories;

    /**
     * Queries DbJoinStoryReadingList rows whose reading_list column holds this row's id; call
     * getStory() on each to reach the stories. A list not yet saved has no id to match.
     */
    public List<DbJoinStoryReadingList> stories() {
        return getMany(DbJoinStoryReadingList.class, "reading_list");
    }

    public DbReadingList() { }

    /**
     * createdAt and updatedAt stay 0 until set.
     */
    public DbReadingList(String readingListId, String title, int nbStories) {
        this.readingListId = readingListId;
        this.title = title;
        this.nbStories = nbStories;
    }

    public String getReadingListId() {
        return readingListId;
    }

    public void setReadingListId(String readingListId) {
        this.readingListId = readingListId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getNbStories() {
        return nbStories;
    }

    public void setNbStories(int nbStories) {
        this.nbStories = nbStories;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }
}
