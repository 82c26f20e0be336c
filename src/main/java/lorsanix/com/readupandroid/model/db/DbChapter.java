/*
 * Maps one chapter to a row of the ActiveAndroid Chapters table, holding its external id, number,
 * title and full text, and links it to its story row so that DbStory.chapters() finds it through
 * the story column.
 */
package lorsanix.com.readupandroid.model.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * DbChapter class.
 * Adds support for storing chapters, with their text, in db.
 */
@Table(name = "Chapters")
public class DbChapter extends Model {
    /**
     * Unique, so the table keeps one row per external chapter id.
     */
    @Column(name = "chapter_id", unique = true)
    private String chapterId;

    /**
     * The chapter's position within its story; no constraint keeps it unique.
     */
    @Column(name = "chapter_number")
    private int chapterNumber;

    @Column(name = "title")
    private String title;

    @Column(name = "text")
    private String text;

    /**
     * Deleting the story also deletes its chapters. Save the story first so there is an id to
     * reference.
     */
    @Column(name = "story", onDelete = Column.ForeignKeyAction.CASCADE)
    private DbStory story;

    /**
     * ActiveAndroid builds the rows it reads back through this no-argument constructor.
     */
    public DbChapter() { }

    public DbChapter(String chapterId, int chapterNumber, String title, String text, DbStory story) {
        this.chapterId = chapterId;
        this.chapterNumber = chapterNumber;
        this.title = title;
        this.text = text;
        this.story = story;
    }

    public String getChapterId() {
        return chapterId;
    }

    public int getChapterNumber() {
        return chapterNumber;
    }

    public void setChapterNumber(int chapterNumber) {
        this.chapterNumber = chapterNumber;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setStory(DbStory story) {
        this.story = story;
    }
}
