package com.dordevo.urdutafsir;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every 500 ms on the main thread (the screens blink the paused time with it).
 */
public final class ProgressBlinker {

    private static final long INTERVAL = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick;
    private boolean running;

    public ProgressBlinker(Runnable task) {
        this.task = task;
        this.tick = new Runnable() {
            @Override
            public final void run() {
                ProgressBlinker.this.task.run();
                handler.postDelayed(this, INTERVAL);
            }
        };
    }

    /** Starts running the task, unless it already runs */
    public void start() {
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    /** Stops running the task */
    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
