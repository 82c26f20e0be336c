/*
 * Lays out stories in a vertical grid split into sections, each with a full-width header row
 * followed by one cell per story. Adapter positions are flat: a section with stories takes its
 * header plus one position per story, and an empty section takes none. getItemCount,
 * getItemViewType and onBindViewHolder all walk the sections the same way to map a position back
 * to its section. Taps open a story in ReaderActivity or show a StoryPopupMenu. A long press
 * starts a multi-selection that later taps extend or shrink, reported through
 * StorySelectedListener, and setStorySections replaces the data and drops the selection.
 */
package lorsanix.com.readupandroid.ui.adapter;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.model.Story;
import lorsanix.com.readupandroid.ui.BaseApplication;
import lorsanix.com.readupandroid.ui.activity.ReaderActivity;
import lorsanix.com.readupandroid.ui.activity.interfaces.StorySelectedListener;
import lorsanix.com.readupandroid.ui.menu.StoryPopupMenu;
import lorsanix.com.readupandroid.ui.view.ButtonTextView;
import lorsanix.com.readupandroid.ui.view.ProgressImageView;
import lorsanix.com.readupandroid.ui.view.RatioLayout;
import lorsanix.com.readupandroid.util.DbUtils;

public class StoryAdapter extends RecyclerView.Adapter<StoryAdapter.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private Fragment mFragment;
    /**
     * When set, story popup menus are opened with this reading list id.
     */
    private String mReadingListId;
    private GridLayoutManager mLayoutManager;

    /**
     * Stories currently selected. While this holds any story, a plain tap toggles selection
     * instead of opening the story.
     */
    private List<Story> mMultiStories = new ArrayList<>();
    private List<StorySection> mStorySections;
    private StorySelectedListener mSelectedListener;

    public StoryAdapter(Fragment fragment, List<StorySection> items, StorySelectedListener
            multiSelectListener) {
        mStorySections = items;
        mFragment = fragment;

        // The column count is fixed when the adapter is built: 3 in portrait, 4 otherwise. A
        // header spans all columns, so it always fills its own row.
        int columns = BaseApplication.isOrientationPortrait() ? 3 : 4;
        mLayoutManager = new GridLayoutManager(fragment.getContext(), columns);
        mLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch (getItemViewType(position)) {
                    case TYPE_HEADER:
                        return columns;
                    case TYPE_ITEM:
                        return 1;
                    default:
                        return -1;
                }
            }
        });

        mSelectedListener = multiSelectListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.story_item, parent, false);
            return new ViewHolder(itemView, viewType);
        }
        else {
            View headerView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.story_header, parent, false);
            return new ViewHolder(headerView, TYPE_HEADER);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // Walks the sections the same way as getItemViewType. For sections of 2 and 3 stories,
        // positions 0-2 belong to the first (header at 0) and 3-6 to the second (header at 3).
        // previousCumulative, the header position, is handed to the holder so it can work out the
        // story index.
        int previousCumulative = 0;
        for (StorySection storySection : mStorySections) {
            if (storySection.getStoriesCount() == 0) {
                continue;
            }
            if (position == previousCumulative) {
                viewHolder.bindStorySection(storySection, previousCumulative);
                break;
            }
            // This covers previousCumulative+1 through previousCumulative+count, the story cells
            // of this section.
            if (position <= previousCumulative + storySection.getStoriesCount()) {
                viewHolder.bindStorySection(storySection, previousCumulative);
                break;
            }
            // Skips past this section's header and its stories to the next header position.
            previousCumulative += storySection.getStoriesCount() + 1;
        }
    }

    @Override
    public int getItemCount() {
        if (mStorySections == null || mStorySections.isEmpty()) {
            return 0;
        }
        // Starts with one header per section, adds each non-empty section's stories, and takes
        // back the header of each empty section. For example, sections of 2, 0 and 3 stories give
        // 3 + 2 - 1 + 3 = 7 positions.
        int size = mStorySections.size();
        for (StorySection section : mStorySections) {
            if (section.getStoriesCount() > 0) {
                size += section.getStoriesCount();
            }
            else {
                size--;
            }
        }
        return size;
    }

    @Override
    public int getItemViewType(int position) {
        // With no sections, every position reports as a header.
        if (mStorySections == null || mStorySections.isEmpty()) {
            return TYPE_HEADER;
        }
        int previousCumulative = 0;
        for (StorySection storySection : mStorySections) {
            if (storySection.getStoriesCount() == 0) {
                continue;
            }
            if (position == previousCumulative) {
                return TYPE_HEADER;
            }
            previousCumulative += storySection.getStoriesCount() + 1;
        }
        // Any position that is not the start of a non-empty section is a story cell.
        return TYPE_ITEM;
    }

    public void setReadingListId(String readingListId) {
        mReadingListId = readingListId;
    }

    /**
     * Only empties the selection; StorySelectedListener gets no deselect calls for the stories
     * dropped here.
     */
    public void clearMulti() {
        if (mMultiStories == null) {
            mMultiStories = new ArrayList<>();
        }
        else {
            mMultiStories.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Replacing the sections also clears any selection and redraws every row.
     */
    public void setStorySections(List<StorySection> storySections) {
        mStorySections = storySections;
        clearMulti();
        notifyDataSetChanged();
    }

    /**
     * The grid manager built in the constructor, whose span lookup uses this adapter's view types.
     * Headers span the full width only when this manager is the one attached to the RecyclerView.
     */
    public RecyclerView.LayoutManager getLayoutManager() {
        return mLayoutManager;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener {

        // common
        private int holderId;
        /**
         * The section last bound to this holder; onClick ignores the holder until one is bound.
         */
        private StorySection storySection;

        // if story
        private Story story;
        private RatioLayout storyLayout;
        private ButtonTextView storyAuthor;
        private TextView storyTitle;
        private FrameLayout storyFrame;
        private ProgressImageView storyProgress;

        // if header
        private TextView headerTitle;
        private TextView headerCount;


        public ViewHolder(View itemView, int type) {
            super(itemView);
            // The type is fixed at creation, and only the views of that type are looked up; the
            // others stay null.
            holderId = type;

            if (type == TYPE_ITEM) {
                storyLayout = (RatioLayout) itemView.findViewById(R.id.story_item_layout);
                storyFrame = (FrameLayout) itemView.findViewById(R.id.story_item_frame);
                storyTitle = (TextView) itemView.findViewById(R.id.story_item_title);
                storyAuthor = (ButtonTextView) itemView.findViewById(R.id.story_item_author);
                storyProgress = (ProgressImageView) itemView.findViewById(R.id.story_item_progress);

                // The row and the author button both route to onClick, which tells them apart by
                // view id.
                storyLayout.setOnClickListener(this);
                storyLayout.setOnLongClickListener(this);
                storyAuthor.setOnButtonClickListener(this);
            }
            else {
                headerTitle = (TextView) itemView.findViewById(R.id.story_header_title);
                headerCount = (TextView) itemView.findViewById(R.id.story_header_count);
            }
        }


        public void bindStorySection(StorySection newSection, int previousCumulative) {
            storySection = newSection;
            if (holderId == TYPE_HEADER) {
                // A header holder whose layout lacks either text view is left unbound.
                if (headerTitle == null || headerCount == null) {
                    return;
                }
                // set title
                if (newSection.getHeader() != null && !newSection.getHeader().isEmpty()) {
                    headerTitle.setText(newSection.getHeader());
                    headerTitle.setVisibility(View.VISIBLE);
                }
                else {
                    headerTitle.setVisibility(View.GONE);
                }
                // set count
                if (newSection.isShowStoryCount()) {
                    headerCount.setText(String.format("%d", newSection.getStoriesCount()));
                    headerCount.setVisibility(View.VISIBLE);
                }
                else {
                    headerCount.setVisibility(View.GONE);
                }
                return;
            }

            // Subtracting the header position and one gives the index in the section: with the
            // header at 3, layout position 5 maps to story 1.
            int storyIndex = getLayoutPosition() - previousCumulative - 1;
            Story newStory = newSection.getStories().get(storyIndex);
            if (newStory == null) {
                return;
            }
            story = newStory;

            // set story author
            String authorName = null;
            // A fan-fiction author name takes precedence over the account username; with neither,
            // the author text is cleared.
            if (story.getFanFictionAuthor() != null && !story.getFanFictionAuthor().isEmpty()) {
                authorName = story.getFanFictionAuthor();
            }
            else if (story.getAuthor() != null && story.getAuthor().getUsername() != null) {
                authorName = story.getAuthor().getUsername();
            }
            if (authorName != null) {
                // The name is wrapped in <b> and parsed with Html.fromHtml, so only the name is
                // bold after the localized prefix.
                String storyAuthorString = BaseApplication.getAppContext()
                        .getString(R.string.story_item_by) + "<b>" + authorName + "</b>";
                storyAuthor.setTextValue((Html.fromHtml(storyAuthorString)));
            }
            else {
                storyAuthor.setTextValue("");
            }
            // set story title
            storyTitle.setText(story.getTitle());

            // set story progress
            story.setReadPosition(DbUtils.ReadPositionAdapter.get(story.getId()));
            // The read position was just reloaded from DbUtils on this bind. Percent read is word
            // index over word count, so word 250 of 1000 gives 25. No saved position or a zero
            // word count hides the bar, which also avoids dividing by zero.
            if (story.getReadPosition() != null && story.getWordsCount() > 0) {
                int progress = (int) (story.getReadPosition()
                        .getWordIndex() * 100f / story.getWordsCount());
                storyProgress.setProgress(progress);
                storyProgress.setVisibility(View.VISIBLE);
            }
            else {
                storyProgress.setVisibility(View.GONE);
            }
            // Reapplied on every bind, so a recycled cell shows the selection state of its new
            // story.
            setMultiBackground();
        }


        @Override
        public void onClick(View view) {
            // Header holders never hold a story; this stops taps on an unbound holder or an item
            // without a story.
            if (storySection == null || (holderId == TYPE_ITEM && story == null)) {
                return;
            }
            // While a selection exists, any tap toggles this story instead of opening it or its
            // menu.
            if (multiSelect(false)) {
                return;
            }

            // The row opens the reader; the only other registered target, the author button, opens
            // the story menu.
            if (view.getId() == R.id.story_item_layout) {
                // open story in ReaderActivity
                if (story.getId() != null) {
                    Intent intent = new Intent(view.getContext(), ReaderActivity.class);
                    intent.putExtra("ReaderStoryId", story.getId());
                    // Started from the fragment with READER_REQUEST_CODE, so the result returns to
                    // that fragment.
                    mFragment.startActivityForResult(intent, ReaderActivity.READER_REQUEST_CODE);
                }
            }
            else if (mReadingListId != null) {
                new StoryPopupMenu(mFragment.getActivity(), view, story, mReadingListId).show();
            }
            else {
                new StoryPopupMenu(mFragment.getActivity(), view, story).show();
            }
        }


        @Override
        public boolean onLongClick(View view) {
            // A long press always toggles selection and consumes the event; on an empty selection
            // this starts selection mode.
            return multiSelect(true);
        }


        private boolean multiSelect(boolean longClick) {
            // Acts on long presses, or on taps when something is already selected; otherwise it
            // returns false so the tap is handled normally.
            if (mMultiStories != null && (longClick || !mMultiStories.isEmpty())) {
                if (mMultiStories.contains(story)) {
                    mMultiStories.remove(story);
                    if (mSelectedListener != null) {
                        mSelectedListener.onStoryDeselected(story);
                    }
                }
                else {
                    mMultiStories.add(story);
                    if (mSelectedListener != null) {
                        mSelectedListener.onStorySelected(story);
                    }
                }
                setMultiBackground();
                return true;
            }
            return false;
        }


        /**
         * Selected stories get the green rectangle background and others plain white; the padding
         * is the same in both cases.
         */
        private void setMultiBackground() {
            if (storyFrame != null && mMultiStories != null && story != null) {
                if (mMultiStories.contains(story)) {
                    storyFrame.setBackgroundResource(R.drawable.bgr_green_rect);
                }
                else {
                    storyFrame.setBackgroundColor(
                            ContextCompat.getColor(BaseApplication.getAppContext(), R.color.white));
                }
                int padding = BaseApplication.getAppContext().getResources()
                        .getDimensionPixelSize(R.dimen.size_micro);
                storyFrame.setPadding(padding, padding, padding, padding);
            }
        }
    }


    /**
     * Holds one section's header text, its own copy of the story list, and whether the header
     * shows the story count.
     */
    public static final class StorySection {

        private String sectionHeader;
        private List<Story> sectionStories;
        private boolean showStoryCount;


        public StorySection(String header, List<Story> stories, boolean showCount) {
            sectionHeader = header;
            showStoryCount = showCount;
            if (stories != null) {
                // Copies the given list, so later changes to the caller's list don't reach this
                // section; null gives an empty section.
                sectionStories = new ArrayList<>(stories);
            }
            else {
                sectionStories = new ArrayList<>();
            }
        }


        public void addStories(List<Story> newStories) {
            if (sectionStories == null) {
                sectionStories = new ArrayList<>();
            }
            sectionStories.addAll(newStories);
        }


        public void clear() {
            if (sectionStories == null) {
                sectionStories = new ArrayList<>();
            }
            else {
                sectionStories.clear();
            }
        }


        public String getHeader() {
            return sectionHeader;
        }


        /**
         * Returns the internal list itself, so changes to it change what the adapter shows after
         * the next notify.
         */
        public List<Story> getStories() {
            return sectionStories;
        }


        public boolean isShowStoryCount() {
            return showStoryCount;
        }


        public int getStoriesCount() {
            if (sectionStories == null || sectionStories.isEmpty()) {
                return 0;
            }
            return sectionStories.size();
        }
    }
}
