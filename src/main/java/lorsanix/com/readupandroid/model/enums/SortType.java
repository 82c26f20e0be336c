package lorsanix.com.readupandroid.model.enums;

/**
 * Library sort types. getValue gives the fixed int code from 0 to 5 that StorySortProvider.sort
 * switches on and that indexes the library sorting options.
 */
public enum SortType {
    TITLE (0),
    AUTHOR (1),
    CATEGORY (2),
    LAST_READ (3),
    LAST_UPDATE (4),
    WORDS (5);

    private final int value;

    SortType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
