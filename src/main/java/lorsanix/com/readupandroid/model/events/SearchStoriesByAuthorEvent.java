/*
 * Holds two strings, a field and a query, in public mutable fields.
 */
package lorsanix.com.readupandroid.model.events;

public class SearchStoriesByAuthorEvent {
    public String field;
    public String query;

    public SearchStoriesByAuthorEvent(String field, String query) {
        this.field = field;
        this.query = query;
    }
}
