package com.pelbedor.app;

import com.wireguard.android.backend.Tunnel;

import d0.k_2;

import t0.o_2;

// Runnable that dispatches by `kind` (0 = reply success, 1 = reply error,
// 2 = state change, else = forward to the wrapped result); `first` and
// `second` are the per-kind payloads.
public final class DispatchTask implements Runnable {
	public final int kind;
	public final Object first, second;

	public DispatchTask(int kind, Object first, Object second) {
		this.kind = kind;
		this.first = first;
		this.second = second;
	}

	@Override
	public final void run() {
		// Each payload must have the type its kind expects. A mismatch throws ClassCastException
		// here in run, not in the constructor.
		switch (kind) {
			case 0 /* replySuccess */ -> MainActivity.replySuccess((o_2) first, second);
			case 1 /* replyError */ -> MainActivity.replyError((o_2) first, (Exception) second);
			case 2 /* notifyStateChanged */ ->
					MainActivity$configureFlutterEngine$2.notifyStateChanged(
							(t0.f_2) first, (Tunnel.State) second);
			// first must be a k_2 whose b field is also a k_2.
			default -> ((k_2) ((k_2) first).b).b(second);
		}
	}
}
