/*
 * Declares four int constants, 0 to 3, which the UserTabTypeState annotation lists as its allowed
 * values.
 */
package lorsanix.com.readupandroid.model.enums;

/**
 * mapping between tabs and index
 */
public class UserTabType {
    public static final int STATE_ABOUT = 0;
    public static final int STATE_READING_LIST = 1;
    public static final int STATE_FOLLOWING = 2;
    public static final int STATE_FOLLOWERS = 3;
}
