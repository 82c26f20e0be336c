/*
 * Holds a reading list as plain data, built by one of two constructors. The two-argument one sets
 * only id and title, and the four-argument one also sets owner and count. Id and title have no
 * setters, so they stay fixed once the object is built.
 */
package lorsanix.com.readupandroid.model;

import java.util.List;

/**
 * A named list of stories owned by a user. nbStories is kept apart from the list, because the
 * server can send the count without the stories.
 */
public class ReadingList {

    private String id;
    private String title;
    private User owner;
    /**
     * Null until setStories is called, since neither constructor sets it. Setting it does not
     * update nbStories.
     */
    private List<Story> stories;
    private int nbStories = 0;
    /**
     * createdAt and updatedAt have setters but no getters here, and both start at 0.
     */
    private long createdAt = 0L;
    private long updatedAt = 0L;

    public ReadingList(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public ReadingList(String id, User owner, String title, int nbStories) {
        this.id = id;
        this.owner = owner;
        this.title = title;
        this.nbStories = nbStories;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public User getOwner() {
        return owner;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public List<Story> getStories() {
        return stories;
    }

    public void setStories(List<Story> stories) {
        this.stories = stories;
    }

    public int getNbStories() {
        return nbStories;
    }

    public void setNbStories(int nbStories) {
        this.nbStories = nbStories;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }
}
