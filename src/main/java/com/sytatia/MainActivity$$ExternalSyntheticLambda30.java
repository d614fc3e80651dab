package com.sytatia;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runnable that holds the values captured for a startFacesExtraction lambda and hands them to the
 * activity method unchanged and in the same order.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda30 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ AtomicInteger f$1;
    public final /* synthetic */ List f$2;
    public final /* synthetic */ File f$3;
    public final /* synthetic */ AtomicInteger f$4;
    public final /* synthetic */ long f$5;
    public final /* synthetic */ double f$6;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda30(MainActivity mainActivity, AtomicInteger atomicInteger, List list, File file, AtomicInteger atomicInteger2, long j, double d) {
        this.f$0 = mainActivity;
        this.f$1 = atomicInteger;
        this.f$2 = list;
        this.f$3 = file;
        this.f$4 = atomicInteger2;
        this.f$5 = j;
        this.f$6 = d;
    }

    @Override
    public final void run() {
        // Arguments keep the constructor's order; reordering either side silently mismatches the
        // two AtomicIntegers.
        this.f$0._lambda$startFacesExtraction$48$com_sytatia_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
    }
}
