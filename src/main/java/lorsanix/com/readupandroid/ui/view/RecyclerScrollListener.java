package lorsanix.com.readupandroid.ui.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import lorsanix.com.readupandroid.ui.activity.interfaces.ToolbarCollapsedListener;

/**
 * Hides a header view (e.g. the search and filter bar above a story grid) while the list scrolls
 * down and shows it again as soon as the list scrolls up or is back at its top. With a
 * ToolbarCollapsedListener, the header is hidden only once the host's collapsing toolbar is
 * collapsed, so both do not move at the same time. Subclasses that override onScrolled must
 * call super.
 */
public class RecyclerScrollListener extends RecyclerView.OnScrollListener {

    private static final long SLIDE_DURATION_MS = 200;

    private final View mHeaderView;
    private final ToolbarCollapsedListener mToolbarCollapsedListener;
    private boolean mHeaderVisible = true;
    /**
     * Distance scrolled in the direction that would toggle the header, reset on each toggle and
     * on each change of direction. Small jitters below the touch slop toggle nothing.
     */
    private int mScrolledDistance = 0;

    public RecyclerScrollListener(View headerView) {
        this(headerView, null);
    }

    public RecyclerScrollListener(View headerView, ToolbarCollapsedListener toolbarCollapsedListener) {
        mHeaderView = headerView;
        mToolbarCollapsedListener = toolbarCollapsedListener;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (mHeaderView == null) {
            return;
        }

        // At the top of the list the header is always shown.
        if (!recyclerView.canScrollVertically(-1)) {
            mScrolledDistance = 0;
            showHeader();
            return;
        }

        if ((dy > 0 && mHeaderVisible) || (dy < 0 && !mHeaderVisible)) {
            mScrolledDistance += Math.abs(dy);
        } else {
            mScrolledDistance = 0;
        }

        int threshold = ViewConfiguration.get(recyclerView.getContext()).getScaledTouchSlop();
        if (mScrolledDistance <= threshold) {
            return;
        }
        if (dy > 0) {
            if (mToolbarCollapsedListener == null || mToolbarCollapsedListener.isCollapsed()) {
                mScrolledDistance = 0;
                hideHeader();
            }
        } else {
            mScrolledDistance = 0;
            showHeader();
        }
    }

    /**
     * The header slides up out of sight; it is GONE at once, and still drawn until the slide
     * ends.
     */
    private void hideHeader() {
        mHeaderVisible = false;
        if (mHeaderView.getVisibility() == View.VISIBLE) {
            mHeaderView.startAnimation(createSlide(0f, -1f));
            mHeaderView.setVisibility(View.GONE);
        }
    }

    private void showHeader() {
        mHeaderVisible = true;
        if (mHeaderView.getVisibility() != View.VISIBLE) {
            mHeaderView.setVisibility(View.VISIBLE);
            mHeaderView.startAnimation(createSlide(-1f, 0f));
        }
    }

    /**
     * Vertical slide in fractions of the header's own height: -1 is fully above its place.
     */
    private Animation createSlide(float fromYFraction, float toYFraction) {
        TranslateAnimation slide = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, fromYFraction, Animation.RELATIVE_TO_SELF, toYFraction);
        slide.setDuration(SLIDE_DURATION_MS);
        return slide;
    }
}
