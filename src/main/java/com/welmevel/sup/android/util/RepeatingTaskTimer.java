package com.welmevel.sup.android.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a callback every intervalMillis on the main looper until stop() is called; the first run
 * comes after one interval, not right away.
 */
public class RepeatingTaskTimer {
    private final Runnable callback;
    private final int intervalMillis;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running = false;

    public RepeatingTaskTimer(Runnable callback, int intervalMillis) {
        this.callback = callback;
        this.intervalMillis = intervalMillis;
    }

    public void start() {
        // Guards against a second schedule chain, which would double the tick rate.
        if(running) {
            return;
        }
        scheduleNextTick();
        running = true;
    }

    private void scheduleNextTick() {
        running = true;
        handler.postDelayed(this::tick, intervalMillis);
    }

    private void tick() {
        callback.run();
        // The next tick is scheduled only after the callback returns, so long callbacks push later
        // ticks back instead of overlapping; a callback that stopped the timer ends it.
        if (running) {
            scheduleNextTick();
        }
    }

    public void stop() {
        // Removes every pending message on this timer's own handler, including a tick already
        // queued.
        handler.removeCallbacksAndMessages(null);
        running = false;
    }
}
