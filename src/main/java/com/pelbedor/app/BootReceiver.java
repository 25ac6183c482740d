/*
 * Reconnects the tunnel after boot or an app update, but only when the user wanted a connection, a
 * config exists and permission is granted. goAsync keeps the broadcast alive while a new thread
 * waits for the connect call.
 */
package com.pelbedor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Intrinsics;

public final class BootReceiver extends BroadcastReceiver {
    /**
     * Waits at most 25 s for the connect future. A timeout or error is only logged, and finish
     * always runs so the broadcast is released.
     */
    private static final void reconnect(final PendingResult pendingResult) {
        try {
            TunnelManager.INSTANCE.connect().get(25, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.e("FilterPhone", "boot reconnect failed", e);
        } finally {
            pendingResult.finish();
        }
    }

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        if (Intrinsics.areEqual(intent.getAction(), "android.intent.action.BOOT_COMPLETED") || Intrinsics.areEqual(intent.getAction(), "android.intent.action.MY_PACKAGE_REPLACED")) {
            TunnelManager tunnelManager = TunnelManager.INSTANCE;
            tunnelManager.init(context);
            if (tunnelManager.wantsConnection() && tunnelManager.hasConfig() && tunnelManager.isPermissionGranted()) {
                final PendingResult goAsync = goAsync();
                new Thread(() -> reconnect(goAsync)).start();
            }
        }
    }
}
