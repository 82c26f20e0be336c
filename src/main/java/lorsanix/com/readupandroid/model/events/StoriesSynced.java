/*
 * Holds a refresh flag; the constructor always overwrites its false default.
 */
package lorsanix.com.readupandroid.model.events;

public class StoriesSynced {
    public boolean shouldRefresh = false;

    public StoriesSynced(boolean shouldRefresh) {
        this.shouldRefresh = shouldRefresh;
    }
}
