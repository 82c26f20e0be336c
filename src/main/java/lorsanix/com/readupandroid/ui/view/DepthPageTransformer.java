package lorsanix.com.readupandroid.ui.view;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Page change that slides the leaving page out to the left as usual, while the page underneath
 * fades in and grows from 75% to full size, as if it came up from behind.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View page, float position) {
        int pageWidth = page.getWidth();

        if (position < -1) {
            // Off-screen to the left.
            page.setAlpha(0f);
        } else if (position <= 0) {
            // The current page, or the one sliding out to the left: the default slide.
            page.setAlpha(1f);
            page.setTranslationX(0f);
            page.setScaleX(1f);
            page.setScaleY(1f);
        } else if (position <= 1) {
            // The page coming in from the right stays in place (the translation cancels the
            // pager's own slide), fading and scaling in: position 1 is invisible at 75%, 0 is
            // fully shown at 100%.
            page.setAlpha(1 - position);
            page.setTranslationX(pageWidth * -position);
            float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
            page.setScaleX(scaleFactor);
            page.setScaleY(scaleFactor);
        } else {
            // Off-screen to the right.
            page.setAlpha(0f);
        }
    }
}
