package com.pelbedor.app;

import kotlin.jvm.functions.Function0;

// Zero-argument lambdas of MainActivity and TunnelManager, selected by index.
public final class ValueSupplier implements Function0 {
	public final int index;

	public ValueSupplier(int index) {
		this.index = index;
	}

	@Override
	public final Object invoke() {
		// TunnelManager relies on indices 6 to 9. Any index above 8 falls through to
		// isLockdownEnabled.
		return switch (index) {
			case 0 -> MainActivity.generateKeyPair();
			case 1 -> MainActivity.getPublicKey();
			case 2 -> MainActivity.connectTunnel();
			case 3 -> MainActivity.disconnectTunnel();
			case 4 -> MainActivity.getTunnelStatus();
			case 5 -> MainActivity.resetTunnel();
			case 6 -> TunnelManager.createBackend();
			case 7 -> TunnelManager.getSecureStore();
			case 8 -> TunnelManager.isAlwaysOn();
			default -> TunnelManager.isLockdownEnabled();
		};
	}
}
