/*
 * Horizontal scrolling tab bar bound to a ViewPager that keeps the current tab centered as pages
 * change. The strip holds an empty tab at each end around one text tab per page, so pager page p
 * is strip child p + 1 and every index passed between the two is shifted by one. Once the view has
 * a width, the end tabs are padded so the first and last real tabs can reach the center. Pager
 * callbacks and tab clicks lead to the strip's indicator update and a posted scroll, and are
 * forwarded with pager indices to an optional external listener.
 */
package lorsanix.com.readupandroid.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SlidingTabLayout extends HorizontalScrollView {

    private static final int TAB_VIEW_PADDING_DIPS = 16;
    private static final int TAB_VIEW_TEXT_SIZE_SP = 12;
    private static final int FAKE_TABS_COUNT = 2;

    private SlidingTabStrip mTabStrip;
    private ViewPager mViewPager;
    private TextView mFakeLastTab;
    private TextView mFakeFirstTab;
    private SparseArray<String> mContentDescriptions = new SparseArray<>();
    private boolean mAreFakeViewAdded = false;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;

    /**
     * Rebuilds the strip from scratch with a new SlidingTabStrip; a pager must already be set
     * through setViewPager, since populateTabStrip and the posted task read it.
     */
    public void refreshLayoutSize(){
        this.removeAllViews();
        setFillViewport(true);
        mTabStrip = new SlidingTabStrip(getContext());
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mTabStrip.removeAllViews();
        populateTabStrip();
        // Posted so centering and scrolling run after the new tabs are laid out and widths are
        // nonzero; the new end tabs start with zero padding, so centerTabs applies again.
        post(new Runnable() {
            @Override
            public void run() {
                centerTabs();
                onPageScrolledExternalizedForRotation(mViewPager.getCurrentItem(), 0f, 0);
            }
        });
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            onPageScrolledExternalizedForRotation(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            // When idle, no onPageScrolled calls follow, so the indicator and scroll are moved
            // here directly to the page's strip index.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onViewPagerPageChanged(position + 1, 0f);
                scrollToTab(position + 1, 0);
            }

            // Only child position + 1 ends up selected, so the two end tabs are never selected.
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                mTabStrip.getChildAt(i).setSelected(position + 1 == i);
            }

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);

        mTabStrip = new SlidingTabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    private void populateTabStrip() {
        final PagerAdapter adapter = mViewPager.getAdapter();
        final OnClickListener tabClickListener = new TabClickListener();

        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = createDefaultTabView(getContext());

            TextView tabTitleView = null;
            if (TextView.class.isInstance(tabView)) {
                tabTitleView = (TextView) tabView;
            }

            if (tabTitleView != null && adapter.getPageTitle(i) != null) {
                tabTitleView.setText(adapter.getPageTitle(i));
            }

            tabView.setOnClickListener(tabClickListener);
            // Descriptions are keyed by page index, since the end tabs have not yet been added to
            // shift strip indices.
            String desc = mContentDescriptions.get(i, null);
            if (desc != null) {
                tabView.setContentDescription(desc);
            }

            mTabStrip.addView(tabView);
            if (i == mViewPager.getCurrentItem()) {
                tabView.setSelected(true);
            }
        }

        // Empty tabs at both ends, padded later so the real tabs can be centered
        mFakeFirstTab = new TextView(getContext());
        mTabStrip.addView(mFakeFirstTab, 0);

        mFakeLastTab = new TextView(getContext());
        mTabStrip.addView(mFakeLastTab);
    }

    protected TextView createDefaultTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        textView.setAllCaps(true);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_VIEW_TEXT_SIZE_SP);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

        TypedValue outValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        textView.setBackgroundResource(outValue.resourceId);

        // Converts 16 dp to pixels, e.g. 32 px at density 2.0; padding goes on the sides and
        // bottom only, keeping the text on the bottom edge.
        final int padding = (int) (TAB_VIEW_PADDING_DIPS * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, 0, padding, padding);

        return textView;
    }

    private boolean centerTabs() {
        boolean areFakeTabPositionSet = false;

        // Runs only while the first end tab still has zero left padding, so centering is applied
        // once per strip; it returns false when there are no real tabs.
        if (mFakeFirstTab != null && mFakeFirstTab.getPaddingLeft() == 0) {

            int realChildCount = mTabStrip.getChildCount() - FAKE_TABS_COUNT;
            if (realChildCount > 0) {
                View realFirstTab = mTabStrip.getChildAt(1);

                // Half the remaining width, e.g. a 400 px wide layout and a 100 px first tab give
                // 150 px, which puts that tab's center at the layout's center at scroll position
                // 0.
                int firstTabPaddingLeft = (getWidth() - realFirstTab.getMeasuredWidth()) / 2;
                mFakeFirstTab.setPadding(firstTabPaddingLeft, 0, 0, 0);

                View realLastTab = mTabStrip.getChildAt(mTabStrip.getChildCount() - 2);
                int lastTabPaddingRight = (getWidth() - realLastTab.getMeasuredWidth()) / 2;
                mFakeLastTab.setPadding(0, 0, lastTabPaddingRight, 0);

                areFakeTabPositionSet = true;
            }
        }

        return areFakeTabPositionSet;
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = mTabStrip.getChildCount();
        // tabIndex is a strip index, so the two end tabs count toward this bound.
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }

        // An offset of -1 asks for the full distance to the next tab's center, except for the
        // first real tab.
        if (positionOffset == -1 && tabIndex != 1) {
            int halfWidthOfTargetItem = mTabStrip.getChildAt(tabIndex).getWidth() / 2;
            int halfWidthOfNextItem = mTabStrip.getChildAt(tabIndex + 1).getWidth() / 2;
            positionOffset = halfWidthOfTargetItem + halfWidthOfNextItem;
        }

        int offsetBetweenTabs = 0;
        // Sums center-to-center distances from the first real tab up to tabIndex, e.g. real widths
        // 100, 80 and 120 with tabIndex 3 give (50 + 40) + (40 + 60) = 190 px.
        for (int i = 1; i < tabIndex; i++) {
            int halfWidthOfTargetItem = mTabStrip.getChildAt(i).getWidth() / 2;
            int halfWidthOfNextItem = mTabStrip.getChildAt(i + 1).getWidth() / 2;
            offsetBetweenTabs += halfWidthOfTargetItem + halfWidthOfNextItem;
        }

        final int finalXPosition = positionOffset + offsetBetweenTabs;
        // Posted, so the scroll runs after the current callback returns.
        post(new Runnable() {
            @Override
            public void run() {
                SlidingTabLayout.this.scrollTo(finalXPosition, 0);
            }
        });
    }

    private void onPageScrolledExternalizedForRotation(int position, float positionOffset, int positionOffsetPixels) {
        final int tabStripChildCount = mTabStrip.getChildCount();
        // position is still a pager index here but is checked against the strip's child count,
        // which includes the two end tabs.
        if (tabStripChildCount == 0 || position < 0 || position >= tabStripChildCount) {
            return;
        }

        // Centering is retried on each call until centerTabs reports that it padded the end tabs;
        // after that the flag stops the retries.
        if (!mAreFakeViewAdded && centerTabs()) {
            mAreFakeViewAdded = true;
        }

        position++;
        mTabStrip.onViewPagerPageChanged(position, positionOffset);

        int halfWidthOfTargetItem = mTabStrip.getChildAt(position).getWidth() / 2;
        int halfWidthOfNextItem = mTabStrip.getChildAt(position + 1).getWidth() / 2;
        // Distance between the current and next tab centers, scaled by how far the page has moved:
        // half widths 50 and 40 with offset 0.5 give 45 px past the current tab.
        int offsetToCenterNextTab = halfWidthOfTargetItem + halfWidthOfNextItem;

        scrollToTab(position, Math.round(offsetToCenterNextTab * positionOffset));

        if (mViewPagerPageChangeListener != null) {
            // The listener gets the pager's page, as in onPageSelected.
            mViewPagerPageChangeListener.onPageScrolled(position - 1, positionOffset, positionOffsetPixels);
        }
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        mTabStrip.removeAllViews();

        this.mViewPager = viewPager;
        // A null pager leaves the strip with no tabs at all.
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new InternalViewPagerListener());
            populateTabStrip();
        }
    }

    public void refreshTitle(PagerAdapter adapter){
        // Subtracting one leaves out the trailing end tab and starting at 1 skips the leading one;
        // strip child i takes the title of page i - 1.
        int nbChild = mTabStrip.getChildCount() - 1;
        for(int i = 1 ; i < nbChild ; i++){
            TextView tabTitleView = null;
            View tabView = mTabStrip.getChildAt(i);
            if (TextView.class.isInstance(tabView)) {
                tabTitleView = (TextView) tabView;
            }
            if (tabTitleView != null && adapter.getPageTitle(i - 1) != null) {
                tabTitleView.setText(adapter.getPageTitle(i - 1));
            }
        }
    }

    private class TabClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            int selectedViewIndex = 0;
            View lastSelectedView = null;
            // Scans only the real tabs and stops early once both the selected tab and a nonzero
            // clicked page are found, since page 0 looks the same as not yet found.
            for (int i = 1; i < mTabStrip.getChildCount() - 1; i++) {
                View currentViewInLoop = mTabStrip.getChildAt(i);
                if(currentViewInLoop.isSelected())
                    lastSelectedView = currentViewInLoop;
                if(v == currentViewInLoop)
                    selectedViewIndex = i - 1;
                if(lastSelectedView != null && selectedViewIndex != 0)
                    break;
            }
            Rect r1 = new Rect();
            Rect r2 = new Rect();
            SlidingTabLayout.this.getDrawingRect(r1);
            if(lastSelectedView != null)
                lastSelectedView.getHitRect(r2);
            // getDrawingRect includes the scroll offset, so this checks whether the currently
            // selected tab is on screen: if it is, the pager animates to the clicked page,
            // otherwise it jumps there without animation.
            if (Rect.intersects(r1, r2)) {
                mViewPager.setCurrentItem(selectedViewIndex);
            } else {
                mViewPager.setCurrentItem(selectedViewIndex, false);
            }
        }
    }

}
