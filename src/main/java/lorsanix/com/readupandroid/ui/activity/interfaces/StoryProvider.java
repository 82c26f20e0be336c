/*
 * Declares the calls a host gives its fragments to read the current story, replace it and save how
 * far the reader has got.
 */
package lorsanix.com.readupandroid.ui.activity.interfaces;

import lorsanix.com.readupandroid.model.ReadPosition;
import lorsanix.com.readupandroid.model.Story;

public interface StoryProvider {

    void saveReadingPosition(ReadPosition readPosition);

    Story getStory();

    void updateStory(Story story);
}
