/*
 * Device admin receiver whose static helpers build its component name and ask DevicePolicyManager
 * whether this package is the device owner. CertHelper.install uses both to decide on a silent CA
 * install.
 */
package com.pelbedor.app;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class DeviceAdmin extends DeviceAdminReceiver {
    public static final Companion Companion = new Companion(null);

    public static ComponentName component(Context ctx) {
        return Companion.component(ctx);
    }

    public static boolean isDeviceOwner(Context ctx) {
        return Companion.isDeviceOwner(ctx);
    }

    /**
     * Holds the helper logic; the outer static methods only forward to the single Companion
     * instance.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final ComponentName component(Context ctx) {
            return new ComponentName(ctx, DeviceAdmin.class);
        }

        public final boolean isDeviceOwner(Context ctx) {
            DevicePolicyManager systemService = ctx.getSystemService(DevicePolicyManager.class);
            return systemService.isDeviceOwnerApp(ctx.getPackageName());
        }
    }
}
