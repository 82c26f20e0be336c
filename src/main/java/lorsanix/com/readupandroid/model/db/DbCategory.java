/*
 * Persists a category in the Categories table, keyed by a unique category_id, with its title,
 * story count, picture and an optional parent. The parent is a reference to another row of the
 * same table, so categories can form a tree.
 */
package lorsanix.com.readupandroid.model.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * DbCategory class.
 * Adds support for storing categories in db.
 */
@Table(name = "Categories")
public class DbCategory extends Model {
    /**
     * Unique column: saving a second row with an id already stored breaks the constraint instead
     * of adding a duplicate.
     */
    @Column(name = "category_id", unique = true)
    private String categoryId;

    @Column(name = "title")
    private String title;

    @Column(name = "nb_stories")
    private int nbStories;

    @Column(name = "picture")
    private String picture;

    /**
     * Self-reference with no delete action declared, so removing a parent row does not cascade to
     * the categories that point at it.
     */
    @Column(name = "parent")
    private DbCategory parent;

    public DbCategory() { }

    /**
     * Leaves parent null; use the five-argument constructor or setParent to attach one.
     */
    public DbCategory(String id, String title, int nbStories, String picture) {
        this.categoryId = id;
        this.title = title;
        this.nbStories = nbStories;
        this.picture = picture;
    }

    public DbCategory(String id, String title, int nbStories, String picture, DbCategory parent) {
        this.categoryId = id;
        this.title = title;
        this.nbStories = nbStories;
        this.picture = picture;
        this.parent = parent;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String id) {
        this.categoryId = id;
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

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public DbCategory getParent() {
        return parent;
    }

    public void setParent(DbCategory parent) {
        this.parent = parent;
    }
}
