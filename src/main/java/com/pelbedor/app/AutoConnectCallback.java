/*
 * Passes the backend's always-on trigger to a static tunnel action chosen by the index given at
 * construction; any other index does nothing.
 */
package com.pelbedor.app;

import com.wireguard.android.backend.GoBackend;

// Always-on callbacks, selected by index (4 = TunnelManager.autoConnect).
public final class AutoConnectCallback implements GoBackend.AlwaysOnCallback {
	public final int index;

	public AutoConnectCallback(int index) {
		this.index = index;
	}

	@Override
	public final void alwaysOnTriggered() {
		if (index == 4) TunnelManager.autoConnect();
	}
}
