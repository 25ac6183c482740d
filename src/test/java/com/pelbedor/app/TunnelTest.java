/*
 * Tests the tunnel through the channel and TunnelManager: key pairs, config saving and building,
 * connect and disconnect, the state event stream, reconnect on boot or package update, the
 * always-on callback, and SecureStore. Each test starts from TunnelManager.reset with VPN consent
 * granted. configure generates a key and saves the VPN JSON that connect needs. Some state changes
 * happen off the test thread, so awaitState and boot poll instead of asserting once.
 */
package com.pelbedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import channel.MethodCall;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.BadConfigException;
import com.wireguard.config.Config;
import com.wireguard.crypto.KeyPair;

import dart.DartSide;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

public class TunnelTest extends AppTest {
    /**
     * A fresh random server key each run, embedded in VPN so tests can swap it for a bad value.
     */
    static final String SERVER_KEY = new KeyPair().getPublicKey().toBase64();
    static final String VPN = "{\"endpoint\": \"127.0.0.1:51820\", \"server_public_key\": \"" + SERVER_KEY
            + "\", \"allowed_ips\": [\"10.0.0.0/8\", \"8.8.8.8/32\"], \"dns\": [\"1.1.1.1\"], \"address\": \"10.0.0.2/32\"}";

    @Before
    public void noTunnel() {
        TunnelManager.INSTANCE.reset();
        ShadowVpnService.setPrepareResult(null);
    }

    private void configure() {
        ok("generateKeyPair");
        // saveVpnConfig needs a private key, so generateKeyPair runs first.
        assertEquals(true, ok("saveVpnConfig", "vpn", VPN));
    }

    private static void awaitState(Tunnel.State state) {
        if (!DartSide.await(() -> TunnelManager.INSTANCE.getState() == state)) fail("tunnel never " + state);
    }

    @Test
    public void keyPairIsKeptAndItsPublicKeyGiven() {
        assertNull(ok("publicKey"));
        String first = (String) ok("generateKeyPair");
        // The public key is base64 of 32 bytes.
        assertEquals(32, Base64.decode(first, 0).length);
        assertEquals(first, ok("publicKey"));
        // A second generate returns a different key.
        assertNotEquals(first, ok("generateKeyPair"));
    }

    @Test
    public void connectDisconnectStatusAndReset() {
        configure();
        // connect replies with the name of the resulting state.
        assertEquals("UP", ok("connect"));
        Map<?, ?> status = (Map<?, ?>) ok("vpnStatus");
        assertEquals("UP", status.get("state"));
        assertEquals(true, status.get("hasConfig"));
        assertEquals(true, status.get("permission"));
        assertEquals(false, status.get("alwaysOn"));
        assertEquals("DOWN", ok("disconnect"));
        // alwaysOn is false while the tunnel is up and absent from the status once it is down.
        assertNull(((Map<?, ?>) ok("vpnStatus")).get("alwaysOn"));
        // reset removes the key and the config, so connect then fails with no vpn config.
        assertEquals(true, ok("reset"));
        assertNull(ok("publicKey"));
        assertEquals(false, ((Map<?, ?>) ok("vpnStatus")).get("hasConfig"));
        assertTrue(error("connect").endsWith("no vpn config"));
    }

    @Test
    public void connectWithoutVpnConsentFailsAndShowsTheError() {
        configure();
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        // Without consent connect fails. The message is also kept as the status error, and
        // permission reads false, until a later connect succeeds and clears it.
        assertTrue(error("connect").endsWith("no VPN consent"));
        Map<?, ?> status = (Map<?, ?>) ok("vpnStatus");
        assertEquals("no VPN consent", status.get("error"));
        assertEquals(false, status.get("permission"));
        ShadowVpnService.setPrepareResult(null);
        assertEquals("UP", ok("connect"));
        assertNull(((Map<?, ?>) ok("vpnStatus")).get("error"));
    }

    @Test
    public void saveVpnConfigRejectsMissingFieldsAndBadKeys() {
        ok("generateKeyPair");
        // A missing field fails JSON reading, while a short key, an endpoint without a port and a
        // /40 prefix on an IPv4 address fail config checks.
        assertTrue(error("saveVpnConfig", "vpn", VPN.replace("\"dns\"", "\"nodns\"")).startsWith("JSONException"));
        assertTrue(error("saveVpnConfig", "vpn", VPN.replace(SERVER_KEY, "short")).startsWith("BadConfigException"));
        assertTrue(error("saveVpnConfig", "vpn", VPN.replace("127.0.0.1:51820", "nohost")).startsWith("BadConfigException"));
        assertTrue(error("saveVpnConfig", "vpn", VPN.replace("10.0.0.2/32", "10.0.0.2/40")).startsWith("BadConfigException"));
        // None of the failed saves leaves a config behind.
        assertEquals(false, ((Map<?, ?>) ok("vpnStatus")).get("hasConfig"));
    }

