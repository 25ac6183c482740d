package com.pelbedor.app;

import t0.m_2;

// Single-argument lambdas of MainActivity; the captured target is dispatched
// by index (0 = saveTunnelConfig, 1 = isCertInstalled, else = getInstalledApps).
public final class ActivitySupplier implements k1.a_2 {
	public final int index;
	public final Object target;

	public ActivitySupplier(int index, Object target) {
		this.index = index;
		this.target = target;
	}

	@Override
	public final Object a() {
		// target must be an m_2 for 0 and 1, and a MainActivity otherwise. A mismatch throws
		// ClassCastException when a() runs.
		return switch (index) {
			case 0 -> MainActivity.saveTunnelConfig((m_2) target);
			case 1 -> MainActivity.isCertInstalled((m_2) target);
			default -> (Object) MainActivity.getInstalledApps((MainActivity) target);
		};
	}
}
