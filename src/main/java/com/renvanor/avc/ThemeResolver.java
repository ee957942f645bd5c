package com.renvanor.avc;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Reads the grid settings of the theme: whether grids fit their columns to the width, and the
 * preferred cell width. A theme without them gives fixed columns.
 */
final class ThemeResolver {
    private ThemeResolver() {
    }

    static boolean useAdaptiveColumns(Context context) {
        // Each TypedArray must be recycled after reading.
        TypedArray array = context.obtainStyledAttributes(new int[] { R.attr.adaptiveColumns });
        // false when the theme leaves the attribute unset.
        boolean adaptive = array.getBoolean(0, false);
        array.recycle();
        return adaptive;
    }

    static int getPreferredGridWidth(Context context) {
        TypedArray array = context.obtainStyledAttributes(new int[] { R.attr.preferredGridWidth });
        // 0 when the theme leaves the attribute unset.
        int width = array.getDimensionPixelSize(0, 0);
        array.recycle();
        return width;
    }
}
