package com.renvanor.avc;

/**
 * The styleable attribute arrays of the app's custom views.
 */
final class ViewAttributes {
    private ViewAttributes() {
    }

    static final class Styleable {
        /** Index 0 is the panel's animation duration in milliseconds. */
        static final int[] SlidingPanel = R.styleable.SlidingPanel;

        private Styleable() {
        }
    }
}
