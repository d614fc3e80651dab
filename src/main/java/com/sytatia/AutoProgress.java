/*
 * Snapshot of an Auto run's progress (frames done, the run's token and rate) that, posted to the
 * main thread, passes them to showAutoProgress, which drops stale tokens.
 */
package com.sytatia;

public final class AutoProgress implements Runnable {
    public final MainActivity activity;
    public final int done;
    public final long token;
    public final double rate;

    public AutoProgress(MainActivity activity, int done, long token, double rate) {
        this.activity = activity;
        this.done = done;
        this.token = token;
        this.rate = rate;
    }

    @Override
    public final void run() {
        this.activity.showAutoProgress(this.done, this.token, this.rate);
    }
}
