/*
 * ImageView that shows a percentage as a CircleDrawable background arc. The constructors read
 * piv_progress before init builds the drawable, so an XML value sets the starting arc. setProgress
 * later clamps to 0 through 100, updates the angle and invalidates.
 */
package lorsanix.com.readupandroid.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import lorsanix.com.readupandroid.R;

public class ProgressImageView extends ImageView {

    private int mProgress = 0;
    private CircleDrawable mDrawable;

    public ProgressImageView(Context context) {
        super(context);
        getAttributes(context, null);
        init();
    }

    public ProgressImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getAttributes(context, attrs);
        init();
    }

    public ProgressImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        getAttributes(context, attrs);
        init();
    }

    @SuppressLint("NewApi")
    private void init() {
        mDrawable = new CircleDrawable();
        Rect r = new Rect();
        getDrawingRect(r);
        mDrawable.setBounds(r);
        // setBackground exists only from API 16, so older devices use setBackgroundDrawable; the
        // lint suppression covers this call.
        if(Build.VERSION.SDK_INT < 16)
            setBackgroundDrawable(mDrawable);
        else
            setBackground(mDrawable);
        // Maps percent to degrees, e.g. 25 gives 90, a quarter circle; the XML value is used here
        // without clamping.
        mDrawable.setArcAngle(mProgress * 360.0f / 100.0f);
    }

    private void getAttributes(Context context, AttributeSet attributeSet) {
        if (attributeSet != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.ProgressImageView);
            mProgress = typedArray.getInt(R.styleable.ProgressImageView_piv_progress, 0);
            typedArray.recycle();
        }
    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        if(progress < 0)
            mProgress = 0;
        else if (progress > 100)
            mProgress = 100;
        else
            mProgress = progress;
        // The drawable only stores the angle, so the invalidate below is what makes the new arc
        // appear.
        mDrawable.setArcAngle(mProgress * 360.0f / 100.0f);
        invalidate();
    }
}
