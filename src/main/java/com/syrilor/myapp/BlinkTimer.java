/*
 * Calls a tick on the main thread every 500 ms between start and stop. The first tick comes 500 ms
 * after start.
 */
package com.syrilor.myapp;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second until stopped.
 */
public class BlinkTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, 500);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // A second start while running is ignored, so the loop never runs twice. A stop followed
        // by a start begins a new loop.
        if (!running) {
            running = true;
            handler.postDelayed(loop, 500);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
