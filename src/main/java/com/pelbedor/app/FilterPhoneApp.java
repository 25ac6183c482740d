/*
 * Sets up the shared tunnel manager each time the app process starts.
 */
package com.pelbedor.app;

import android.app.Application;

public final class FilterPhoneApp extends Application {
    @Override // android.app.Application
    public void onCreate() {
        super.onCreate();
        TunnelManager.INSTANCE.init(this);
    }
}
