/*
 * Wraps one Category in a public, mutable field set by the constructor.
 */
package lorsanix.com.readupandroid.model.events;

import lorsanix.com.readupandroid.model.Category;

public class CategoryClickEvent {
    public Category category;

    public CategoryClickEvent(Category category) {
        this.category = category;
    }
}
