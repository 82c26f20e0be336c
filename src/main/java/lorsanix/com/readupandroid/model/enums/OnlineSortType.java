/*
 * Defines five sort options, each paired with a fixed integer 0 to 4 that getValue returns.
 */
package lorsanix.com.readupandroid.model.enums;

public enum OnlineSortType {
    TITLE (0),
    AUTHOR (1),
    VIEWS (2),
    LAST_UPDATE (3),
    WORDS(4);

    private final int value;

    OnlineSortType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
