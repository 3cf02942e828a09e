package com.obberia.gudanglaguqosidah;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colors from the theme, for the audio screens' controls.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * @return the resource id the theme attribute points to, or 0 if the theme has none
     */
    static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // true follows references to the end of the chain, so resourceId is the final resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static Context createThemedContext(Context context, int themeRes) {
        // The wrapper lays themeRes over the base context's theme.
        return new ContextThemeWrapper(context, themeRes);
    }

    static int getAccentColor(Context themed) {
        // 0 when the theme has no accent color; as ARGB that is fully transparent.
        return themeColor(themed, R.attr.colorAccent, 0);
    }

    /**
     * The color of icons and controls in their normal state, or the fallback if the theme has none.
     */
    static int getSecondaryColor(Context themed, int fallback) {
        return themeColor(themed, R.attr.colorControlNormal, fallback);
    }

    /**
     * @return the theme's color for the attribute, or 0 if it has none
     */
    static int resolveColor(Context context, int attr) {
        return themeColor(context, attr, 0);
    }

    private static int themeColor(Context context, int attr, int fallback) {
        // Resolved against the context's theme. The array is recycled in finally, even when
        // getColor throws.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
