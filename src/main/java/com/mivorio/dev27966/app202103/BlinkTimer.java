/*
 * Each tick reposts the loop, so the first tick comes one interval after start() and ticks keep
 * coming until stop() clears the handler's pending post.
 */
package com.mivorio.dev27966.app202103;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start and stop.
 */
class BlinkTimer
{
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable()
    {
        @Override
        public void run()
        {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkTimer(Runnable tick)
    {
        this.tick = tick;
    }

    void start()
    {
        // Clearing any pending post first means a repeated start() restarts the wait and never
        // runs two loops at once.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MILLIS);
    }

    void stop()
    {
        handler.removeCallbacks(loop);
    }
}
