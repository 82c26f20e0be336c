package lorsanix.com.readupandroid.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Round avatar: the image is drawn clipped to the largest circle centred in the content area
 * (inside the padding). Any drawable works, including the ones Glide sets. Without an
 * android:scaleType in the layout the image is centre-cropped, so the circle is filled.
 */
public class RoundImageView extends ImageView {

    private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";

    private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundImageView(Context context) {
        this(context, null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (attrs == null || attrs.getAttributeValue(ANDROID_NAMESPACE, "scaleType") == null) {
            setScaleType(ScaleType.CENTER_CROP);
        }
        // The disc drawn over the image keeps only the image pixels it covers.
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (getDrawable() == null || contentWidth <= 0 || contentHeight <= 0) {
            super.onDraw(canvas);
            return;
        }

        // The image is drawn into its own layer, then everything outside the circle is cleared
        // from that layer, with anti-aliased edges.
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        super.onDraw(canvas);
        float radius = Math.min(contentWidth, contentHeight) / 2f;
        float centerX = getPaddingLeft() + contentWidth / 2f;
        float centerY = getPaddingTop() + contentHeight / 2f;
        canvas.drawCircle(centerX, centerY, radius, mMaskPaint);
        canvas.restoreToCount(layer);
    }
}
