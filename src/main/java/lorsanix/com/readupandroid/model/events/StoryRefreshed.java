/*
 * Wraps one Story in a public mutable field set at construction.
 */
package lorsanix.com.readupandroid.model.events;

import lorsanix.com.readupandroid.model.Story;

public class StoryRefreshed {
    public Story story;

    public StoryRefreshed(Story story) {
        this.story = story;
    }
}
