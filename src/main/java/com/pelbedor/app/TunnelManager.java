/*
 * Keeps the single WireGuard tunnel for the process. init must run first, because appContext backs
 * the lazy backend and store, the preferences and the permission check. connect and disconnect
 * queue a TunnelCallable on one worker thread, which runs connectNow or disconnectNow. Those write
 * the wanted flag and call GoBackend.setState. The backend reports transitions through the
 * anonymous Tunnel's onStateChange, which updates the volatile state and notifies every listener.
 * status() combines that state with statistics and stored flags.
 */
package com.pelbedor.app;

import android.content.Context;
import android.util.Log;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.BadConfigException;
import com.wireguard.crypto.Key;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

/** Process-wide owner of the WireGuard tunnel, its saved config and its
 *  private key. */
public final class TunnelManager {
    private static final String TAG = "FilterPhone";
    private static final String TUNNEL_NAME = "filterphone";
    /**
     * The key and config entries live in SecureStore, but K_WANTED is written to the "fp" shared
     * preferences instead.
     */
    private static final String K_PRIVATE_KEY = "wg_private_key";
    private static final String K_CONFIG = "wg_config";
    private static final String K_WANTED = "vpn_wanted";

    public static final TunnelManager INSTANCE = new TunnelManager();

    /**
     * Built on the first getBackend() call through ValueSupplier index 6, which calls
     * createBackend. appContext must therefore be set by then.
     */
    private static final Lazy backendDelegate = LazyKt.lazy(new ValueSupplier(6));
    private GoBackend getBackend() {
        return (GoBackend) backendDelegate.getValue();
    }

    /**
     * Built on first use through ValueSupplier index 7, which calls getSecureStore.
     */
    private static final Lazy storeDelegate = LazyKt.lazy(new ValueSupplier(7));
    private SecureStore getStore() {
        return (SecureStore) storeDelegate.getValue();
    }

    /**
     * Having one thread makes connect and disconnect run in submission order without overlapping.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Copy-on-write lets onStateChange iterate while listeners are added or removed on other
     * threads, without a lock.
     */
    private static final CopyOnWriteArrayList<Function1> listeners =
            new CopyOnWriteArrayList<>();

    /**
     * Declared volatile because the backend's callback writes it while callers and the worker read
     * it.
     */
    private static volatile Tunnel.State state = Tunnel.State.DOWN;
    private static volatile String lastError;
    private static Context appContext;

    private static final Tunnel tunnel = new Tunnel() {
        @Override public String getName() { return TUNNEL_NAME; }
        @Override public void onStateChange(Tunnel.State nextState) {
            // The state is assigned before listeners run, so a listener that calls getState sees
            // the new value.
            state = nextState;
            for (Function1 listener : listeners) listener.invoke(nextState);
        }
    };

    private TunnelManager() {
    }

    /** Creates the backend behind the lazy backend delegate. */
    public static GoBackend createBackend() {
        return new GoBackend(appContext);
    }

    /** Creates the store behind the lazy store delegate. */
    public static SecureStore getSecureStore() {
        return new SecureStore(appContext);
    }

    /** Initialises with the application context and registers the always-on
     *  callback. Idempotent. */
    public void init(Context context) {
        // Later calls return early, so the first context wins and the callback is registered only
        // once.
        if (appContext != null) return;
        appContext = context.getApplicationContext();
        com.wireguard.android.backend.GoBackend.setAlwaysOnCallback(new AutoConnectCallback(4));
    }

    /** Connects with the saved config; body of the callback registered in init. */
    public static void autoConnect() {
        INSTANCE.connectSaved();
    }

    public boolean addListener(Function1 listener) {
        return listeners.add(listener);
    }

    public boolean removeListener(Function1 listener) {
        return listeners.remove(listener);
    }

    public Tunnel.State getState() { return state; }
    public String getLastError() { return lastError; }

    /** Whether the tunnel was last asked to be up. */
    public boolean wantsConnection() {
        // Returns false when neither connectNow nor disconnectNow has written the flag yet.
        return appContext
                .getSharedPreferences("fp", Context.MODE_PRIVATE)
                .getBoolean(K_WANTED, false);
    }

    public boolean hasConfig() {
        // Only checks that config text exists, not that it still parses.
        return getStore().get(K_CONFIG) != null;
    }

    public boolean isPermissionGranted() {
        // VpnService.prepare returns null once the app holds VPN consent, and otherwise returns an
        // intent to request it.
        return android.net.VpnService.prepare(appContext) == null;
    }

    /** Generates and persists a fresh private key, returning its public key. */
    public String newKeyPair() {
        com.wireguard.crypto.KeyPair pair = new com.wireguard.crypto.KeyPair();
        // This overwrites any earlier private key. A config already saved keeps the old key until
        // saveConfig runs again.
        getStore().put(K_PRIVATE_KEY, pair.getPrivateKey().toBase64());
        return pair.getPublicKey().toBase64();
    }

    /** @return the base64 public key, or {@code null} if no key exists. */
    public String publicKey() {
        // The public key is derived from the stored private key on each call rather than being
        // stored itself.
        String b64 = getStore().get(K_PRIVATE_KEY);
        if (b64 == null) return null;
        com.wireguard.crypto.KeyPair pair = new com.wireguard.crypto.KeyPair(
                com.wireguard.crypto.Key.fromBase64(b64));
        return pair.getPublicKey().toBase64();
    }

