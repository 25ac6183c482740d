/*
 * Stand-in for com.wireguard.android:tunnel: the checks of config values shared by Interface,
 * Peer and Config.
 */
package com.wireguard.config;

import com.wireguard.crypto.Key;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

final class Values {
    private Values() {
    }

    static Key key(String field, String text) throws BadConfigException {
        try {
            return Key.fromBase64(text);
        } catch (IllegalArgumentException e) {
            throw new BadConfigException(field + ": not a key: " + text);
        }
    }

    /** The comma-separated items of a list, trimmed, without empty ones. */
    static List<String> list(String text) {
        List<String> out = new ArrayList<>();
        for (String item : text.split(",")) if (!item.trim().isEmpty()) out.add(item.trim());
        return out;
    }

    /** An IP address literal; no name is looked up. */
    static InetAddress address(String field, String text) throws BadConfigException {
        boolean v4 = text.matches("\\d{1,3}(\\.\\d{1,3}){3}");
        boolean v6 = text.contains(":") && text.matches("[0-9A-Fa-f:.]+");
        try {
            if (v4 || v6) return InetAddress.getByName(text);
        } catch (java.net.UnknownHostException e) {
            // reported below
        }
        throw new BadConfigException(field + ": not an IP address: " + text);
    }

    /** An address with an optional prefix length, written back as address/prefix. */
    static String network(String field, String text) throws BadConfigException {
        int slash = text.indexOf('/');
        InetAddress address = address(field, slash < 0 ? text : text.substring(0, slash));
        int max = address.getAddress().length * 8;
        int prefix = max;
        if (slash >= 0) {
            try {
                prefix = Integer.parseInt(text.substring(slash + 1));
            } catch (NumberFormatException e) {
                prefix = -1;
            }
        }
        if (prefix < 0 || prefix > max) throw new BadConfigException(field + ": bad prefix: " + text);
        return address.getHostAddress() + "/" + prefix;
    }

    static List<String> networks(String field, String text) throws BadConfigException {
        List<String> out = new ArrayList<>();
        for (String item : list(text)) out.add(network(field, item));
        return out;
    }
}
