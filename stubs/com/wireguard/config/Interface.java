/* Stand-in for com.wireguard.android:tunnel: the [Interface] section of a config. */
package com.wireguard.config;

import com.wireguard.crypto.Key;

import java.util.ArrayList;
import java.util.List;

public final class Interface {
    final Key privateKey;
    final List<String> addresses;
    final List<String> dnsServers;
    final Integer mtu;

    private Interface(Builder b) {
        privateKey = b.privateKey;
        addresses = b.addresses;
        dnsServers = b.dnsServers;
        mtu = b.mtu;
    }

    /**
     * Writes only Address, DNS, MTU and PrivateKey, whereas the library's Interface also writes
     * ListenPort and the included and excluded application lists when they are set.
     */
    String toWgQuickString() {
        StringBuilder sb = new StringBuilder("[Interface]\n");
        if (!addresses.isEmpty()) sb.append("Address = ").append(String.join(", ", addresses)).append('\n');
        if (!dnsServers.isEmpty()) sb.append("DNS = ").append(String.join(", ", dnsServers)).append('\n');
        if (mtu != null) sb.append("MTU = ").append(mtu).append('\n');
        return sb.append("PrivateKey = ").append(privateKey.toBase64()).append('\n').toString();
    }

    public static final class Builder {
        private Key privateKey;
        private final List<String> addresses = new ArrayList<>();
        private final List<String> dnsServers = new ArrayList<>();
        private Integer mtu;

        public Builder parsePrivateKey(String text) throws BadConfigException {
            privateKey = Values.key("PrivateKey", text);
            return this;
        }

        public Builder parseAddresses(String text) throws BadConfigException {
            addresses.addAll(Values.networks("Address", text));
            return this;
        }

        public Builder parseDnsServers(String text) throws BadConfigException {
            for (String item : Values.list(text)) dnsServers.add(Values.address("DNS", item).getHostAddress());
            return this;
        }

        public Builder setMtu(int mtu) throws BadConfigException {
            if (mtu < 0) throw new BadConfigException("MTU: negative: " + mtu);
            this.mtu = mtu == 0 ? null : mtu;
            return this;
        }

        public Interface build() throws BadConfigException {
            if (privateKey == null) throw new BadConfigException("Interface: no PrivateKey");
            return new Interface(this);
        }
    }
}
