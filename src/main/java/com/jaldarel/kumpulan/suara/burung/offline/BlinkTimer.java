/*
 * Runs the given task on the main looper from start() until stop(). The tick reposts itself after
 * each run, so the first run is immediate and each later run follows the end of the previous one
 * by 500 ms.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second while started (blinks the paused time). */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            BlinkTimer.this.task.run();
            BlinkTimer.this.handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Removing pending ticks first means calling start twice does not double the rate.
        this.handler.removeCallbacks(this.tick);
        this.handler.post(this.tick);
    }

    public void stop() {
        this.handler.removeCallbacks(this.tick);
    }
}
