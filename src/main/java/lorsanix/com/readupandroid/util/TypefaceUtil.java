package lorsanix.com.readupandroid.util;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

import timber.log.Timber;

/**
 * Replaces one of Typeface's default fonts for the whole app.
 */
public class TypefaceUtil {

    private TypefaceUtil() {}

    /**
     * Sets Typeface's static field defaultFontNameToOverride (e.g. "SERIF") to the font at
     * customFontFileNameInAssets (a path under assets/). Views that ask for that family, e.g.
     * android:typeface="serif", then use the custom font. Failures are logged and leave the
     * default font in place.
     */
    public static void overrideFont(Context context, String defaultFontNameToOverride, String customFontFileNameInAssets) {
        try {
            final Typeface customFontTypeface = Typeface.createFromAsset(context.getAssets(), customFontFileNameInAssets);

            final Field defaultFontTypefaceField = Typeface.class.getDeclaredField(defaultFontNameToOverride);
            defaultFontTypefaceField.setAccessible(true);
            defaultFontTypefaceField.set(null, customFontTypeface);
        } catch (Exception e) {
            Timber.e("Can not set custom font " + customFontFileNameInAssets + " instead of " + defaultFontNameToOverride + ": " + e.getMessage());
        }
    }
}
