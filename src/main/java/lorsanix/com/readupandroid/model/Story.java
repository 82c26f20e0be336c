/*
 * Holds one story as plain mutable data: scalar fields for text, counts and times, an author, six
 * lists of related models and a read position. The accessors do no checks and no copies, so a list
 * passed to a setter is the same list its getter returns, and later changes to that list show
 * through. Nothing keeps the counts in step with the lists; commentCount, for example, is set on
 * its own. medias is the one field with a setter and no getter.
 */
package lorsanix.com.readupandroid.model;

import java.util.List;

/**
 * Mutable story model, filled by ApiParser from the API and by DbUtils from the local database.
 * Times are in seconds. Lists stay null until set, and equality is identity.
 */
public class Story {

    private String id;
    /**
     * An int, so an unset value reads back as 0 rather than null, unlike the String fields around
     * it.
     */
    private int fanFictionId;
    private String fanFictionAuthor;

    private String title;
    private String description;
    private String rating;
    private String locale;
    private String status;
    private String pictureUrl;

    /**
     * Counts start at 0 and are stored as given. Nothing here derives them from the lists below,
     * so wordsCount is not recomputed from the chapter texts.
     */
    private int viewsCount = 0;
    private int commentCount = 0;
    private int wordsCount = 0;

    /**
     * Both start at 0 and are in seconds, so a value taken from System.currentTimeMillis must be
     * divided by 1000 first: 1500000000000 ms becomes 1500000000.
     */
    private long createdAt = 0L;
    private long updatedAt = 0L;

    private User author;

    /**
     * Chapters keep whatever order the given list has; this class does not sort them by
     * chapterNumber.
     */
    private List<Chapter> chapters;
    /**
     * Character here is this package's model class, not java.lang.Character, because a class in
     * the same package shadows the implicitly imported java.lang one.
     */
    private List<Character> characters;
    private List<Category> categories;
    private List<Genre> genres;
    private List<Tag> tags;
    /**
     * The list set here cannot be read back through this class, because there is no getter for it.
     */
    private List<Media> medias;

    // Last read position, null when the story was never read
    private ReadPosition readPosition;

    public Story() {}

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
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

    public int getWordsCount() {
        return wordsCount;
    }

    public void setWordsCount(int wordsCount) {
        this.wordsCount = wordsCount;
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

    public User getAuthor() {
        return author;
    }

    public void setAuthor(User author) {
        this.author = author;
    }

    public List<Chapter> getChapters() {
        return chapters;
    }

    public void setChapters(List<Chapter> chapters) {
        this.chapters = chapters;
    }

    public List<Character> getCharacters() {
        return characters;
    }

    public void setCharacters(List<Character> characters) {
        this.characters = characters;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    public List<Genre> getGenres() {
        return genres;
    }

    public void setGenres(List<Genre> genres) {
        this.genres = genres;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

    public void setMedias(List<Media> medias) {
        this.medias = medias;
    }

    public ReadPosition getReadPosition() {
        return readPosition;
    }

    public void setReadPosition(ReadPosition readPosition) {
        this.readPosition = readPosition;
    }
}
