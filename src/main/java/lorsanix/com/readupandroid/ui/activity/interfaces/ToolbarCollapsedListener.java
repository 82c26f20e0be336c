/*
 * Declares a query reporting whether the host's toolbar is collapsed.
 */
package lorsanix.com.readupandroid.ui.activity.interfaces;

public interface ToolbarCollapsedListener {

    boolean isCollapsed();
}
