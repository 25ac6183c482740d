package com.pelbedor.app;

import com.wireguard.android.backend.Tunnel;

import channel.EventSink;
import channel.Result;

import plugin.ChannelResult;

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
			case 0 /* replySuccess */ -> MainActivity.replySuccess((Result) first, second);
			case 1 /* replyError */ -> MainActivity.reportError((Result) first, (Exception) second);
			case 2 /* notifyStateChanged */ ->
					TunnelStreamHandler.notifyStateChanged(
							(EventSink) first, (Tunnel.State) second);
			// first must be a ChannelResult whose replyTo field is also a ChannelResult.
			default -> ((ChannelResult) ((ChannelResult) first).replyTo).reply(second);
		}
	}
}
