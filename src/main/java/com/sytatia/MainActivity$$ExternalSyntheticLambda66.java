package com.sytatia;

/**
 * Runnable that passes an int, long and double captured in extractWithMMRParallel on to the
 * activity.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda66 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ double f$3;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda66(MainActivity mainActivity, int i, long j, double d) {
        this.f$0 = mainActivity;
        this.f$1 = i;
        this.f$2 = j;
        this.f$3 = d;
    }

    @Override
    public final void run() {
        this.f$0._lambda$extractWithMMRParallel$38$com_sytatia_MainActivity(this.f$1, this.f$2, this.f$3);
    }
}
