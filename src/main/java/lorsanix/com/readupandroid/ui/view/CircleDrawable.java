/*
 * Drawable that paints a filled disc in the progress background color and, over it, a clockwise
 * accent arc starting at twelve o'clock whose sweep is set by setArcAngle. Colors are read from
 * the application context at construction, and a new angle shows only after the host view redraws.
 */
package lorsanix.com.readupandroid.ui.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.ui.BaseApplication;

public class CircleDrawable extends Drawable {

	private float mArcAngle = 0;
	private final RectF mRect = new RectF();
	private final RectF mArcRect = new RectF();
	private final Paint mInPaint;
	private Paint mBorderPaint;

	public CircleDrawable() {
		mInPaint = new Paint();
		mInPaint.setColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.story_progress_background));
		mInPaint.setStrokeWidth(0);
		mInPaint.setStyle(Paint.Style.FILL);
		mInPaint.setAntiAlias(true);
		mBorderPaint = new Paint();
		mBorderPaint.setColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.theme_accent));
        mBorderPaint.setStrokeWidth(0);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setAntiAlias(true);
	}

	@Override
	public void draw(@NonNull Canvas canvas) {
		final Rect bounds = getBounds();
		mRect.set(bounds.left,bounds.top,bounds.right,bounds.bottom);
		// Radius, inset and stroke all derive from the bounds' width: for 120 px bounds the radius
		// is 60, the inset 10 and the stroke 20, so the arc band runs from the edge to 20 px
		// inside it.
		float inCircleRadius = mRect.width() / 2f;
        float inCircleWidth = inCircleRadius / 6;
		mArcRect.set(bounds.left + inCircleWidth, bounds.top + inCircleWidth, bounds.right - inCircleWidth, bounds.bottom - inCircleWidth);
		canvas.drawCircle(mRect.centerX(), mRect.centerY(), inCircleRadius, mInPaint);
        mBorderPaint.setStrokeWidth(inCircleWidth * 2);
		// A start of -90 degrees puts the arc's start at the top, and positive sweeps run
		// clockwise.
		canvas.drawArc(mArcRect,-90, mArcAngle,false, mBorderPaint);
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	public void setArcAngle(float angle){
		mArcAngle = angle;
	}
}
