package com.sytatia;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runnable for an extractByFrameIndex lambda; the two AtomicIntegers are presumably shared with
 * other tasks, so it passes the same objects rather than values.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda58 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ AtomicInteger f$1;
    public final /* synthetic */ List f$2;
    public final /* synthetic */ AtomicInteger f$3;
    public final /* synthetic */ int f$4;
    public final /* synthetic */ double f$5;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda58(MainActivity mainActivity, AtomicInteger atomicInteger, List list, AtomicInteger atomicInteger2, int i, double d) {
        this.f$0 = mainActivity;
        this.f$1 = atomicInteger;
        this.f$2 = list;
        this.f$3 = atomicInteger2;
        this.f$4 = i;
        this.f$5 = d;
    }

    @Override
    public final void run() {
        // f$1 and f$3 are both AtomicIntegers; keep them in this order.
        this.f$0._lambda$extractByFrameIndex$44$com_sytatia_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
