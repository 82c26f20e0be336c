/*
 * Wraps one Story in a public mutable field set at construction.
 */
package lorsanix.com.readupandroid.model.events;

import lorsanix.com.readupandroid.model.Story;

public class StoryRemoved {
    public Story story;

    public StoryRemoved(Story story) {
        this.story = story;
    }
}
