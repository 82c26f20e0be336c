/*
 * Holds one ReadingList, passed to the constructor and kept in a public mutable field.
 */
package lorsanix.com.readupandroid.model.events;

import lorsanix.com.readupandroid.model.ReadingList;

public class ReadingListRemoved {
    public ReadingList readingList;

    public ReadingListRemoved(ReadingList readingList) {
        this.readingList = readingList;
    }
}
