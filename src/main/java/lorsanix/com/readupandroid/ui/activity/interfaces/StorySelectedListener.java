/*
 * Declares callbacks fired when a story is selected or deselected.
 */
package lorsanix.com.readupandroid.ui.activity.interfaces;

import lorsanix.com.readupandroid.model.Story;

public interface StorySelectedListener {

    void onStorySelected(Story story);
    void onStoryDeselected(Story story);
}
