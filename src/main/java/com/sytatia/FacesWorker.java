package com.sytatia;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runnable that holds the values captured for a startFacesExtraction worker and hands them to the
 * activity method unchanged and in the same order.
 */
public final class FacesWorker implements Runnable {
    public final MainActivity activity;
    public final AtomicInteger next;
    public final List results;
    public final File outDir;
    public final AtomicInteger done;
    public final long durationMs;
    public final double rate;

    /**
     * durationMs is the video length from probe; with rate it lets runFacesWorker derive the same
     * total that startFacesExtraction stored in extractTotal.
     */
    public FacesWorker(MainActivity activity, AtomicInteger next, List results, File outDir, AtomicInteger done, long durationMs, double rate) {
        this.activity = activity;
        this.next = next;
        this.results = results;
        this.outDir = outDir;
        this.done = done;
        this.durationMs = durationMs;
        this.rate = rate;
    }

    @Override
    public final void run() {
        // Arguments keep the constructor's order; reordering either side silently mismatches the
        // two AtomicIntegers.
        this.activity.runFacesWorker(this.next, this.results, this.outDir, this.done, this.durationMs, this.rate);
    }
}
