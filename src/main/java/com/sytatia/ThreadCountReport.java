/*
 * Carries the core count, bytes per frame, free heap bytes and chosen thread count from the
 * extraction thread to the main thread, where run passes them to showThreadCount for the progress
 * subtitle.
 */
package com.sytatia;

/**
 * Runnable carrying the four values computeThreadCount reports into the activity.
 */
public final class ThreadCountReport implements Runnable {
    public final MainActivity activity;
    public final int cores;
    public final long frameBytes;
    public final long freeBytes;
    public final int threads;

    public ThreadCountReport(MainActivity activity, int cores, long frameBytes, long freeBytes, int threads) {
        this.activity = activity;
        this.cores = cores;
        this.frameBytes = frameBytes;
        this.freeBytes = freeBytes;
        this.threads = threads;
    }

    @Override
    public final void run() {
        this.activity.showThreadCount(this.cores, this.frameBytes, this.freeBytes, this.threads);
    }
}
