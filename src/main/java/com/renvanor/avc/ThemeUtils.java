package com.renvanor.avc;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from the activity theme and from the toolbar theme it names.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The result is ignored; an unresolved attribute leaves data at 0, which reads as fully
        // transparent black.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /**
     * The resource id a theme attribute points at, or 0 when the theme does not set it.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The primary text colour of the given theme, which is drawn on the toolbar's background.
     */
    static int getThemeColor(Context context, int themeResId) {
        TypedArray array = context.obtainStyledAttributes(themeResId,
                new int[] { android.R.attr.textColorPrimary });
        // White when the theme leaves textColorPrimary unset.
        int color = array.getColor(0, Color.WHITE);
        array.recycle();
        return color;
    }

    /**
     * The colour made fully opaque, so controls drawn with it are never see-through.
     */
    static int getVisibleColor(int color) {
        // E.g. 0x80FF0000 gives 0xFFFF0000.
        return color | 0xFF000000;
    }

    /**
     * The colour of inactive controls: the active colour at half the theme colour's opacity.
     */
    static int getSecondaryColor(int themeColor, int primaryColor) {
        // The alpha is at most 127, so the result stays positive. E.g. theme alpha 0xFF and
        // primary 0xFF123456 give 0x7F123456.
        return (primaryColor & 0x00FFFFFF) | ((Color.alpha(themeColor) / 2) << 24);
    }
}
