package com.dordevo.urdutafsir;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads themes: theme references, themed contexts and the colours their attributes name.
 */
public final class ThemeUtils {

    private ThemeUtils() {}

    /** The resource id the attribute of the context's theme names, 0 when none */
    public static int getThemeResId(Context context, int attr) {
        final TypedValue value;

        value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** A context that uses the given theme */
    public static Context getThemedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    /** The themed context's primary text colour */
    public static int getForegroundColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, 0);
    }

    /** The themed context's secondary text colour, else the foreground colour */
    public static int getTintColor(Context themed, int foreground) {
        return getColor(themed, android.R.attr.textColorSecondary, foreground);
    }

    /** The colour the attribute of the context's theme names */
    public static int getAttrColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    // The colour (or a colour list's default colour) the attribute names, else defaultColor
    private static int getColor(Context context, int attr, int defaultColor) {
        final TypedArray array;
        final int color;

        array = context.obtainStyledAttributes(new int[] { attr });
        color = array.getColor(0, defaultColor);
        array.recycle();
        return color;
    }
}
