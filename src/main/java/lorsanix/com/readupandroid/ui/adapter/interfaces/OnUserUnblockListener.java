/*
 * Callback asking to unblock the user at a given adapter position.
 */
package lorsanix.com.readupandroid.ui.adapter.interfaces;

public interface OnUserUnblockListener {
    void unblockUser(int adapterPosition);
}
