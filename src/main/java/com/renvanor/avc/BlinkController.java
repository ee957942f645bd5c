/*
 * Runs a task on the main thread at once, then every 500 ms, until stopBlinking removes the
 * pending repeat.
 */
package com.renvanor.avc;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its task on the main thread every half second between startBlinking and stopBlinking.
 */
final class BlinkController {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean blinking;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Each run reposts itself to keep the cycle going, and removeCallbacks cancels the
            // next run.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    BlinkController(Runnable task) {
        this.task = task;
    }

    void startBlinking() {
        // The flag keeps a second start from posting a second, parallel chain of ticks.
        if (!blinking) {
            blinking = true;
            handler.post(tick);
        }
    }

    void stopBlinking() {
        blinking = false;
        handler.removeCallbacks(tick);
    }
}
