package lorsanix.com.readupandroid.model;

/**
 * A story category. A category with a parent is a subcategory. The picture is a full URL. Gson
 * carries it between screens as JSON, so it holds only plain fields and its parent chain.
 */
public class Category {

    private String id;
    private String title;
    private String picture;
    private int nbStories = 0;

    private Category parentCategory;

    public Category() {}

    public Category(String id, String title, String picture, int nbStories) {
        this.id = id;
        this.title = title;
        this.picture = picture;
        this.nbStories = nbStories;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public int getNbStories() {
        return nbStories;
    }

    public void setNbStories(int nbStories) {
        this.nbStories = nbStories;
    }

    public Category getParentCategory() {
        return parentCategory;
    }

    public void setParentCategory(Category parentCategory) {
        this.parentCategory = parentCategory;
    }
}
