/*
 * Shows a collapsible, sectioned list of filter options built from a list of stories, and turns
 * the user's picks into a story filter. Rows come in a fixed order: the checked values first, then
 * each section's header, followed by that section's options when it is expanded. getItemCount,
 * getItemViewType and onBindViewHolder all rely on this one layout. OptionsFilter rebuilds the
 * sections from the stories on a worker thread and restores checks from mChecked. Tapping an
 * option or a checked row, or calling setFilters, updates mChecked and the option flags;
 * StoryFilter then runs FilterStoriesHelper in the background and hands the result to the
 * OnFilterListener. Sections are tied to fields of the model Filter by comparing their header with
 * the entries of the library_filter_options string array, in resource order.
 */
package lorsanix.com.readupandroid.ui.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.model.Story;
import lorsanix.com.readupandroid.ui.adapter.helpers.FilterOption;
import lorsanix.com.readupandroid.ui.adapter.helpers.FilterOptionsHelper;
import lorsanix.com.readupandroid.ui.adapter.helpers.FilterStoriesHelper;
import lorsanix.com.readupandroid.ui.adapter.interfaces.OnFilterListener;
import lorsanix.com.readupandroid.util.Comparators;

import timber.log.Timber;

/**
 * The adapter is itself the Filterable, and its getFilter rebuilds the options. Story filtering
 * goes through the private StoryFilter instead.
 */