    @Test
    public void configTakesDefaultsAndOptionsAndReadsBack() throws Exception {
        String key = new KeyPair().getPrivateKey().toBase64();
        String text = VpnConfigFactory.INSTANCE.build(new JSONObject(VPN), key).toWgQuickString();
        // Without options the built config gets MTU 1280, keepalive 25 and no preshared key.
        assertTrue(text, text.contains("MTU = 1280\n") && text.contains("PersistentKeepalive = 25\n"));
        assertTrue(text, text.contains("AllowedIPs = 10.0.0.0/8, 8.8.8.8/32\n"));
        assertFalse(text.contains("PreSharedKey"));
        // SERVER_KEY is reused as a valid base64 key for the preshared option, and keepalive 0
        // removes the PersistentKeepalive line entirely.
        JSONObject options = new JSONObject(VPN).put("mtu", 1420).put("persistent_keepalive", 0).put("preshared_key", SERVER_KEY);
        String optioned = VpnConfigFactory.INSTANCE.build(options, key).toWgQuickString();
        assertTrue(optioned, optioned.contains("MTU = 1420\n") && optioned.contains("PreSharedKey = " + SERVER_KEY));
        assertFalse(optioned.contains("PersistentKeepalive"));
        // Parsing the text and printing it again yields the same text.
        assertEquals(optioned, Config.parse(new BufferedReader(new StringReader(optioned))).toWgQuickString());
        try {
            // An invalid private key is rejected by the parser, so reaching fail() means the check
            // broke.
            Config.parse(new BufferedReader(new StringReader("[Interface]\nPrivateKey = x\n")));
            fail();
        } catch (BadConfigException expected) {
        }
    }

    @Test
    public void stateStreamGivesTheCurrentStateThenChangesUntilCancel() {
        configure();
        List<Object> events = new CopyOnWriteArrayList<>();
        // Registers a fake Dart receiver on the events channel, so the handler's events collect in
        // the list.
        messenger.dart.put(DartSide.EVENTS, events::add);
        DartSide.send(messenger, DartSide.EVENTS, new MethodCall("listen", null));
        // Listening sends the current state at once.
        assertEquals(List.of("DOWN"), events);
        ok("connect");
        assertEquals(List.of("DOWN", "UP"), events);
        DartSide.send(messenger, DartSide.EVENTS, new MethodCall("cancel", null));
        ok("disconnect");
        // After cancel, disconnect sends no further event.
        assertEquals(List.of("DOWN", "UP"), events);
    }

    @Test
    public void bootReconnectsOnlyWhenWantedConfiguredAndPermitted() {
        // The context TunnelManager holds, so the test writes the same preferences it reads.
        Context context = ReflectionHelpers.getStaticField(TunnelManager.class, "appContext");
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            TunnelManager.INSTANCE.reset();
            // Marks a connection as wanted, but with no config yet the boot must leave the tunnel
            // down.
            context.getSharedPreferences("fp", 0).edit().putBoolean("vpn_wanted", true).commit();
            boot(action);
            assertEquals(Tunnel.State.DOWN, TunnelManager.INSTANCE.getState());
            configure();
            ShadowVpnService.setPrepareResult(new Intent("consent"));
            // With a config but no consent the tunnel still stays down.
            boot(action);
            assertEquals(Tunnel.State.DOWN, TunnelManager.INSTANCE.getState());
            ShadowVpnService.setPrepareResult(null);
            boot(action);
            // Only when wanted, configured and permitted does the tunnel come up.
            awaitState(Tunnel.State.UP);
        }
        // disconnect clears the wanted flag, so a later boot leaves the tunnel down.
        ok("disconnect");
        boot(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(Tunnel.State.DOWN, TunnelManager.INSTANCE.getState());
    }

    /** Delivers the broadcast and gives a reconnect that should not happen time to show. */
    private void boot(String action) {
        // The broadcast is limited to this package, so it reaches the app's own receiver.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // Waits up to 50 steps of 10 ms, about half a second, and stops early if the tunnel comes
        // up.
        for (int i = 0; i < 50 && TunnelManager.INSTANCE.getState() != Tunnel.State.UP; i++) {
            LockSupport.parkNanos(10_000_000);
        }
    }

    @Test
    public void alwaysOnCallbackConnectsTheSavedConfig() {
        configure();
        // Triggers whatever callback the app set on the backend, as an always-on start would.
        GoBackend.AlwaysOnCallback callback = ReflectionHelpers.getStaticField(GoBackend.class, "alwaysOnCallback");
        callback.alwaysOnTriggered();
        awaitState(Tunnel.State.UP);
    }

    @Test
    public void secureStoreKeepsValuesEncrypted() {
        SecureStore store = new SecureStore(app);
        // A name that was never stored reads as null.
        assertNull(store.get("name"));
        store.put("name", "abc");
        assertEquals("abc", store.get("name"));
        String raw = app.getSharedPreferences("fp_secure", 0).getString("name", null);
        // The raw preference is base64, and it decodes to 12 + 3 + 16 = 31 bytes for the
        // three-character value.
        assertEquals(12 + 3 + 16, Base64.decode(raw, 2).length);
        byte[] tampered = Base64.decode(raw, 2);
        // Flipping one bit of byte 14 makes the read return null instead of altered text.
        tampered[14] ^= 1;
        app.getSharedPreferences("fp_secure", 0).edit().putString("name", Base64.encodeToString(tampered, 2)).commit();
        assertNull(store.get("name"));
        store.put("name", "abc");
        // Putting null removes the entry.
        store.put("name", null);
        assertNull(store.get("name"));
        store.put("other", "x");
        // clear removes every entry, including ones stored under other names.
        store.clear();
        assertNull(store.get("other"));
    }
}
