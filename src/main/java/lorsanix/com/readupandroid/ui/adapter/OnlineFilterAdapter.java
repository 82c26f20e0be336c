/*
 * Shows online story filters as a RecyclerView list: first one row per checked value, then, for
 * each section, a header row followed by its option rows when the section is expanded. The
 * OptionsFilter builds the sections off the UI thread from the current stories and the headers in
 * a string array, and hands them to the UI thread as mFilters. mFilters stays null, and the list
 * stays empty, until updateStories starts the first rebuild. mChecked holds the checked values in
 * row order and is shared by the row walk, the click handlers and the rebuild; each option's
 * checked flag is kept in step with it. Option taps, checked-row taps and setFilters refresh the
 * list and tell the OnFilterListener that filtering started, while header taps and clearFilters
 * only refresh. getFilters and setFilters map sections to the fields of the model Filter by
 * matching each header against the array's first six entries.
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
import lorsanix.com.readupandroid.ui.adapter.interfaces.OnFilterListener;
import lorsanix.com.readupandroid.util.Comparators;

import timber.log.Timber;

public class OnlineFilterAdapter extends RecyclerView.Adapter<OnlineFilterAdapter.ViewHolder> implements Filterable {

    /**
     * View types returned by getItemViewType and used by onCreateViewHolder and ViewHolder to pick
     * the layout and the views to look up.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM_SINGLE = 1;
    private static final int TYPE_ITEM_MULTI = 2;
    private static final int TYPE_ITEM_CHECKED = 3;

    private LinearLayoutManager mLinearLayoutManager;

    private OnFilterListener mOnFilterListener;

    private List<Story> mStories;

    private List<FilterSection> mFilters;
    /**
     * Checked values, one row each at the top of the list; shared by all sections, so a value is
     * matched by its text only, not by its section.
     */
    private List<String> mChecked = new ArrayList<>();

    /**
     * Section headers from R.array.online_filter_options; getFilters and setFilters read entries 0
     * to 5 as authors, categories, languages, ratings, genres and status.
     */
    private String[] mFilterSections;
    
    /**
     * A single instance returned by getFilter, so every rebuild runs through the same Filter.
     */
    private OptionsFilter mOptionsFilter = new OptionsFilter();

    public OnlineFilterAdapter(Context context, List<Story> stories, OnFilterListener listener) {

        this.mStories = stories;
        this.mOnFilterListener = listener;

        mLinearLayoutManager = new LinearLayoutManager(context);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        mFilterSections = context.getResources().getStringArray(R.array.online_filter_options);

        FilterOptionsHelper.getOptions(mFilterSections, mStories);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any viewType other than the three item types gets the collapsible header layout, and
        // type stays TYPE_HEADER.
        int layoutId;
        int type = TYPE_HEADER;

        if (viewType == TYPE_ITEM_SINGLE) {
            layoutId = R.layout.filter_item_single;
            type = TYPE_ITEM_SINGLE;
        } else if (viewType == TYPE_ITEM_MULTI) {
            layoutId = R.layout.filter_item_multi;
            type = TYPE_ITEM_MULTI;
        } else if (viewType == TYPE_ITEM_CHECKED) {
            layoutId = R.layout.filter_item_checked;
            type = TYPE_ITEM_CHECKED;
        } else {
            layoutId = R.layout.list_header_collapse;
        }

        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);
        return new ViewHolder(view, type);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // startPosition is the position of the current section's header. Take two checked
        // rows, a collapsed first section and an expanded second section with three options: rows
        // 0-1 are checked, 2 is header one, 3 is header two, and 4-6 are its options.
        int startPosition = 0;

        // Checked rows come first: a position below their count binds one of them and stops,
        // otherwise section rows are counted from just after them.
        if (mChecked != null && !mChecked.isEmpty()) {

            if (position < mChecked.size()) {
                holder.bindChecked(position);

                return;
            } else {
                startPosition = mChecked.size();
            }
        }

        // A section spans its header plus getOptionsCount() rows, which is 0 when collapsed. A
        // position past that span moves startPosition forward by options + 1. This walk must match
        // the one in getItemViewType step for step.
        for (FilterSection filter : mFilters) {
            if (position == startPosition) {
                holder.bindFilterSection(filter, startPosition);
                return;
            } else if (position > filter.getOptionsCount() + startPosition) {
                startPosition += filter.getOptionsCount() + 1;
            } else {
                // The position falls within this section's expanded options; the holder works out
                // which option from its own layout position.
                holder.bindFilterSection(filter, startPosition);
                return;
            }
        }
    }

    @Override
    public int getItemCount() {
        // Counts one header per section, plus the options of expanded sections, plus the checked
        // rows. For example, two checked values, a collapsed section and an expanded section of
        // three options give 2 + 2 + 3 = 7. Checked rows are counted only once sections exist, so
        // the list is empty before the first rebuild.
        int count = 0;
        if (mFilters != null && !mFilters.isEmpty()) {
            count = mFilters.size();
            for (FilterSection filter : mFilters) {
                if (!filter.isCollapsed()) {
                    count += filter.getOptionsCount();
                }
            }

            if (mChecked != null)
                count += mChecked.size();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int startPosition = 0;
        if (mFilters != null && !mFilters.isEmpty()) {
           // Checked rows are placed only when sections exist, matching getItemCount.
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
                } else if (position > filter.getOptionsCount() + startPosition) {
                    startPosition += filter.getOptionsCount() + 1;
                } else {
                    return filter.isSingleChoice() ? TYPE_ITEM_SINGLE : TYPE_ITEM_MULTI;
                }
            }
        }
        // Reached when there are no sections, or when the position lies past the last section.
        return TYPE_HEADER;
    }

    @Override
    public Filter getFilter() {
        return mOptionsFilter;
    }

    /**
     * Swaps in the stories and rebuilds the sections asynchronously; the list only changes when
     * publishResults runs. performFiltering does not read the null constraint.
     */
    public void updateStories(List<Story> stories) {
        mStories = stories;

        getFilter().filter(null);
    }

    /**
     * Can count a value more than once, since setFilters adds values without removing duplicates.
     */
    public int getCheckedCount() {
        return mChecked != null ? mChecked.size() : 0;
    }

    public RecyclerView.LayoutManager getLayoutManager() {
        return mLinearLayoutManager;
    }

    /**
     * Builds a model Filter from each section's checked options, keyed by the section header. A
     * section with no options or nothing checked sets no field, and a header matching none of the
     * six entries is ignored.
     */
    public lorsanix.com.readupandroid.model.Filter getFilters() {
        lorsanix.com.readupandroid.model.Filter filters = new lorsanix.com.readupandroid.model.Filter();

        if (mFilters != null) {
            for (FilterSection section : mFilters) {
                String[] checked = section.getFilterOptions();
                if (checked == null || checked.length == 0) {
                    continue;
                }

                // Headers are compared ignoring case against the array entries in order, so the
                // first entry that matches decides the field.
                if (section.getHeader().equalsIgnoreCase(mFilterSections[0])) {
                    filters.setAuthors(checked);
                } else if (section.getHeader().equalsIgnoreCase(mFilterSections[1])) {
                    filters.setCategories(checked);
                } else if (section.getHeader().equalsIgnoreCase(mFilterSections[2])) {
                    filters.setLanguages(checked);
                } else if (section.getHeader().equalsIgnoreCase(mFilterSections[3])) {
                    filters.setRatings(checked);
                } else if (section.getHeader().equalsIgnoreCase(mFilterSections[4])) {
                    filters.setGenres(checked);
                } else if (section.getHeader().equalsIgnoreCase(mFilterSections[5])) {
                    filters.setStatus(checked);
                }
            }
        }
        return filters;
    }

    /**
     * Applies a model Filter: empties mChecked in place, checks the matching options in each
     * section, collapses those sections and refreshes. It has no effect before the first rebuild,
     * while mFilters is null.
     */
    public void setFilters(lorsanix.com.readupandroid.model.Filter filters) {
        if (filters == null || mFilters == null) {
            return;
        }

        if (mChecked != null) {
            mChecked.clear();
        } else {
            mChecked = new ArrayList<>();
        }

        for (FilterSection section : mFilters) {

            // A section with no options is skipped entirely, including the collapse below.
            if (section.getOptions() == null || section.getOptions().isEmpty()) {
                continue;
            }

            // The options of an earlier Filter are unchecked first, as in clearFilters.
            for (FilterOption option : section.getOptions()) {
                option.setIsChecked(false);
            }

            if (section.getHeader().equalsIgnoreCase(mFilterSections[0])) {
                setCheckedFilters(section, filters.getAuthors());
            } else if (section.getHeader().equalsIgnoreCase(mFilterSections[1])) {
                setCheckedFilters(section, filters.getCategories());
            } else if (section.getHeader().equalsIgnoreCase(mFilterSections[2])) {
                setCheckedFilters(section, filters.getLanguages());
            } else if (section.getHeader().equalsIgnoreCase(mFilterSections[3])) {
                setCheckedFilters(section, filters.getRatings());
            } else if (section.getHeader().equalsIgnoreCase(mFilterSections[4])) {
                setCheckedFilters(section, filters.getGenres());
            } else if (section.getHeader().equalsIgnoreCase(mFilterSections[5])) {
                setCheckedFilters(section, filters.getStatus());
            }

            // Each section with options is collapsed here, and a section without options has no
            // option rows anyway, so the list then shows only the checked rows and the headers.
            section.setIsCollapsed(true);
        }

        notifyDataSetChanged();

        if (mOnFilterListener != null) {
            mOnFilterListener.onFilteringStarted();
        }
    }

    /**
     * Unchecks every option, collapses every section and empties mChecked; unlike setFilters and
     * option taps, it does not call the OnFilterListener.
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
     * Only sets flags; setFilters has unchecked the options before. Matching ignores
     * case. Each value is appended to mChecked whether or not an option matched, and it is not
     * deduplicated.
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
     * One class serves all four row types. holderId keeps the type passed to the constructor and
     * only that type's views are looked up, so the other view fields stay null; the binders and
     * onClick test them for that reason.
     */
    protected class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView filterSingle;
        public CheckedTextView filterMulti;
        public TextView filterCheckedText;

        public TextView headerTitle;
        public ImageView headerCollapse;
        public ImageButton filterCheckedButton;

        public int holderId;

        private FilterSection filterSection;

        public ViewHolder(View itemView, int type) {
            super(itemView);

            holderId = type;

            if (type == TYPE_ITEM_SINGLE) {
                filterSingle = (TextView) itemView.findViewById(R.id.filter_item_text);
                filterSingle.setOnClickListener(this);
            } else if (type == TYPE_ITEM_MULTI) {
                filterMulti = (CheckedTextView) itemView.findViewById(R.id.filter_item_check);
                filterMulti.setOnClickListener(this);
            } else if (type == TYPE_ITEM_CHECKED) {
                filterCheckedText = (TextView) itemView.findViewById(R.id.filter_item_text);
                filterCheckedButton = (ImageButton) itemView.findViewById(R.id.filter_item_clear);
                filterCheckedButton.setOnClickListener(this);
            } else {
                headerTitle = (TextView) itemView.findViewById(R.id.list_header_text);
                headerCollapse = (ImageView) itemView.findViewById(R.id.list_header_collapse);

                // The listener sits on the whole header layout, so a tap anywhere on the header
                // toggles the section.
                View headerLayout = itemView.findViewById(R.id.list_header_layout);
                headerLayout.setOnClickListener(this);
            }
        }

        /**
         * startPosition is the position of this section's header row.
         */
        public void bindFilterSection(FilterSection filterSection, int startPosition) {
            this.filterSection = filterSection;

            // holderId, not the position, decides between header and option binding; a section
            // with no header text hides the title.
            if (holderId == TYPE_HEADER && headerTitle != null) {
                if (filterSection.getHeader() != null && !filterSection.getHeader().isEmpty()) {
                    headerTitle.setText(filterSection.getHeader());
                } else {
                    headerTitle.setVisibility(View.GONE);
                }

                headerCollapse.setImageResource(filterSection.isCollapsed() ?
                        R.drawable.ic_expand_more_black_vector : R.drawable.ic_expand_less_black_vector);
            } else {
                // The option index is the row's distance from the header minus one: with the
                // header at 3, layout position 5 reads option 1.
                int itemPos = this.getLayoutPosition();
                FilterOption item = filterSection.getOptions().get(itemPos - startPosition - 1);

                if (item != null) {
                    if (holderId == TYPE_ITEM_MULTI && filterMulti != null) {
                        filterMulti.setText(item.getValue());
                        filterMulti.setChecked(item.isChecked());
                    } else if (holderId == TYPE_ITEM_SINGLE && filterSingle != null) {
                        filterSingle.setText(item.getValue());
                    }
                }
            }
        }

        /**
         * Does not set filterSection, which stays null for checked rows; onClick relies on this to
         * tell those rows apart.
         */
        public void bindChecked(int position) {
            if (holderId == TYPE_ITEM_CHECKED && mChecked != null &&
                    position < mChecked.size()) {
                filterCheckedText.setText(mChecked.get(position));
            }
        }

        @Override
        public void onClick(View view) {

            if (filterSection == null) {

                if (holderId == TYPE_ITEM_CHECKED && mChecked != null) {
                    // Takes the value at this row's position out of mChecked; updateChecked then
                    // unchecks options with the same text in every section.
                    int position = this.getLayoutPosition();

                    if (position < mChecked.size()) {
                        String value = mChecked.remove(position);
                        updateChecked(value);
                    }
                } else {
                    Timber.e("Invalid filter section");
                }

            } else if (holderId == TYPE_HEADER && headerCollapse != null) {

                // The old state is read before all sections are collapsed, so at most one section
                // is ever expanded. Tapping a collapsed header opens it and closes the rest;
                // tapping the open header closes all sections.
                boolean isCollapsed = filterSection.isCollapsed();

                for (FilterSection section : mFilters) {
                    section.setIsCollapsed(true);
                }

                filterSection.setIsCollapsed(!isCollapsed);
                notifyDataSetChanged();


            } else if (holderId == TYPE_ITEM_MULTI && filterMulti != null) {
                // Passes the row's text, which bindFilterSection set from the option value.
                updateChecked(filterMulti.getText().toString());
            } else if (holderId == TYPE_ITEM_SINGLE && filterSingle != null) {
                // Unchecks the section's other options, then toggles the tapped one and starts
                // filtering as a multi-choice tap does.
                String value = filterSingle.getText().toString();
                for (FilterOption o : filterSection.getOptions()) {
                    if (o.isChecked() && !value.equals(o.getValue())) {
                        o.setIsChecked(false);
                        mChecked.remove(o.getValue());
                    }
                }
                updateChecked(value);
            }
        }

        /**
         * For an option row, toggles the option in this holder's section whose value equals value,
         * compared case-sensitively. It keeps mChecked in step, adding a value only if it is
         * absent. For a checked row, which has no section, it unchecks that value in every
         * section. If no option matches, nothing is refreshed and the listener is not called.
         */
        private void updateChecked(String value) {
            boolean updateData = false;
            boolean isChecked;

            if (filterSection != null) {

                for (FilterOption o : filterSection.getOptions()) {
                    if (o.getValue() != null && o.getValue().equals(value)) {
                        isChecked = o.isChecked();

                        o.setIsChecked(!isChecked);
                        // A single-choice row has no check mark; its value shows among the
                        // checked rows.
                        if (filterMulti != null)
                            filterMulti.setChecked(!isChecked);

                        if (isChecked && mChecked != null && mChecked.contains(value)) {
                            mChecked.remove(value);
                        } else if (!isChecked) {
                            if (mChecked == null)
                                mChecked = new ArrayList<>();

                            if (!mChecked.contains(value))
                                mChecked.add(value);
                        }

                        updateData = true;
                        break;
                    }
                }

            } else {
                if (mFilters != null) {
                    for (FilterSection section : mFilters) {
                        for (FilterOption o : section.getOptions()) {
                            if (o.getValue() != null && o.getValue().equals(value)) {
                                o.setIsChecked(false);
                            }
                        }
                    }
                }

                updateData = true;
            }

            if (updateData) {

                if (filterSection != null) {
                    // Only the tapped section is re-sorted, using
                    // Comparators.FilterOptionCheckedAsc on the checked flag, before the refresh
                    // redraws it.
                    Collections.sort(filterSection.getOptions(), Comparators.FilterOptionCheckedAsc);
                }

                notifyDataSetChanged();

                if (mOnFilterListener != null) {
                    mOnFilterListener.onFilteringStarted();
                }
            }
        }
    }

    /**
     * One filter section: header text, options with their checked flags, single or multiple
     * choice, and whether it is collapsed. A new section starts collapsed.
     */
    public static final class FilterSection {
        private boolean isSingleChoice = true;
        private boolean isCollapsed = true;
        private int count = 0;

        private String sectionHeader;
        private List<FilterOption> filterOptions;

        public FilterSection(String header, List<FilterOption> options, boolean isSingle) {
            this.sectionHeader = header;
            this.isSingleChoice = isSingle;

            // The options are copied into a new list, so sorting or clearing them here leaves the
            // caller's list alone.
            filterOptions = new ArrayList<>(options);
        }

        public String getHeader() {
            return sectionHeader;
        }

        public List<FilterOption> getOptions() {
            return filterOptions;
        }

        /**
         * A null or empty array keeps the current options; otherwise they are replaced by
         * unchecked options with the given values.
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
         * Returns null when the section has no options, and an empty array when none is checked;
         * getFilters skips both cases.
         */
        public String[] getFilterOptions() {
            String[] options = null;

            if (filterOptions != null && !filterOptions.isEmpty()) {
                List<String> checked = new ArrayList<>();

                for (FilterOption option : filterOptions) {
                    if (option.isChecked()) {
                        checked.add(option.getValue());
                    }
                }

                options = new String[checked.size()];
                checked.toArray(options);
            }
            return options;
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

        public int getOptionsCount() {
            // Collapsing works through this count: a collapsed section reports 0 option rows, so
            // the walks in onBindViewHolder and getItemViewType step over its header only.
            return filterOptions != null && !isCollapsed ? filterOptions.size() : 0;
        }

        public boolean isCollapsed() {
            return isCollapsed;
        }

        public void setIsCollapsed(boolean value) {
            isCollapsed = value;
        }
    }
    
    /**
     * performFiltering runs on a worker thread and publishResults on the UI thread, so mFilters is
     * only replaced on the UI thread. mChecked is left unchanged, so checked rows survive a
     * rebuild, and the new options holding its values are checked again.
     */
    private class OptionsFilter extends  Filter {

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            Timber.d("Filter option updated");
            // The new sections replace the old ones wholesale. Only mChecked carries over, and
            // each option is checked exactly when its value is in mChecked, compared
            // case-sensitively.
            mFilters = (List<FilterSection>) filterResults.values;

            for (FilterSection section : mFilters) {
                for (FilterOption option : section.getOptions()) {
                    option.setIsChecked(mChecked != null && mChecked.contains(option.getValue()));
                }
            }

            notifyDataSetChanged();
        }

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            Timber.d("Updating filter options");

            // Builds the complete section list from the current stories and headers; the
            // constraint is ignored.
            List<FilterSection> filteredResults = FilterOptionsHelper.getOnlineOptions(mFilterSections, mStories);

            FilterResults results = new FilterResults();
            results.values = filteredResults;

            return results;
        }
    }

}
