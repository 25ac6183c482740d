package com.pelbedor.app;

import android.content.Context;

import java.util.concurrent.Executor;

/**
 * Refresh task that runs on the main handler. The fetch itself goes to the single io thread, so
 * network work stays off the main looper.
 */
public final class GuardService$refresher$1 implements Runnable {
    final GuardService this$0;

    public GuardService$refresher$1(GuardService guardService) {
        this.this$0 = guardService;
    }

    private static final void refreshPolicy(GuardService guardService) {
        GuardPolicy guardPolicy = GuardPolicy.INSTANCE;
        Context applicationContext = guardService.getApplicationContext();
        guardPolicy.refreshFromServer(applicationContext);
    }

    @Override // java.lang.Runnable
    public void run() {
        Executor executor = this.this$0.io;
        GuardService guardService = this.this$0;
        executor.execute(() -> refreshPolicy(guardService));
        // Reschedules itself every 30 minutes. onDestroy removes it, which ends the loop.
        this.this$0.main.postDelayed(this, 1800000);
    }
}
