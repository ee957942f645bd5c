package com.renvanor.avc;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: it sets the content view through the setContentView hook, installs
 * the toolbar, offers Up navigation to a parent screen, and calls the subclass back once the
 * toolbar colours and the delayed ad slot are ready.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final long AD_LOAD_DELAY_MS = 1000;

    /**
     * Finds the parent screen that Up navigation returns to.
     */
    public static class ParentChecker {
        /**
         * True when the screen names a parent activity class other than itself. The navigation
         * style ("material") only changes how Up looks, not where it leads.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            return findParent(activity) != null;
        }

        /**
         * Returns the first listed name that loads and is an Activity other than this screen's own
         * class. It returns null when none qualifies, and then Up is left to the default handling.
         */
        static Class<?> findParent(AndromoActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    Class<?> parent = Class.forName(name);
                    // Skipping the screen's own class keeps Up from relaunching the same screen on
                    // top of itself.
                    if (parent != activity.getClass() && Activity.class.isAssignableFrom(parent)) {
                        return parent;
                    }
                } catch (ClassNotFoundException e) {
                    // Not a screen of this app; try the next name.
                }
            }
            return null;
        }
    }

    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before findViewById, or the toolbar lookup finds nothing.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A layout without a toolbar view simply gets no action bar here.
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            // Detail screens show the Up arrow even without a parent. A press then falls through
            // to the default handling.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
    }

    /**
     * The toolbar colour is known once the subclass has built its views: the controls take it as
     * their background, with control colours from the toolbar theme (-1).
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Each resume posts the ad load anew. The matching removal in onPause keeps it from
        // running after the screen leaves the foreground.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button is handled here. Every other item, or a home press with no parent,
        // goes to the default handling.
        Class<?> parent = item.getItemId() == android.R.id.home ? ParentChecker.findParent(this) : null;
        if (parent != null) {
            // CLEAR_TOP brings back an existing parent instance instead of stacking a new one.
            // finish then drops this screen.
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the options menu from what the subclass inflated; a hidden menu is not shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hidden) {
        // Returning false keeps the menu from showing.
        return !hidden && super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Called a second after the screen resumes, so a subclass can load its ads then.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * swatchColor is the toolbar's colour and controlColor the colour for controls on it; -1
     * means none.
     */
    protected void onToolbarSwatchReady(int swatchColor, int controlColor) {
    }

    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();
}
