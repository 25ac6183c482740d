package com.pelbedor.app;

import com.wireguard.config.BadConfigException;
import com.wireguard.config.Config;
import com.wireguard.config.Interface;
import com.wireguard.config.Peer;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Builds a WireGuard {@link Config} from a wire-format JSON config. */
public final class VpnConfigFactory {
    public static final VpnConfigFactory INSTANCE = new VpnConfigFactory();

    private VpnConfigFactory() {}

    /** Constructs a WireGuard config from the given JSON wire-format and
     *  the device-held private key (base64).
     *
     *  <p>Expected JSON shape: <pre>
     *  {
     *    "endpoint": "vpn.example:443",
     *    "server_public_key": "&lt;base64&gt;",
     *    "allowed_ips": ["8.8.8.8/32"],
     *    "dns": ["1.1.1.1"],
     *    "address": "10.0.0.1/28",
     *    "persistent_keepalive": 25,             // optional, default 25
     *    "mtu": 1420,                            // optional, default 1280
     *    "preshared_key": "&lt;base64&gt;"           // optional
     *  }</pre>
     *  @throws BadConfigException if the supplied keys or addresses are
     *     malformed.
     */
    public Config build(JSONObject config, String privateKeyB64)
            throws BadConfigException, JSONException {
        // address, dns, server_public_key, endpoint and allowed_ips are required; a missing one
        // throws JSONException. mtu defaults to 1280.
        Interface iface = new Interface.Builder()
                .parsePrivateKey(privateKeyB64)
                .parseAddresses(config.getString("address"))
                .parseDnsServers(this.joined(config.getJSONArray("dns")))
                .setMtu(config.optInt("mtu", 1280))
                .build();

        Peer.Builder peer = new Peer.Builder()
                .parsePublicKey(config.getString("server_public_key"))
                .parseEndpoint(config.getString("endpoint"))
                .parseAllowedIPs(this.joined(config.getJSONArray("allowed_ips")))
                .setPersistentKeepalive(config.optInt("persistent_keepalive", 25));

        // An absent or empty preshared_key leaves the peer without one.
        String psk = config.optString("preshared_key", "");
        if (!psk.isEmpty()) peer.parsePreSharedKey(psk);

        return new Config.Builder()
                .setInterface(iface)
                .addPeer(peer.build())
                .build();
    }

    // Item of the array as text; the per-item transform used by joined().
    public static CharSequence itemAt(JSONArray array, int index) {
        try {
            // A JSONException here is rethrown unchecked, because the per-item transform cannot
            // declare it.
            return array.getString(index);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private String joined(JSONArray array) {
        return CollectionsKt.joinToString(RangesKt.until(0, array.length()), ",", "", "", -1, "...", new ItemTransform(1, array));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
