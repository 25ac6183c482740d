package com.pelbedor.app;

import android.content.Context;

import java.util.concurrent.Executor;

/**
 * Refresh task that runs on the main handler. The fetch itself goes to the single io thread, so
 * network work stays off the main looper.
 */
public final class GuardRefresher implements Runnable {
    final GuardService service;

    public GuardRefresher(GuardService guardService) {
        this.service = guardService;
    }

    private static final void refreshPolicy(GuardService guardService) {
        GuardPolicy guardPolicy = GuardPolicy.INSTANCE;
        Context applicationContext = guardService.getApplicationContext();
        guardPolicy.refreshFromServer(applicationContext);
    }

    @Override // java.lang.Runnable
    public void run() {
        Executor executor = this.service.io;
        GuardService guardService = this.service;
        executor.execute(() -> refreshPolicy(guardService));
        // Reschedules itself every 30 minutes. onDestroy removes it, which ends the loop.
        this.service.main.postDelayed(this, 1800000);
    }
}
