package lorsanix.com.readupandroid.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import lorsanix.com.readupandroid.util.ImageBuilder;

/**
 * Backdrop image: whatever image is set (setImageDrawable, setImageBitmap, android:src) is shown
 * blurred. The image is scaled down, box-blurred and then stretched back by the view, which
 * smooths it further. Without an android:scaleType in the layout the image is centre-cropped.
 */
public class BlurredImageView extends ImageView {

    private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";

    /**
     * The image is blurred at 1/DOWNSCALE_FACTOR of its size, e.g. 400x400 becomes 50x50.
     */
    private static final int DOWNSCALE_FACTOR = 8;
    private static final int BLUR_RADIUS = 2;
    private static final int BLUR_PASSES = 2;

    public BlurredImageView(Context context) {
        this(context, null);
    }

    public BlurredImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BlurredImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (attrs == null || attrs.getAttributeValue(ANDROID_NAMESPACE, "scaleType") == null) {
            setScaleType(ScaleType.CENTER_CROP);
        }
    }

    /**
     * setImageBitmap and android:src also end here. Null clears the image.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        if (drawable == null) {
            super.setImageDrawable(null);
            return;
        }
        Bitmap blurred = blur(ImageBuilder.drawableToBitmap(drawable));
        super.setImageDrawable(new BitmapDrawable(getResources(), blurred));
    }

    private static Bitmap blur(Bitmap source) {
        int width = Math.max(source.getWidth() / DOWNSCALE_FACTOR, 1);
        int height = Math.max(source.getHeight() / DOWNSCALE_FACTOR, 1);
        Bitmap small = Bitmap.createScaledBitmap(source, width, height, true);

        int[] pixels = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] buffer = new int[pixels.length];
        for (int pass = 0; pass < BLUR_PASSES; pass++) {
            boxBlur(pixels, buffer, width, height, true);
            boxBlur(buffer, pixels, width, height, false);
        }

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * One direction of a box blur: each pixel of out is the average of the pixels of in within
     * BLUR_RADIUS along a row (horizontal) or a column, clamped at the edges.
     */
    private static void boxBlur(int[] in, int[] out, int width, int height, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                for (int k = i - BLUR_RADIUS; k <= i + BLUR_RADIUS; k++) {
                    int index = Math.min(Math.max(k, 0), length - 1);
                    int pixel = horizontal ? in[line * width + index] : in[index * width + line];
                    a += (pixel >>> 24) & 0xff;
                    r += (pixel >> 16) & 0xff;
                    g += (pixel >> 8) & 0xff;
                    b += pixel & 0xff;
                    count++;
                }
                int averaged = ((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
                if (horizontal) {
                    out[line * width + i] = averaged;
                } else {
                    out[i * width + line] = averaged;
                }
            }
        }
    }
}
