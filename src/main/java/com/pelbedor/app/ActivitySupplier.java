package com.pelbedor.app;

import channel.MethodCall;

import kotlin.jvm.functions.Function0;

// Single-argument lambdas of MainActivity; the captured target is dispatched
// by index (0 = saveTunnelConfig, 1 = isCertInstalled, else = getInstalledApps).
public final class ActivitySupplier implements Function0 {
	public final int index;
	public final Object target;

	public ActivitySupplier(int index, Object target) {
		this.index = index;
		this.target = target;
	}

	@Override
	public final Object invoke() {
		// target must be a MethodCall for 0 and 1, and a MainActivity otherwise. A mismatch throws
		// ClassCastException when invoke() runs.
		return switch (index) {
			case 0 -> MainActivity.saveTunnelConfig((MethodCall) target);
			case 1 -> MainActivity.isCertInstalled((MethodCall) target);
			default -> MainActivity.getInstalledApps((MainActivity) target);
		};
	}
}
