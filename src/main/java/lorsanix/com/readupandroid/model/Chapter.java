/*
 * Plain mutable holder for one chapter: each field has its own getter and setter with no checks,
 * so any value, including null, is kept exactly as given.
 */
package lorsanix.com.readupandroid.model;

/**
 * One chapter of a story: its id, its number in the story, a title and the full text.
 */
public class Chapter {

    private String id;
    private int chapterNumber;
    private String title;
    private String text;

    public Chapter() {}

    /**
     * Sets everything but the title, which stays null until setTitle is called. chapterNumber is
     * stored as given, with no range check.
     */
    public Chapter(String id, int chapterNumber, String text) {
        this.id = id;
        this.chapterNumber = chapterNumber;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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
}
