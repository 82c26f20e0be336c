package lorsanix.com.readupandroid.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import lorsanix.com.readupandroid.R;

/**
 * The row of tabs inside SlidingTabLayout. It draws a thin border along its bottom edge and,
 * above it, the selection indicator under the selected tab. While the pager is dragged the
 * indicator moves and resizes from the selected tab towards the next one.
 */
class SlidingTabStrip extends LinearLayout {

    private static final int BOTTOM_BORDER_THICKNESS_DIPS = 1;
    private static final int BOTTOM_BORDER_ALPHA = 0x40;
    private static final int SELECTED_INDICATOR_THICKNESS_DIPS = 3;
    /**
     * Used when the theme has no colorAccent.
     */
    private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;

    private final int mBottomBorderThickness;
    private final Paint mBottomBorderPaint;
    private final int mSelectedIndicatorThickness;
    private final Paint mSelectedIndicatorPaint;

    private int mSelectedPosition;
    private float mSelectionOffset;

    SlidingTabStrip(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        // A LinearLayout does not draw itself by default; the indicator is drawn in onDraw.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        int indicatorColor = DEFAULT_INDICATOR_COLOR;
        TypedValue outValue = new TypedValue();
        if (context.getTheme().resolveAttribute(R.attr.colorAccent, outValue, true)
                && outValue.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && outValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            indicatorColor = outValue.data;
        }

        mBottomBorderThickness = (int) (BOTTOM_BORDER_THICKNESS_DIPS * density);
        mBottomBorderPaint = new Paint();
        mBottomBorderPaint.setColor(Color.argb(BOTTOM_BORDER_ALPHA, Color.red(indicatorColor),
                Color.green(indicatorColor), Color.blue(indicatorColor)));

        mSelectedIndicatorThickness = (int) (SELECTED_INDICATOR_THICKNESS_DIPS * density);
        mSelectedIndicatorPaint = new Paint();
        mSelectedIndicatorPaint.setColor(indicatorColor);
    }

    /**
     * position is the index of the selected child; offset (0 to 1) is how far the pager has moved
     * towards the next one.
     */
    void onViewPagerPageChanged(int position, float positionOffset) {
        mSelectedPosition = position;
        mSelectionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();

        // The border runs under every tab, across the whole strip.
        canvas.drawRect(0, height - mBottomBorderThickness, getWidth(), height, mBottomBorderPaint);

        if (childCount > 0 && mSelectedPosition >= 0 && mSelectedPosition < childCount) {
            View selectedTitle = getChildAt(mSelectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();

            if (mSelectionOffset > 0f && mSelectedPosition < childCount - 1) {
                // Between two tabs the indicator spans a mix of both, e.g. halfway at offset 0.5.
                View nextTitle = getChildAt(mSelectedPosition + 1);
                left = (int) (mSelectionOffset * nextTitle.getLeft() + (1f - mSelectionOffset) * left);
                right = (int) (mSelectionOffset * nextTitle.getRight() + (1f - mSelectionOffset) * right);
            }

            canvas.drawRect(left, height - mSelectedIndicatorThickness, right, height, mSelectedIndicatorPaint);
        }
    }
}
