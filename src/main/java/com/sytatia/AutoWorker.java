package com.sytatia;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runnable for an extractByFrameIndex worker; the two AtomicIntegers are presumably shared with
 * other tasks, so it passes the same objects rather than values.
 */
public final class AutoWorker implements Runnable {
    public final MainActivity activity;
    public final AtomicInteger next;
    public final List results;
    public final AtomicInteger done;
    public final int total;
    public final double rate;

    /**
     * extractByFrameIndex gives every worker of a run the same next, results and done, which is
     * how indexes are split and counted across workers.
     */
    public AutoWorker(MainActivity activity, AtomicInteger next, List results, AtomicInteger done, int total, double rate) {
        this.activity = activity;
        this.next = next;
        this.results = results;
        this.done = done;
        this.total = total;
        this.rate = rate;
    }

    @Override
    public final void run() {
        // next and done are both AtomicIntegers; keep them in this order.
        this.activity.runAutoWorker(this.next, this.results, this.done, this.total, this.rate);
    }
}
