/*
 * Repeats a Runnable at a fixed 500 ms pace: start posts the repeater, which runs the tick and
 * posts itself again while running is set, and stop clears the flag and removes the pending post.
 */
package id.norlavan.gendingjawaoffline;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every 500 ms between start() and stop(). */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // The tick may have stopped the timer.
            if (running) {
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** The first tick comes 500 ms after start; starting a running timer changes nothing. */
    public void start() {
        if (running) {
            return;
        }
        running = true;
        handler.postDelayed(repeater, INTERVAL_MS);
    }

    public void stop() {
        running = false;
        // Removing the callback drops a post already queued; clearing running stops the repost
        // when stop is called from inside the tick.
        handler.removeCallbacks(repeater);
    }
}
