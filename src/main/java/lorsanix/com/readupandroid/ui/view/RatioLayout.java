package lorsanix.com.readupandroid.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * FrameLayout that keeps the 2:3 (width:height) shape of a book cover. The height follows the
 * width the parent gives, e.g. a 120px wide grid cell gets 180px; only when the width is left
 * open does the width follow the height instead.
 */
public class RatioLayout extends FrameLayout {

    private static final float WIDTH_TO_HEIGHT_RATIO = 2f / 3f;

    public RatioLayout(Context context) {
        super(context);
    }

    public RatioLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RatioLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        if (widthMode == MeasureSpec.UNSPECIFIED && heightMode != MeasureSpec.UNSPECIFIED) {
            width = Math.round(height * WIDTH_TO_HEIGHT_RATIO);
        } else {
            height = Math.round(width / WIDTH_TO_HEIGHT_RATIO);
        }

        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
