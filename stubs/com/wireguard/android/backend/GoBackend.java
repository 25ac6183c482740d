/*
 * Plain stand-in for com.wireguard.android:tunnel's GoBackend, which drives the phone's VPN
 * device: setState records the state and tells the tunnel, statistics are zero, and always-on
 * and lockdown are off. As the phone's VPN service does, it refuses to bring a tunnel up without
 * the user's VPN consent (VpnService.prepare on the context it was made with is not null). The
 * always-on callback is kept; the system would call it when it starts the VPN service as
 * always-on.
 */
package com.wireguard.android.backend;

import android.content.Context;
import android.net.VpnService;

import com.wireguard.config.Config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GoBackend {
    private static volatile AlwaysOnCallback alwaysOnCallback;
    private final Map<String, Tunnel.State> states = new ConcurrentHashMap<>();
    private final Context context;

    public GoBackend(Context context) {
        this.context = context;
    }

    public static void setAlwaysOnCallback(AlwaysOnCallback callback) {
        alwaysOnCallback = callback;
    }

    public Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) {
        Tunnel.State now = states.getOrDefault(tunnel.getName(), Tunnel.State.DOWN);
        if (state == Tunnel.State.UP && config == null) throw new IllegalArgumentException("no config");
        if (state == Tunnel.State.UP && VpnService.prepare(context) != null) {
            throw new IllegalStateException("no VPN consent");
        }
        states.put(tunnel.getName(), state);
        if (state != now) tunnel.onStateChange(state);
        return state;
    }

    public Statistics getStatistics(Tunnel tunnel) {
        return new Statistics();
    }

    public boolean isAlwaysOn() {
        return false;
    }

    public boolean isLockdownEnabled() {
        return false;
    }

    public interface AlwaysOnCallback {
        void alwaysOnTriggered();
    }
}
