/*
 * Pairs an int result type with a search query string, both public and mutable.
 */
package lorsanix.com.readupandroid.model.events;

public class SearchEvent {
    public int resultsType;
    public String searchQuery;

    public SearchEvent(int resultsType, String searchQuery) {
        this.resultsType = resultsType;
        this.searchQuery = searchQuery;
    }
}
