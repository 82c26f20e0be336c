/*
 * Callbacks for list item removals, additions and clears, each returning a boolean.
 */
package lorsanix.com.readupandroid.ui.adapter.interfaces;

public interface OnListEventListener {

    boolean onListItemRemoved(int position);

    boolean onListItemAdded(int position);

    boolean onListCleared();
}
