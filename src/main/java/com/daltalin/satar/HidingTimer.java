package com.daltalin.satar;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every {@link #interval} ms while {@link #running}. The owner
 * starts it by posting {@link #runnable} and setting running, and stops it by removing the
 * runnable and clearing running.
 */
public class HidingTimer {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable runnable;
    /**
     * Read at each reschedule, so a change applies from the next post.
     */
    public int interval = 500;
    public boolean running;

    public HidingTimer(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                // If running is cleared but the runnable is not removed, a post already waiting
                // runs the task once more.
                if (running)
                    handler.postDelayed(this, interval);
            }
        };
    }
}