public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.ViewHolder> implements Filterable {

    /**
     * View type codes shared by getItemViewType, onCreateViewHolder and ViewHolder. Any code other
     * than the three item types gets the header layout.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM_SINGLE = 1;
    private static final int TYPE_ITEM_MULTI = 2;
    private static final int TYPE_ITEM_CHECKED = 3;

    /**
     * Section names from the library_filter_options resource. Indexes 0 to 8 fix which model
     * Filter field each section header stands for in getFilters and setFilters.
     */
    private String[] mFilterSections;
    /**
     * Null until OptionsFilter publishes its first result. The row-count methods report zero rows
     * while it is null or empty.
     */
    private List<FilterSection> mFilters;
    /**
     * Values shown as removable rows at the top of the list, in the order they were added. The
     * options' own checked flags are kept in step with it by updateChecked, setFilters and
     * clearFilters, and restored from it when options are rebuilt.
     */
    private List<String> mChecked = new ArrayList<>();

    private List<Story> mStories;
    private OnFilterListener mOnFilterListener;
    private LinearLayoutManager mLinearLayoutManager;

    /**
     * Created once, so every filter call on this adapter reuses the same two Filter objects.
     */
    private OptionsFilter mOptionsFilter = new OptionsFilter();
    private StoryFilter mStoryFilter = new StoryFilter();

    /**
     * mFilters is assigned only in OptionsFilter.publishResults, so the list has no rows until a
     * getFilter().filter call, such as the one in updateStories, completes.
     */
    public FilterAdapter(Context context, List<Story> stories, OnFilterListener onFilterListener) {
        mStories = stories;
        mOnFilterListener = onFilterListener;
        mLinearLayoutManager = new LinearLayoutManager(context);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        mFilterSections = context.getResources().getStringArray(R.array.library_filter_options);
        FilterOptionsHelper.getOptions(mFilterSections, mStories);
    }

    /**
     * viewType comes from getItemViewType. Anything not single, multi or checked, including
     * TYPE_HEADER, inflates the collapsible header layout.
     */
    @Override
    public FilterAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        FilterAdapter.ViewHolder holder;
        if (viewType == TYPE_ITEM_SINGLE) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_item_single, parent, false);
            holder = new FilterAdapter.ViewHolder(v, TYPE_ITEM_SINGLE);
        } else if (viewType == TYPE_ITEM_MULTI) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_item_multi, parent, false);
            holder = new FilterAdapter.ViewHolder(v, TYPE_ITEM_MULTI);
        } else if (viewType == TYPE_ITEM_CHECKED) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_item_checked, parent, false);
            holder = new FilterAdapter.ViewHolder(v, TYPE_ITEM_CHECKED);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_header_collapse, parent, false);
            holder = new FilterAdapter.ViewHolder(v, TYPE_HEADER);
        }
        return holder;
    }

    /**
     * Finds the section a row belongs to with the same walk as getItemViewType, so the two must
     * change together. Example: one checked value, a collapsed first section and an expanded
     * second section with 3 options. Row 0 is the checked value, row 1 the first header, row 2 the
     * second header, and rows 3 to 5 its options.
     */
    @Override
    public void onBindViewHolder(final FilterAdapter.ViewHolder holder, int position) {

        // Checked values come first, followed by each section header and its visible options
        int startPosition = 0;
        if (mChecked!= null && !mChecked.isEmpty()) {
            if (position < mChecked.size()) {
                holder.bindChecked(position);
                return;
            } else {
                startPosition = mChecked.size();
            }
        }

        // startPosition holds the position of the current section's header. A collapsed section
        // reports zero options, so it takes just its header row.
        for (FilterSection filter : mFilters) {
            if (position == startPosition) {
                holder.bindFilterSection(filter, startPosition);
                break;
            }

            // Rows past this section's header and options move on to the next header. In the
            // example, row 4 is past 1 + 0, so startPosition becomes 2; 4 is not past 2 + 3, so it
            // binds as an option of the second section.
            if (position > startPosition + filter.getOptionsCount()) {
                startPosition += filter.getOptionsCount() + 1;
            } else {
                holder.bindFilterSection(filter, startPosition);
                break;
            }
        }
    }

    /**
     * Counts one header per section, the options of expanded sections and one row per checked
     * value. With the example above that is 2 + 3 + 1 = 6.
     */
    @Override
    public int getItemCount() {
        if (mFilters != null && !mFilters.isEmpty()) {
            int count = mFilters.size();
            for (FilterSection filter : mFilters) {
                count += filter.isCollapsed() ? 0 : filter.getOptionsCount();
            }
            if (mChecked != null) {
                count += mChecked.size();
            }

            return count;
        }

        return 0;
    }

    /**
     * Checked rows come first, then each header at startPosition. A row inside a section takes the
     * single or multi type from that section's isSingleChoice.
     */
    @Override
    public int getItemViewType(int position) {
        if (mFilters != null && !mFilters.isEmpty()) {
            int startPosition = 0;
            if (mChecked != null && !mChecked.isEmpty()) {
                if (position < mChecked.size()) {
                    return TYPE_ITEM_CHECKED;
                } else {
                    startPosition = mChecked.size();
                }
            }

            for (FilterSection filter : mFilters) {
                if (position == startPosition) {
                    return TYPE_HEADER;
                }
                if (position > startPosition + filter.getOptionsCount()) {
                    startPosition += filter.getOptionsCount() + 1;
                } else {
                    return filter.isSingleChoice() ? TYPE_ITEM_SINGLE : TYPE_ITEM_MULTI;
                }
            }
        }
        // Reached when there are no sections, or when position lies past the last section's rows.
        return TYPE_HEADER;
    }

    /**
     * Returns the options filter. Calling filter on it rebuilds the sections from mStories; it
     * does not filter the story list.
     */
    @Override
    public Filter getFilter() {
        return mOptionsFilter;
    }

    /**
     * Rebuilding the options is asynchronous. mChecked is kept, so OptionsFilter rechecks any
     * value that still appears among the new options; the story list itself is not refiltered
     * here.
     */
    public void updateStories(List<Story> stories) {
        mStories = stories;
        getFilter().filter(null);
    }

    /**
     * Equals the number of rows shown above the first section header.
     */
    public int getCheckedCount() {
        return mChecked != null ? mChecked.size() : 0;
    }

    public RecyclerView.LayoutManager getLayoutManager() {
        return mLinearLayoutManager;
    }

    /**
     * StoryFilter takes this on the UI thread, which alone changes the options, before filtering.
     */
    public lorsanix.com.readupandroid.model.Filter getFilters() {
        // Each section adds only its checked values. A section with none checked, or whose header
        // matches none of the first nine resource names, leaves its model field unset.
        lorsanix.com.readupandroid.model.Filter filter = new lorsanix.com.readupandroid.model.Filter();
        if (mFilters != null) {
            for (FilterSection section : mFilters) {
                String[] options = section.getFilterOptions();
                if (options != null && options.length != 0) {
                    // Headers are matched case-insensitively in resource order. A header that
                    // matches no earlier entry makes the chain read up to index 8 of
                    // mFilterSections, so the array must hold nine entries for that case.
                    if (section.getHeader().equalsIgnoreCase(mFilterSections[0])) {
                        filter.setAuthors(options);

                    } else if (section.getHeader().equalsIgnoreCase(mFilterSections[1])) {
                        filter.setCategories(options);

                    } else if (section.getHeader().equalsIgnoreCase(mFilterSections[2])) {
                        filter.setSubcategories(options);

                    } else if (section.getHeader().equalsIgnoreCase(mFilterSections[3])) {
                        filter.setLanguages(options);

                    } else if (section.getHeader().equalsIgnoreCase(mFilterSections[4])) {
                        filter.setRatings(options);

                    } else if (section.getHeader().equalsIgnoreCase(mFilterSections[5])) {
                        filter.setGenres(options);

                    } else if (section.getHeader().equalsIgnoreCase(mFilterSections[6])) {
                        filter.setCharacters(options);

                    } else if (section.getHeader().equalsIgnoreCase(mFilterSections[7])) {
                        filter.setTags(options);

                    } else if (section.getHeader().equalsIgnoreCase(mFilterSections[8])) {
                        filter.setStatus(options);
                    }
                }
            }
        }
        return filter;
    }

    /**
     * Replaces all checks with those in the given model Filter and starts story filtering. It does
     * nothing while filter or mFilters is null, so calling it before OptionsFilter has published
     * leaves the selection empty.
     */
    public void setFilters(lorsanix.com.readupandroid.model.Filter filter) {
        if (filter != null && mFilters != null) {
            if (mChecked != null) {
                mChecked.clear();
            } else {
                mChecked = new ArrayList<>();
            }

            for (FilterSection section : mFilters) {
                // Sections without options are skipped here, so they are not collapsed below
                // either.
                if (section.getOptions() == null || section.getOptions().isEmpty()) {
                    continue;
                }

                // The options of an earlier Filter are unchecked first, as in clearFilters.
                for (FilterOption option : section.getOptions()) {
                    option.setIsChecked(false);
                }

                // Each header maps to the model field of the same resource index that getFilters
                // writes, so a Filter taken from getFilters can be passed back here.
                if (section.getHeader().equalsIgnoreCase(mFilterSections[0])) {
                    setCheckedFilters(section, filter.getAuthors());
                } else if (section.getHeader().equalsIgnoreCase(mFilterSections[1])) {
                    setCheckedFilters(section, filter.getCategories());
                } else if (section.getHeader().equalsIgnoreCase(mFilterSections[2])) {
                    setCheckedFilters(section, filter.getSubcategories());
                } else if (section.getHeader().equalsIgnoreCase(mFilterSections[3])) {
                    setCheckedFilters(section, filter.getLanguages());
                } else if (section.getHeader().equalsIgnoreCase(mFilterSections[4])) {
                    setCheckedFilters(section, filter.getRatings());
                } else if (section.getHeader().equalsIgnoreCase(mFilterSections[5])) {
                    setCheckedFilters(section, filter.getGenres());
                } else if (section.getHeader().equalsIgnoreCase(mFilterSections[6])) {
                    setCheckedFilters(section, filter.getCharacters());
                } else if (section.getHeader().equalsIgnoreCase(mFilterSections[7])) {
                    setCheckedFilters(section, filter.getTags());
                } else if (section.getHeader().equalsIgnoreCase(mFilterSections[8])) {
                    setCheckedFilters(section, filter.getStatus());
                }
                // Every processed section ends collapsed, whatever its state was before.
                section.setIsCollapsed(true);
            }

            // The list is redrawn before filtering starts, so the new checked rows show while
            // StoryFilter works in the background.
            notifyDataSetChanged();

            if (mOnFilterListener != null) {
                mOnFilterListener.onFilteringStarted();
            }

            // The snapshot is built from the option flags just set, not from mChecked.
            mStoryFilter.checkedFilters = getFilters();
            mStoryFilter.filter(null);
        }
    }

    /**
     * Unchecks and collapses everything and empties mChecked. Unlike setFilters and updateChecked,
     * it starts no story filtering and does not call the listener.
     */
    public void clearFilters() {
        if (mFilters != null) {
            for (FilterSection section : mFilters) {
                section.setIsCollapsed(true);
                for (FilterOption option : section.getOptions()) {
                    option.setIsChecked(false);
                }
            }
        }

        if (mChecked != null) {
            mChecked.clear();
        } else {
            mChecked = new ArrayList<>();
        }

        notifyDataSetChanged();
    }

    /**
     * Checks each option whose value equals a given value, ignoring case. Each given value is
     * added to mChecked whether or not an option matched it, and without a duplicate check, so the
     * checked rows follow the array's order. A null or empty array leaves the section unchecked.
     */
    private void setCheckedFilters(FilterSection section, String[] checked) {
        if (checked == null || checked.length == 0) {
            return;
        }

        for (String f : checked) {
            for (FilterOption o : section.getOptions()) {
                if (o.getValue().equalsIgnoreCase(f)) {
                    o.setIsChecked(true);
                }
            }
            mChecked.add(f);
        }
    }

    /**
     * Looks up only the widgets of its own row kind, so the others stay null. The null checks in
     * the bind methods and onClick rely on this.
     */
    protected class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * The view type this holder was created for. RecyclerView reuses a holder only for rows of
         * that same type.
         */
        public int holderId;
        public TextView headerTitle;
        public ImageView headerCollapse;
        public TextView filterSingle;
        public CheckedTextView filterMulti;
        public TextView filterCheckedText;
        public ImageButton filterCheckedButton;
        /**
         * Set only by bindFilterSection, so it stays null for checked-value holders. onClick uses
         * that null to recognise a checked row.
         */
        private FilterSection filterSection;

        public ViewHolder(View itemView, int viewType) {
            super(itemView);
            holderId = viewType;
            if (viewType == TYPE_ITEM_SINGLE) {
                filterSingle = (TextView) itemView.findViewById(R.id.filter_item_text);
                filterSingle.setOnClickListener(this);

            } else if (viewType == TYPE_ITEM_MULTI) {
                filterMulti = (CheckedTextView) itemView.findViewById(R.id.filter_item_check);
                filterMulti.setOnClickListener(this);

            } else if (viewType == TYPE_ITEM_CHECKED) {
                filterCheckedText = (TextView) itemView.findViewById(R.id.filter_item_text);
                filterCheckedButton = (ImageButton) itemView.findViewById(R.id.filter_item_clear);
                filterCheckedButton.setOnClickListener(this);

            } else {
                headerTitle = (TextView) itemView.findViewById(R.id.list_header_text);
                headerCollapse = (ImageView) itemView.findViewById(R.id.list_header_collapse);
                // The whole header layout takes the click, not just the title or the icon.
                itemView.findViewById(R.id.list_header_layout).setOnClickListener(this);
            }

        }

        /**
         * Header rows show the section title and an expand or collapse icon. Option rows find
         * their option from their own position.
         */
        public void bindFilterSection(FilterSection filterSection, int startPosition) {
            this.filterSection = filterSection;
            if (holderId == TYPE_HEADER && headerTitle != null) {
                if (filterSection.getHeader() != null && !filterSection.getHeader().isEmpty()) {
                    headerTitle.setText(filterSection.getHeader());
                } else {
                    headerTitle.setVisibility(View.GONE);
                }

                // The expand-more icon marks a collapsed section, the expand-less icon an expanded
                // one.
                headerCollapse.setImageResource(filterSection.isCollapsed() ? R.drawable.ic_expand_more_black_vector : R.drawable.ic_expand_less_black_vector);

            } else {
                int position = getLayoutPosition();
                // The option index is the row position minus the header position minus one: a
                // header at 2 and a row at 4 give index 1. updateChecked re-sorts options by
                // checked state, so a given row can show a different option after a tap.
                FilterOption option = filterSection.getOptions().get(position - startPosition - 1);
                if (option != null) {

                    if (holderId == TYPE_ITEM_MULTI && filterMulti != null) {
                        filterMulti.setText(option.getValue());
                        filterMulti.setChecked(option.isChecked());

                    } else if (holderId == TYPE_ITEM_SINGLE && filterSingle != null) {
                        filterSingle.setText(option.getValue());
                    }
                }
            }
        }

        /**
         * Checked values are the first rows, so the row position indexes mChecked directly.
         */
        public void bindChecked(int position) {
            if (holderId == TYPE_ITEM_CHECKED && mChecked != null && position < mChecked.size()) {
                filterCheckedText.setText(mChecked.get(position));
            }
        }

        /**
         * Checked rows remove their value, headers toggle their section, and option rows toggle
         * their option. All but header clicks end in updateChecked.
         */
        @Override
        public void onClick(View v) {

            if (filterSection == null) {
                if (holderId == TYPE_ITEM_CHECKED && mChecked != null) {
                    int position = getLayoutPosition();
                    if (position < mChecked.size()) {
                        // The value is taken out of mChecked by its row position first, so
                        // updateChecked only has to clear the matching option flags.
                        String value = mChecked.remove(position);
                        updateChecked(value);
                    }

                } else {
                    Timber.e("Invalid filter section");
                }

            } else {
                if (holderId == TYPE_HEADER && headerCollapse != null) {
                    // Every section is collapsed first and then this one is flipped, so after a
                    // header tap at most one section is open. Tapping an open header closes it;
                    // tapping a closed one opens it and closes the rest.
                    boolean isCollapsed = filterSection.isCollapsed();
                    for (FilterSection section : mFilters) {
                        section.setIsCollapsed(true);
                    }
                    filterSection.setIsCollapsed(!isCollapsed);
                    notifyDataSetChanged();

                } else if (holderId == TYPE_ITEM_MULTI && filterMulti != null) {
                    // updateChecked toggles the first option in this section whose value equals
                    // the row's text.
                    updateChecked(filterMulti.getText().toString());

                } else if (holderId == TYPE_ITEM_SINGLE && filterSingle != null) {
                    // Picking a single-choice option unchecks the section's other options, then
                    // toggles the picked one and filters the stories as a multi-choice tap does.
                    String value = filterSingle.getText().toString();
                    for (FilterOption option : filterSection.getOptions()) {
                        if (option.isChecked() && !value.equals(option.getValue())) {
                            option.setIsChecked(false);
                            // remove drops the first equal string, which is the only copy when
                            // values were added through updateChecked.
                            mChecked.remove(option.getValue());
                        }
                    }
                    updateChecked(value);
                }
            }
        }

        /**
         * With a section set, toggles the first option equal to value and adds value to mChecked
         * or removes it. With no section, as for a checked row, it unchecks that value in every
         * section. Filtering runs unless a section is set and no option matched.
         */
        private void updateChecked(String value) {
            boolean shouldFilter = false;
            if (filterSection != null) {
                for (FilterOption option : filterSection.getOptions()) {
                    if (option.getValue() != null && option.getValue().equals(value)) {
                        boolean isChecked = option.isChecked();
                        option.setIsChecked(!isChecked);

                        if (filterMulti != null) {
                            // filterMulti is null on single-choice holders, so only multi rows
                            // update their tick here; other rows are redrawn by
                            // notifyDataSetChanged.
                            filterMulti.setChecked(!isChecked);
                        }
                        if (isChecked && mChecked != null && mChecked.contains(value)) {
                            mChecked.remove(value);
                        } else if (!isChecked) {
                            if (mChecked == null) {
                                mChecked = new ArrayList<>();
                            }

                            // A newly checked value is appended only if absent, so this path never
                            // adds a duplicate to mChecked.
                            if (!mChecked.contains(value)) {
                                mChecked.add(value);
                            }
                        }

                        shouldFilter = true;
                        break;
                    }
                }
            } else {
                // Without a section there is nothing to match first, so filtering always runs.
                // Values are compared with case-sensitive equals here, unlike the case-insensitive
                // match in setCheckedFilters.
                shouldFilter = true;
                if (mFilters != null) {
                    for (FilterSection section : mFilters) {
                        for (FilterOption option : section.getOptions()) {
                            if (option.getValue() != null && option.getValue().equals(value)) {
                                option.setIsChecked(false);
                            }
                        }
                    }
                }
            }

            if (shouldFilter) {
                if (filterSection != null) {
                    // Only the tapped section is reordered, using the checked-state comparator;
                    // options in other sections keep their places.
                    Collections.sort(filterSection.getOptions(), Comparators.FilterOptionCheckedAsc);
                }

                notifyDataSetChanged();

                if (mOnFilterListener != null) {
                    // onFilteringStarted is called on the UI thread before the background work
                    // begins. onFiltered follows later from StoryFilter.publishResults.
                    mOnFilterListener.onFilteringStarted();
                }

                mStoryFilter.checkedFilters = getFilters();
                mStoryFilter.filter(null);
            }
        }
    }

    /**
     * performFiltering runs on the Filter worker thread; publishResults runs on the UI thread.
     * checkedFilters is set on the UI thread before each filter call.
     */
    private class StoryFilter extends Filter {

        /**
         * volatile, so the worker thread reads the snapshot most recently assigned on the UI
         * thread.
         */
        private volatile lorsanix.com.readupandroid.model.Filter checkedFilters;

        /**
         * Delivers the list produced by FilterStoriesHelper. This adapter always calls
         * StoryFilter.filter with a null constraint, and the constraint is not read.
         */
        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {

            Timber.d("Filter stories updated");
            if (mOnFilterListener != null) {
                mOnFilterListener.onFiltered((List<Story>) results.values);
            }
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            Timber.d("Filtering stories");
            FilterResults results = new FilterResults();
            // The result depends only on the checked snapshot and the current mStories.
            results.values = FilterStoriesHelper.filterStories(checkedFilters, mStories);
            return results;
        }
    }

    /**
     * Rebuilds the sections from the current stories and is reached through getFilter, as
     * updateStories does.
     */
    private class OptionsFilter extends Filter {

        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {

            Timber.d("Filter option updated");
            // The new sections replace the old ones wholesale, so each section's collapsed state
            // comes from FilterOptionsHelper and is not carried over from the previous list.
            mFilters = (List<FilterSection>) results.values;
            // The rebuilt options start unchecked, so the values still in mChecked are checked again.
            for (FilterSection section : mFilters) {
                for (FilterOption option : section.getOptions()) {
                    // A value in mChecked that no rebuilt option carries stays listed as a checked
                    // row.
                    option.setIsChecked(mChecked != null && mChecked.contains(option.getValue()));
                }
            }
            notifyDataSetChanged();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            Timber.d("Updating filter options");
            // Runs on the worker thread with the same section names the constructor read.
            List<FilterSection> filteredResults = FilterOptionsHelper.getOptions(mFilterSections, mStories);
            FilterResults results = new FilterResults();
            results.values = filteredResults;
            return results;
        }
    }

    /**
     * One titled group of options with its choice mode and collapsed flag. The adapter changes the
     * options and flags in place.
     */
    public static final class FilterSection {
        private String sectionHeader;
        private List<FilterOption> filterOptions;
        private boolean isSingleChoice = true;
        /**
         * Starts collapsed, so a new section shows only its header row until tapped.
         */
        private boolean isCollapsed = true;
        private int count = 0;

        public FilterSection(String sectionHeader, List<FilterOption> filterOptions, boolean isSingleChoice) {
            this.sectionHeader = sectionHeader;
            this.isSingleChoice = isSingleChoice;
            // Copies the list, so sorting or setOptions changes this section's list without
            // touching the caller's. The FilterOption objects themselves are shared with the
            // caller.
            this.filterOptions = new ArrayList<>(filterOptions);
        }

        public String getHeader() {
            return sectionHeader;
        }

        public List<FilterOption> getOptions() {
            return filterOptions;
        }

        /**
         * Replaces every option with an unchecked one per given string. A null or empty array
         * leaves the current options unchanged.
         */
        public void setOptions(String[] options) {
            if (options != null && options.length > 0) {
                filterOptions.clear();
                for (String option : options) {
                    filterOptions.add(new FilterOption(option, false));
                }
            }
        }

        /**
         * Returns null only when the section has no options. With options but none checked it
         * returns an empty array, which getFilters also skips.
         */
        public String[] getFilterOptions() {
            if (filterOptions != null && !filterOptions.isEmpty()) {
                List<String> options = new ArrayList<>();
                for (FilterOption o : filterOptions) {
                    if (o.isChecked()) {
                        options.add(o.getValue());
                    }
                }

                return options.toArray(new String[options.size()]);
            }

            return null;
        }

        public boolean isSingleChoice() {
            return isSingleChoice;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        /**
         * Zero while collapsed, which lets the position walks treat a collapsed section as a
         * single header row.
         */
        public int getOptionsCount() {
            return filterOptions != null && !isCollapsed ? filterOptions.size() : 0;
        }

        public boolean isCollapsed() {
            return isCollapsed;
        }

        public void setIsCollapsed(boolean isCollapsed) {
            this.isCollapsed = isCollapsed;
        }
    }
}
