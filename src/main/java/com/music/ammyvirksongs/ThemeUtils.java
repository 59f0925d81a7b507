/*
 * Reads colors and resource ids from the theme of a given context. getColor resolves one attribute
 * through obtainStyledAttributes and falls back to a default when the theme does not define it.
 */
package com.music.ammyvirksongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colors and themes taken from theme attributes.
 */
final class ThemeUtils {

    static int getAttrColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute pointing at a style yields that style's
        // id; an attribute that cannot be resolved gives 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static Context getThemeContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getPrimaryTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, 0);
    }

    /**
     * When the theme has no secondary text color, the primary color passed in is used instead.
     */
    static int getSecondaryTextColor(Context context, int primaryColor) {
        return getColor(context, android.R.attr.textColorSecondary, primaryColor);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        int color = array.getColor(0, defaultColor);
        // The TypedArray is pooled and must be recycled once it has been read.
        array.recycle();
        return color;
    }
}
