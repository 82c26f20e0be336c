/*
 * Pairs a Story with a ReadingList in two public mutable fields, both assigned by the single
 * two-argument constructor.
 */
package lorsanix.com.readupandroid.model.events;

import lorsanix.com.readupandroid.model.ReadingList;
import lorsanix.com.readupandroid.model.Story;

public class RemoveStoryFromReadingList {
    public Story story;
    public ReadingList readingList;

    public RemoveStoryFromReadingList(Story story, ReadingList readingList) {
        this.story = story;
        this.readingList = readingList;
    }
}
