/*
 * Repeats a blink action every 500 ms on the Handler of the thread that built the controller. The
 * wrapper reposts itself only while running is set, and stop clears the flag and removes pending
 * posts.
 */
package com.music.ammyvirksongs;

import android.os.Handler;

/**
 * Runs a runnable every interval while running.
 */
final class BlinkController {

    boolean running;
    final Handler handler = new Handler();
    final Runnable runnable;
    final long interval = 500L;

    BlinkController(final Runnable blink) {
        runnable = new Runnable() {
            @Override
            public void run() {
                blink.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    void stop() {
        running = false;
        handler.removeCallbacks(runnable);
    }
}
