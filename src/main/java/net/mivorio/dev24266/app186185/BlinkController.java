package net.mivorio.dev24266.app186185;

import android.os.Handler;
import android.os.Looper;

/** Runs a step on the main thread every half second from start until stop, e.g. to blink a view. */
public class BlinkController {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable step;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The step runs before the next tick is posted, so ticks are at least half a second
            // apart even when a step is slow.
            step.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkController(Runnable step) {
        this.step = step;
    }

    /** Starts blinking; a second start does not blink twice as fast. */
    public void start() {
        // Dropping any pending tick first keeps a single tick chain alive, whatever the number of
        // start calls.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
