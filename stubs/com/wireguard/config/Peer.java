/* Stand-in for com.wireguard.android:tunnel: a [Peer] section of a config. */
package com.wireguard.config;

import com.wireguard.crypto.Key;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's Peer, which keeps absent values as Optional and has getters such as
 * getPublicKey, this stub stores null or zero for them and has no getters, so its values are read
 * only through toWgQuickString.
 */
public final class Peer {
    final Key publicKey;
    final Key preSharedKey;
    final String endpoint;
    final List<String> allowedIps;
    final int persistentKeepalive;

    private Peer(Builder b) {
        publicKey = b.publicKey;
        preSharedKey = b.preSharedKey;
        endpoint = b.endpoint;
        allowedIps = b.allowedIps;
        persistentKeepalive = b.persistentKeepalive;
    }

    String toWgQuickString() {
        StringBuilder sb = new StringBuilder("[Peer]\n");
        if (!allowedIps.isEmpty()) sb.append("AllowedIPs = ").append(String.join(", ", allowedIps)).append('\n');
        if (endpoint != null) sb.append("Endpoint = ").append(endpoint).append('\n');
        if (persistentKeepalive > 0) sb.append("PersistentKeepalive = ").append(persistentKeepalive).append('\n');
        if (preSharedKey != null) sb.append("PreSharedKey = ").append(preSharedKey.toBase64()).append('\n');
        return sb.append("PublicKey = ").append(publicKey.toBase64()).append('\n').toString();
    }

    public static final class Builder {
        private Key publicKey;
        private Key preSharedKey;
        private String endpoint;
        private final List<String> allowedIps = new ArrayList<>();
        private int persistentKeepalive;

        public Builder parsePublicKey(String text) throws BadConfigException {
            publicKey = Values.key("PublicKey", text);
            return this;
        }

        public Builder parsePreSharedKey(String text) throws BadConfigException {
            preSharedKey = Values.key("PreSharedKey", text);
            return this;
        }

        /** host:port, or [IPv6]:port; the host name is kept as given. */
        public Builder parseEndpoint(String text) throws BadConfigException {
            int colon = text.lastIndexOf(':');
            String host = colon < 0 ? "" : text.substring(0, colon);
            if (host.startsWith("[") && host.endsWith("]")) host = host.substring(1, host.length() - 1);
            int port;
            try {
                port = Integer.parseInt(text.substring(colon + 1));
            } catch (NumberFormatException e) {
                port = -1;
            }
            if (host.isEmpty() || host.contains("[") || port < 1 || port > 65535)
                throw new BadConfigException("Endpoint: not host:port: " + text);
            endpoint = text;
            return this;
        }

        public Builder parseAllowedIPs(String text) throws BadConfigException {
            allowedIps.addAll(Values.networks("AllowedIPs", text));
            return this;
        }

        public Builder setPersistentKeepalive(int seconds) throws BadConfigException {
            if (seconds < 0 || seconds > 65535) throw new BadConfigException("PersistentKeepalive: " + seconds);
            persistentKeepalive = seconds;
            return this;
        }

        public Peer build() throws BadConfigException {
            if (publicKey == null) throw new BadConfigException("Peer: no PublicKey");
            return new Peer(this);
        }
    }
}
