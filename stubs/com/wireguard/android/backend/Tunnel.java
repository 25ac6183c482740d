/* Stand-in for com.wireguard.android:tunnel: a named tunnel that is told its state changes. */
package com.wireguard.android.backend;

public interface Tunnel {
    String getName();

    void onStateChange(State newState);

    enum State { DOWN, TOGGLE, UP }
}
