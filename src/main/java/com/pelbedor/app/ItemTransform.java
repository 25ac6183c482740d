package com.pelbedor.app;

import kotlin.jvm.functions.Function1;

import org.json.JSONArray;

// Per-item transform of VpnConfigFactory.joined: the item of the captured array at an index.
public final class ItemTransform implements Function1 {
	public final int index;
	public final Object target;

	public ItemTransform(int index, Object target) {
		this.index = index;
		this.target = target;
	}

	@Override
	public final Object invoke(Object item) {
		return VpnConfigFactory.itemAt((JSONArray) target, (Integer) item);
	}
}
