package com.sytatia;

/**
 * Runnable carrying the four captured values of a computeThreadCount lambda into the activity.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda38 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ long f$3;
    public final /* synthetic */ int f$4;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda38(MainActivity mainActivity, int i, long j, long j2, int i2) {
        this.f$0 = mainActivity;
        this.f$1 = i;
        this.f$2 = j;
        this.f$3 = j2;
        this.f$4 = i2;
    }

    @Override
    public final void run() {
        // The two longs must stay in this order, as nothing else tells them apart.
        this.f$0._lambda$computeThreadCount$0$com_sytatia_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
