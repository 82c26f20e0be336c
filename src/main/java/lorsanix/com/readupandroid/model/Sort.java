package lorsanix.com.readupandroid.model;

import lorsanix.com.readupandroid.model.enums.SortType;

/**
 * Pairs a library sort type with a direction flag. Both can be changed after construction.
 */
public class Sort {

    private SortType sortType;
    private boolean isAscending;

    public Sort(SortType sortType, boolean isAscending) {
        this.sortType = sortType;
        this.isAscending = isAscending;
    }

    public SortType getSortType() {
        return sortType;
    }

    public void setSortType(SortType sortType) {
        this.sortType = sortType;
    }

    public boolean isAscending() {
        return isAscending;
    }

    public void setIsAscending(boolean ascending) {
        isAscending = ascending;
    }
}
