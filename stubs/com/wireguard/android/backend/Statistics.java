/* Stand-in for com.wireguard.android:tunnel: traffic counters; the stand-in backend has none. */
package com.wireguard.android.backend;

import com.wireguard.crypto.Key;

public final class Statistics {
    public long totalRx() {
        return 0;
    }

    public long totalTx() {
        return 0;
    }

    public Key[] peers() {
        return new Key[0];
    }

    public PeerStats peer(Key key) {
        return null;
    }

    public record PeerStats(long latestHandshakeEpochMillis) {
    }
}