    /** Builds a WireGuard config from JSON with the stored private key and
     *  persists it. */
    public void saveConfig(String json) {
        try {
            String privateKey = getStore().get(K_PRIVATE_KEY);
            if (privateKey == null) {
                throw new IllegalStateException("no private key");
            }
            JSONObject o = new JSONObject(json);
            com.wireguard.config.Config cfg =
                    VpnConfigFactory.INSTANCE.build(o, privateKey);
            getStore().put(K_CONFIG, cfg.toWgQuickString());
        } catch (Throwable t) {
            // Rethrows checked JSONException or BadConfigException unchanged without a throws
            // clause, so callers see the original type.
            throw sneakyThrow(t);
        }
    }

    private com.wireguard.config.Config loadConfig() throws IOException, BadConfigException {
        String wgQuick = getStore().get(K_CONFIG);
        // Returns null when nothing is saved. Parse errors propagate to connectNow and end up in
        // the Future.
        return wgQuick == null ? null
                : com.wireguard.config.Config.parse(
                        new java.io.BufferedReader(
                                new java.io.StringReader(wgQuick)));
    }

    /** Brings the tunnel up on the worker thread. */
    public Future<Tunnel.State> connect() {
        // Failures surface as an ExecutionException from the Future's get().
        return worker.submit(new TunnelCallable(0));
    }

    /** Brings the tunnel down on the worker thread. */
    public Future<Tunnel.State> disconnect() {
        return worker.submit(new TunnelCallable(1));
    }

    /** Connects if a config is saved and the VPN permission is granted. */
    public void connectSaved() {
        if (hasConfig() && isPermissionGranted()) {
            // The Future is discarded, so a failure shows only in lastError and the log.
            connect();
        } else {
            Log.w(TAG, "cannot auto-connect: config="
                    + hasConfig() + " permission=" + isPermissionGranted());
        }
    }

    public static com.wireguard.android.backend.Tunnel.State connectNow() throws Exception {
        // The wanted flag is set before the config loads, so it stays true even when no config
        // exists or the backend fails.
        appContext.getSharedPreferences("fp", Context.MODE_PRIVATE)
                .edit().putBoolean(K_WANTED, true).apply();
        com.wireguard.config.Config cfg = INSTANCE.loadConfig();
        if (cfg == null) throw new IllegalStateException("no vpn config");
        try {
            com.wireguard.android.backend.Tunnel.State s =
                    INSTANCE.getBackend().setState(tunnel, Tunnel.State.UP, cfg);
            // lastError is cleared only on a successful bring-up; the missing-config exception
            // above leaves it unchanged.
            lastError = null;
            return s;
        } catch (Exception t) {
            String msg = t.getMessage();
            // For example, an exception with a null message is recorded by its simple class name,
            // such as "NullPointerException".
            lastError = msg != null ? msg : t.getClass().getSimpleName();
            Log.e(TAG, "tunnel up failed", t);
            // Rethrowing makes the worker's Future complete exceptionally.
            throw t;
        }
    }

    public static com.wireguard.android.backend.Tunnel.State disconnectNow() throws Exception {
        appContext.getSharedPreferences("fp", Context.MODE_PRIVATE)
                .edit().putBoolean(K_WANTED, false).apply();
        // Going DOWN needs no config, so null is passed.
        return INSTANCE.getBackend().setState(tunnel, Tunnel.State.DOWN, null);
    }

    /** Disconnects the tunnel AND clears the saved config/key/wants-flag. */
    public void reset() {
        // Any failure or interruption while waiting is swallowed, so the store is cleared
        // regardless.
        try { disconnect().get(); } catch (Exception ignored) {}
        getStore().clear();
    }

    /** @return whether the backend reports always-on VPN. */
    public static boolean isAlwaysOn() {
        return INSTANCE.getBackend().isAlwaysOn();
    }

    /** @return whether the backend reports lockdown as enabled. */
    public static boolean isLockdownEnabled() {
        return INSTANCE.getBackend().isLockdownEnabled();
    }

    // Runs the query only while the tunnel is up; null otherwise or on failure.
    private Boolean safely(Function0 query) {
        try {
            // Runs the query only while the state is UP. A non-Boolean result throws
            // ClassCastException, which is caught here and turned into null.
            if (state == Tunnel.State.UP) return (Boolean) query.invoke();
        } catch (Exception ignored) {}
        return null;
    }

    /** Builds a point-in-time status snapshot. */
    public Map<String, Object> status() {
        // These values stay 0 when the tunnel is not UP or when reading statistics fails.
        long rx = 0L, tx = 0L, lastHandshake = 0L;
        if (state == Tunnel.State.UP) {
            try {
                com.wireguard.android.backend.Statistics s = getBackend().getStatistics(tunnel);
                rx = s.totalRx();
                tx = s.totalTx();
                Long latest = null;
                for (Key key : s.peers()) {
                    com.wireguard.android.backend.Statistics.PeerStats p = s.peer(key);
                    // A peer without stats counts as handshake time 0.
                    Long hs = p == null ? 0L : p.latestHandshakeEpochMillis();
                    // Keeps the maximum: handshakes at 1000 and 5000 give 5000. With no peers,
                    // latest stays null and the result stays 0.
                    if (latest == null || latest.compareTo(hs) < 0) latest = hs;
                }
                if (latest != null) lastHandshake = latest;
            } catch (Exception e) {
                Log.w(TAG, "statistics failed", e);
            }
        }
        // LinkedHashMap keeps the keys in the order they are inserted below.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("state", state.name());
        m.put("rx", rx);
        m.put("tx", tx);
        m.put("lastHandshakeMs", lastHandshake);
        m.put("hasConfig", hasConfig());
        m.put("permission", isPermissionGranted());
        // Index 8 calls isAlwaysOn and index 9 calls isLockdownEnabled. Both values are null
        // unless the tunnel is UP.
        m.put("alwaysOn", safely(new ValueSupplier(8)));
        m.put("lockdown", safely(new ValueSupplier(9)));
        m.put("error", lastError);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
