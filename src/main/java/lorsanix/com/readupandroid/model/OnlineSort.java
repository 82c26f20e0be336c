/*
 * Pairs a sort type with an ascending flag as a mutable value; the constructor sets both, and each
 * has its own getter and setter.
 */
package lorsanix.com.readupandroid.model;

import lorsanix.com.readupandroid.model.enums.OnlineSortType;

public class OnlineSort {

    private OnlineSortType sortType;
    /**
     * True means ascending order, false means descending.
     */
    private boolean isAscending;

    public OnlineSort(OnlineSortType sortType, boolean isAscending) {
        this.sortType = sortType;
        this.isAscending = isAscending;
    }

    public OnlineSortType getSortType() {
        return sortType;
    }

    public void setSortType(OnlineSortType sortType) {
        this.sortType = sortType;
    }

    public boolean isAscending() {
        return isAscending;
    }

    public void setIsAscending(boolean ascending) {
        isAscending = ascending;
    }

}
