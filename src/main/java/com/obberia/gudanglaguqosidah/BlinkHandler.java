package com.obberia.gudanglaguqosidah;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread between start() and stop(), to blink a view.
 */
final class BlinkHandler extends Handler {

    private static final long INTERVAL_MILLIS = 500;

    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // The tick reposts itself after each run. The first run comes right away.
            postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkHandler(Runnable task) {
        super(Looper.getMainLooper());
        this.task = task;
    }

    void start() {
        // The pending tick is removed first, so a second start() doesn't run two chains.
        removeCallbacks(tick);
        post(tick);
    }

    void stop() {
        removeCallbacks(tick);
    }
}
