package lorsanix.com.readupandroid.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

/**
 * Side panel (the filter panel of the story lists) that slides in from the right edge on open()
 * and back out on close(). Closed, it is GONE. It lays out its children like a LinearLayout,
 * vertically unless the layout sets android:orientation.
 */
public class RightSlideLayout extends LinearLayout {

    private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";
    private static final long SLIDE_DURATION_MS = 250;

    private boolean mOpened;

    public RightSlideLayout(Context context) {
        this(context, null);
    }

    public RightSlideLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RightSlideLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (attrs == null || attrs.getAttributeValue(ANDROID_NAMESPACE, "orientation") == null) {
            setOrientation(VERTICAL);
        }
        mOpened = getVisibility() == VISIBLE;
    }

    public boolean isOpened() {
        return mOpened;
    }

    public void open() {
        if (mOpened) {
            return;
        }
        mOpened = true;
        setVisibility(VISIBLE);
        // Slides from one own width to the right into place.
        startAnimation(createSlide(1f, 0f));
    }

    /**
     * Safe before the first layout (e.g. right after inflation): the panel is simply hidden.
     */
    public void close() {
        mOpened = false;
        if (getVisibility() == VISIBLE && getWidth() > 0) {
            // A view that turns GONE while it has an animation is still drawn until the
            // animation ends, so the panel visibly slides out.
            startAnimation(createSlide(0f, 1f));
        }
        setVisibility(GONE);
    }

    private Animation createSlide(float fromXFraction, float toXFraction) {
        TranslateAnimation slide = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, fromXFraction, Animation.RELATIVE_TO_SELF, toXFraction,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        slide.setDuration(SLIDE_DURATION_MS);
        return slide;
    }
}
