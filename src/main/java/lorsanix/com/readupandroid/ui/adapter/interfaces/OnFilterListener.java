package lorsanix.com.readupandroid.ui.adapter.interfaces;

import java.util.List;

import lorsanix.com.readupandroid.model.Story;

/**
 *  Used to notify when filtering events occur
 */
public interface OnFilterListener {

    void onFilteringStarted();

    /**
     * Delivers the stories that remain after a filter has been applied.
     */
    void onFiltered(List<Story> filteredItems);
}
