/*
 * Holds one filter choice as plain data: a name plus nine string arrays, one per section, each
 * passed through its getter and setter untouched. The setters keep the caller's array reference
 * and the getters return that same reference, so changing an array after setting it also changes
 * the filter. A section left unset reads back as null, which is a different value from an empty
 * array.
 */
package lorsanix.com.readupandroid.model;

/**
 * A set of chosen filter options, one array per filter section; an unset section is null. Saved
 * filters are stored by name as Gson JSON, so it holds only plain fields and has a no-arg
 * constructor.
 */
public class Filter {

    /**
     * The name is not a filter section. It labels the preset and stays null until setName is
     * called.
     */
    private String name;

    private String[] authors;
    private String[] categories;
    private String[] subcategories;
    private String[] languages;
    private String[] ratings;
    private String[] genres;
    private String[] characters;
    private String[] tags;
    /**
     * Despite the singular name, this is an array like the other sections, so several status
     * values can be chosen at once.
     */
    private String[] status;

    /**
     * Leaves the name and every section null.
     */
    public Filter() {}

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String[] getAuthors() {
        return authors;
    }

    public void setAuthors(String[] authors) {
        this.authors = authors;
    }

    public String[] getCategories() {
        return categories;
    }

    public void setCategories(String[] categories) {
        this.categories = categories;
    }

    public String[] getSubcategories() {
        return subcategories;
    }

    public void setSubcategories(String[] subcategories) {
        this.subcategories = subcategories;
    }

    public String[] getLanguages() {
        return languages;
    }

    public void setLanguages(String[] languages) {
        this.languages = languages;
    }

    public String[] getRatings() {
        return ratings;
    }

    public void setRatings(String[] ratings) {
        this.ratings = ratings;
    }

    public String[] getGenres() {
        return genres;
    }

    public void setGenres(String[] genres) {
        this.genres = genres;
    }

    public String[] getCharacters() {
        return characters;
    }

    public void setCharacters(String[] characters) {
        this.characters = characters;
    }

    public String[] getTags() {
        return tags;
    }

    public void setTags(String[] tags) {
        this.tags = tags;
    }

    public String[] getStatus() {
        return status;
    }

    public void setStatus(String[] status) {
        this.status = status;
    }
}
