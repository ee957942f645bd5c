package com.renvanor.avc;

import android.content.Context;
import android.util.TypedValue;

/**
 * Theme colour and share-text helpers of the audio screens.
 */
final class ColorHelper {
    /**
     * Static helpers only; no instances.
     */
    private ColorHelper() {
    }

    /**
     * The theme's accent colour.
     */
    static int getAccentColor(Context context) {
        TypedValue value = new TypedValue();
        // true follows references, so data holds the resolved colour rather than a reference to
        // it.
        context.getTheme().resolveAttribute(R.attr.colorAccent, value, true);
        return value.data;
    }

    /**
     * The title shared when no track gives one: the app's name. The accent colour is the screen's
     * own and does not change the text.
     */
    static String getFallbackTitle(Context context, int accentColor) {
        return context.getString(R.string.app_name);
    }
}
