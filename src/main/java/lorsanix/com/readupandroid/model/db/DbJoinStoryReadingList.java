/*
 * Each row puts one DbStory in one DbReadingList; DbReadingList.stories() reads these rows back
 * through the reading_list column. A story in two lists has two rows.
 */
package lorsanix.com.readupandroid.model.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Introduces join table between story and ReadingList tables.
 */
@Table(name = "JoinStoryReadingList")
public class DbJoinStoryReadingList extends Model {
    /**
     * Cascades like the reading list side.
     */
    @Column(name = "story", onDelete = Column.ForeignKeyAction.CASCADE)
    private DbStory story;

    /**
     * Column name matched by DbReadingList.stories(); deleting either the list or the story
     * removes the link row.
     */
    @Column(name = "reading_list", onDelete = Column.ForeignKeyAction.CASCADE)
    private DbReadingList readingList;

    public DbJoinStoryReadingList() { }

    public DbJoinStoryReadingList(DbStory story, DbReadingList readingList) {
        this.story = story;
        this.readingList = readingList;
    }

    public DbStory getStory() {
        return story;
    }

    public void setStory(DbStory story) {
        this.story = story;
    }

    public DbReadingList getReadingList() {
        return readingList;
    }

    public void setReadingList(DbReadingList readingList) {
        this.readingList = readingList;
    }
}
