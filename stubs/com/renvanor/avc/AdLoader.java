package com.renvanor.avc;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's loader (not available here): it shows no ad, so the ad slot
 * stays hidden.
 */
final class AdLoader {
    private AdLoader() {
    }

    static void load(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    static void refresh() {
    }
}
