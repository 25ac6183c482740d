/*
 * Stand-in for com.wireguard.android:tunnel: a tunnel config, read from and written as the
 * wg-quick text format.
 */
package com.wireguard.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class Config {
    private final Interface iface;
    private final List<Peer> peers;

    private Config(Interface iface, List<Peer> peers) {
        this.iface = iface;
        this.peers = peers;
    }

    /** Reads wg-quick text: [Interface] and [Peer] sections of "Name = value" lines, # comments. */
    public static Config parse(BufferedReader reader) throws IOException, BadConfigException {
        Builder config = new Builder();
        Interface.Builder iface = null;
        Peer.Builder peer = null;
        String line;
        while ((line = reader.readLine()) != null) {
            int hash = line.indexOf('#');
            line = (hash < 0 ? line : line.substring(0, hash)).trim();
            if (line.isEmpty()) continue;
            if (line.equalsIgnoreCase("[Interface]")) {
                if (peer != null) config.addPeer(peer.build());
                peer = null;
                iface = new Interface.Builder();
                continue;
            }
            if (line.equalsIgnoreCase("[Peer]")) {
                if (peer != null) config.addPeer(peer.build());
                peer = new Peer.Builder();
                continue;
            }
            int eq = line.indexOf('=');
            if (eq < 0) throw new BadConfigException("not Name = value: " + line);
            String name = line.substring(0, eq).trim().toLowerCase();
            String value = line.substring(eq + 1).trim();
            if (peer != null) {
                switch (name) {
                    case "publickey" -> peer.parsePublicKey(value);
                    case "presharedkey" -> peer.parsePreSharedKey(value);
                    case "endpoint" -> peer.parseEndpoint(value);
                    case "allowedips" -> peer.parseAllowedIPs(value);
                    case "persistentkeepalive" -> peer.setPersistentKeepalive(number(value));
                    default -> throw new BadConfigException("unknown Peer field: " + name);
                }
            } else if (iface != null) {
                switch (name) {
                    case "privatekey" -> iface.parsePrivateKey(value);
                    case "address" -> iface.parseAddresses(value);
                    case "dns" -> iface.parseDnsServers(value);
                    case "mtu" -> iface.setMtu(number(value));
                    // ListenPort, IncludedApplications and ExcludedApplications reach this default
                    // and are rejected in this stub, whereas the library's Interface reads them.
                    default -> throw new BadConfigException("unknown Interface field: " + name);
                }
            } else {
                throw new BadConfigException("outside a section: " + line);
            }
        }
        if (peer != null) config.addPeer(peer.build());
        if (iface == null) throw new BadConfigException("no [Interface]");
        return config.setInterface(iface.build()).build();
    }

    private static int number(String text) throws BadConfigException {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new BadConfigException("not a number: " + text);
        }
    }

    public String toWgQuickString() {
        StringBuilder sb = new StringBuilder(iface.toWgQuickString());
        for (Peer peer : peers) sb.append('\n').append(peer.toWgQuickString());
        return sb.toString();
    }

    public static final class Builder {
        private Interface iface;
        private final List<Peer> peers = new ArrayList<>();

        public Builder setInterface(Interface iface) {
            this.iface = iface;
            return this;
        }

        public Builder addPeer(Peer peer) {
            peers.add(peer);
            return this;
        }

        public Config build() {
            if (iface == null) throw new IllegalArgumentException("a config needs an interface");
            return new Config(iface, new ArrayList<>(peers));
        }
    }
}
