package com.pelbedor.app;

import channel.EventSink;
import channel.StreamHandler;

import com.wireguard.android.backend.Tunnel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Streams tunnel state names to Flutter. It sends the current state on listen, then every change,
 * until cancel removes the listener.
 */
public final class TunnelStreamHandler implements StreamHandler {
    private Function1 listener;
    final MainActivity activity;

    public TunnelStreamHandler(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onCancel(Object obj) {
        Function1 tunnelListener = this.listener;
        if (tunnelListener != null) {
            TunnelManager.INSTANCE.removeListener(tunnelListener);
        }
        this.listener = null;
    }

    @Override
    public void onListen(Object obj, final EventSink eventSink) {
        final MainActivity mainActivity = this.activity;
        Function1 tunnelListener = new Function1() {
            @Override
            public final Object invoke(Object value) {
                return onStateChanged(mainActivity, eventSink, (Tunnel.State) value);
            }
        };
        this.listener = tunnelListener;
        TunnelManager tunnelManager = TunnelManager.INSTANCE;
        // The listener is registered before the current state is sent, so a change in between
        // still produces an event, possibly right after the initial one.
        tunnelManager.addListener(tunnelListener);
        eventSink.success(tunnelManager.getState().name());
    }

    /**
     * Listener callbacks may arrive on any thread, but the sink is only called from the main
     * thread.
     */
    private static final Unit onStateChanged(MainActivity mainActivity, final EventSink eventSink, final Tunnel.State state) {
        mainActivity.main.post(new Runnable() {
            @Override
            public final void run() {
                notifyStateChanged(eventSink, state);
            }
        });
        return Unit.INSTANCE;
    }

    static final void notifyStateChanged(EventSink eventSink, Tunnel.State state) {
        eventSink.success(state.name());
    }
}
