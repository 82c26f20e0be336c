package lorsanix.com.readupandroid.model.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.List;

/**
 * DbStory class.
 * Adds support for storing library stories in db. Chapters, characters, tags and the category,
 * genre and reading-list joins point at this row and are deleted with it.
 */
@Table(name = "Stories")
public class DbStory extends Model {
    /**
     * External story id, separate from the row id that Model provides. Unique, so a story is
     * stored once.
     */
    @Column(name = "story_id", unique = true)
    private String storyId;

    @Column(name = "fan_fiction_id")
    private int fanFictionId;

    @Column(name = "fan_fiction_author")
    private String fanFictionAuthor;

    @Column(name = "title")
    private String title;

    @Column(name = "description")
    private String description;

    @Column(name = "rating")
    private String rating;

    @Column(name = "locale")
    private String locale;

    @Column(name = "status")
    private String status;

    @Column(name = "picture_url")
    private String pictureUrl;

    @Column(name = "views_count")
    private int viewsCount;

    @Column(name = "comment_count")
    private int commentCount;

    @Column(name = "word_count")
    private int wordCount;

    /**
     * Seconds since the epoch, as the server sends them.
     */
    @Column(name = "created_at")
    private long createdAt;

    @Column(name = "updated_at")
    private long updatedAt;

    /**
     * Stored as the author's user row id, so save the user first. No onDelete action is declared.
     */
    @Column(name = "author")
    private DbUser author;

    /**
     * The relations below query the database on each call. "story" must match the column name in
     * each related class.
     */
    public List<DbChapter> chapters() {
        return getMany(DbChapter.class, "story");
    }

    public List<DbCharacter> characters() {
        return getMany(DbCharacter.class, "story");
    }

    /**
     * Returns join rows, not categories.
     */
    public List<DbJoinStoryCategory> categories() {
        return getMany(DbJoinStoryCategory.class, "story");
    }

    /**
     * Returns join rows, not genres.
     */
    public List<DbJoinStoryGenre> genres() {
        return getMany(DbJoinStoryGenre.class, "story");
    }

    public List<DbTag> tags() {
        return getMany(DbTag.class, "story");
    }

    public DbStory() { }

    /**
     * Leaves the author null; it is set separately once its user row is saved.
     */
    public DbStory(String storyId, int fanFictionId, String fanFictionAuthor, String title,
                   String description, String rating, String locale, String status,
                   String pictureUrl, int viewsCount, int commentCount, int wordCount,
                   long createdAt, long updatedAt) {
        this.storyId = storyId;
        this.fanFictionId = fanFictionId;
        this.fanFictionAuthor = fanFictionAuthor;
        this.title = title;
        this.description = description;
        this.rating = rating;
        this.locale = locale;
        this.status = status;
        this.pictureUrl = pictureUrl;
        this.viewsCount = viewsCount;
        this.commentCount = commentCount;
        this.wordCount = wordCount;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    public String getStoryId() {
        return storyId;
    }

    public int getFanFictionId() {
        return fanFictionId;
    }

    public void setFanFictionId(int fanFictionId) {
        this.fanFictionId = fanFictionId;
    }

    public String getFanFictionAuthor() {
        return fanFictionAuthor;
    }

    public void setFanFictionAuthor(String fanFictionAuthor) {
        this.fanFictionAuthor = fanFictionAuthor;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRating() {
        return rating;
    }

    public String getLocale() {
        return locale;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public int getViewsCount() {
        return viewsCount;
    }

    public void setViewsCount(int viewsCount) {
        this.viewsCount = viewsCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public int getWordCount() {
        return wordCount;
    }

    public void setWordCount(int wordCount) {
        this.wordCount = wordCount;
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

    public DbUser getAuthor() {
        return author;
    }

    public void setAuthor(DbUser author) {
        this.author = author;
    }
}
