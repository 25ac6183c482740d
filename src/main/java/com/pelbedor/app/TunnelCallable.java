/*
 * Runs a blocking tunnel change on the worker executor: index 0 brings the tunnel up, and any
 * other index brings it down.
 */
package com.pelbedor.app;

import com.wireguard.android.backend.Tunnel;

import java.util.concurrent.Callable;

// Callable<State> for the connect/disconnect wrappers.
public final class TunnelCallable implements Callable<Tunnel.State> {
	public final int index;

	public TunnelCallable(int index) {
		this.index = index;
	}

	@Override
	public final Tunnel.State call() throws Exception {
		return switch (index) {
			case 0 -> TunnelManager.connectNow();
			default -> TunnelManager.disconnectNow();
		};
	}
}
