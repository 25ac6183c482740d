/*
 * Repeating task for GuardService: each run queues a policy refresh from the server on the
 * service's single I/O thread, then reschedules itself on the main handler after REFRESH_MS.
 */
package com.pelbedor.app;

public final class GuardRefresher implements Runnable {
    final GuardService service;

    public GuardRefresher(GuardService guardService) {
        this.service = guardService;
    }

    private static final void refreshPolicy(GuardService guardService) {
        GuardPolicy.INSTANCE.refreshFromServer(guardService.getApplicationContext());
    }

    @Override // java.lang.Runnable
    public void run() {
        this.service.io.execute(() -> refreshPolicy(this.service));
        this.service.main.postDelayed(this, GuardService.REFRESH_MS);
    }
}
