package com.pelbedor.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import channel.BinaryMessenger;
import channel.MethodCall;
import channel.MethodChannel;
import channel.Result;

import kotlin.collections.MapsKt;

import engine.FlutterEngine;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import io.flutter.embedding.android.FlutterActivity;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lang.Failure;
import kotlin.Pair;
import kotlin.Unit;

import plugin.ChannelResult;
import plugin.StreamRegistration;

/**
 * Flutter host activity that answers calls on the "filterphone/native" channel and feeds tunnel
 * state to a stream handler. Replies must be given on the main thread, so outcomes from
 * worker-thread tasks are posted back through main.
 */
public final class MainActivity extends FlutterActivity {
    @Deprecated
    public static final int REQ_CERT = 4102;
    @Deprecated
    public static final int REQ_VPN = 4101;
    private static final Companion Companion = new Companion(null);
    /**
     * Result of an installCa call that is waiting for the certificate dialog. It is answered and
     * cleared in onActivityResult under REQ_CERT. Only one call is held at a time, so a later
     * dialog call replaces it.
     */
    private Result pendingCert;
    /**
     * Result of a prepareVpn call that is waiting for the VPN consent screen. It is answered and
     * cleared in onActivityResult under REQ_VPN. Only one call is held at a time.
     */
    private Result pendingVpn;
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single worker runs background tasks one at a time in submission order, so tunnel, key and
     * config calls never overlap.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    public static void reportError(Result result, Exception exc) {
        notifyError(result, exc);
    }

    // Runs the task on the worker thread and posts its outcome back to the main thread.
    private final void background(final Result result, final Function0 task) {
        this.io.execute(new Runnable() {
            @Override
            public final void run() {
                runInBackground(task, MainActivity.this, result);
            }
        });
    }

    /**
     * Only Exception is caught, so a task that throws an Error has no reply posted.
     */
    private static final void runInBackground(Function0 task, MainActivity mainActivity, final Result result) {
        try {
            final Object value = task.invoke();
            mainActivity.main.post(new Runnable() {
                @Override
                public final void run() {
                    notifySuccess(result, value);
                }
            });
        } catch (Exception e) {
            mainActivity.main.post(new Runnable() {
                @Override
                public final void run() {
                    notifyError(result, e);
                }
            });
        }
    }

    private static final void notifySuccess(Result result, Object obj) {
        result.success(obj);
    }

    /**
     * The error code is the exception's simple class name. When the exception has no message of
     * its own, the cause's message is used, and the message may still be null.
     */
    private static final void notifyError(Result result, Exception exc) {
        String simpleName = exc.getClass().getSimpleName();
        String message = exc.getMessage();
        if (message == null) {
            Throwable cause = exc.getCause();
            message = cause != null ? cause.getMessage() : null;
        }
        result.error(simpleName, message, null);
    }

    public static Object getInstalledApps(MainActivity mainActivity) {
        return installedAppsValue(mainActivity);
    }

    public static Object resetTunnel() {
        return resetValue();
    }

    public static Object connectTunnel() {
        return connectValue();
    }

    public static Object isCertInstalled(MethodCall call) {
        return isCertInstalledValue(call);
    }

    public static Object getTunnelStatus() {
        return statusValue();
    }

    public static void replySuccess(Result result, Object obj) {
        notifySuccess(result, obj);
    }

    public static Object disconnectTunnel() {
        return disconnectValue();
    }

    public static Object saveTunnelConfig(MethodCall call) {
        return saveConfigValue(call);
    }

    public static Object getPublicKey() {
        return publicKeyValue();
    }

    public static void dispatchCall(MainActivity mainActivity, MethodCall methodCall, ChannelResult channelResult) throws PackageManager.NameNotFoundException, IOException {
        mainActivity.onCall(methodCall, channelResult);
    }

    public static Object generateKeyPair() {
        return newKeyPairValue();
    }

    /**
     * Routes each channel method. Quick lookups answer right here, and blocking work goes through
     * background. If a synchronous case throws, the exception leaves this method and never reaches
     * result.error.
     */
    private final void onCall(MethodCall methodCall, Result result) throws PackageManager.NameNotFoundException, IOException {
        // "reset" passes this initial 5 to ValueSupplier. Every other ValueSupplier case
        // overwrites c first, so moving this assignment changes what reset does.
        char c = 5;
        switch (methodCall.method) {
            case "connect":
                c = 2;
                background(result, new ValueSupplier(c));
                return;
            case "deviceInfo":
                Pair[] deviceInfo = new Pair[4];
                deviceInfo[0] = new Pair("model", Build.MODEL);
                deviceInfo[1] = new Pair("manufacturer", Build.MANUFACTURER);
                deviceInfo[2] = new Pair("sdk", Integer.valueOf(Build.VERSION.SDK_INT));
                // If the lookup of the app's own package fails, NameNotFoundException is thrown
                // out of this method.
                String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                deviceInfo[3] = new Pair("appVersion", versionName);
                result.success(MapsKt.mapOf(deviceInfo));
                return;
            case "disconnect":
                c = 3;
                background(result, new ValueSupplier(c));
                return;
            case "generateKeyPair":
                c = 0;
                background(result, new ValueSupplier(c));
                return;
            case "installedApps":
                final MainActivity mainActivity = this;
                background(result, new Function0() {
                    @Override
                    public final Object invoke() {
                        return installedAppsValue(mainActivity);
                    }
                });
                return;
            case "vpnStatus":
                c = 4;
                background(result, new ValueSupplier(c));
                return;
            case "installCa":
                // A null pem throws here, synchronously, before CertHelper runs.
                String pem = (String) methodCall.argument("pem");
                Objects.requireNonNull(pem);
                String strInstall = CertHelper.INSTANCE.install(this, pem, REQ_CERT);
                // "dialog" means the outcome arrives later through onActivityResult. Any other
                // value is the final answer.
                if (Intrinsics.areEqual(strInstall, "dialog")) {
                    this.pendingCert = result;
                    return;
                } else {
                    result.success(strInstall);
                    return;
                }
            case "isCaInstalled":
                final MethodCall certCall = methodCall;
                background(result, new Function0() {
                    @Override
                    public final Object invoke() {
                        return isCertInstalledValue(certCall);
                    }
                });
                return;
            case "isDeviceOwner":
                result.success(Boolean.valueOf(DeviceAdmin.Companion.isDeviceOwner(this)));
                return;
            case "isGuardEnabled":
                result.success(Boolean.valueOf(GuardPolicy.INSTANCE.isServiceEnabled(this)));
                return;
            case "openGuardSettings":
                // Falls back to the general settings screen when no accessibility settings screen
                // exists.
                try {
                    startActivity(new Intent("android.settings.ACCESSIBILITY_SETTINGS"));
                } catch (ActivityNotFoundException unused) {
                    startActivity(new Intent("android.settings.SETTINGS"));
                }
                result.success(Boolean.TRUE);
                return;
            case "openVpnSettings":
                // There is no fallback here, so a missing settings screen throws
                // ActivityNotFoundException out of onCall.
                startActivity(new Intent("android.settings.VPN_SETTINGS"));
                result.success(Boolean.TRUE);
                return;
            case "prepareVpn":
                // A null intent means VPN consent was already given, so no screen is shown.
                Intent intentPrepare = VpnService.prepare(this);
                if (intentPrepare == null) {
                    result.success(Boolean.TRUE);
                    return;
                } else {
                    this.pendingVpn = result;
                    startActivityForResult(intentPrepare, REQ_VPN);
                    return;
                }
            case "privateDnsMode":
                String string = Settings.Global.getString(getContentResolver(), "private_dns_mode");
                // A device without this setting reports "off".
                if (string == null) {
                    string = "off";
                }
                result.success(string);
                return;
            case "publicKey":
                c = 1;
                background(result, new ValueSupplier(c));
                return;
            case "reset":
                background(result, new ValueSupplier(c));
                return;
            case "saveVpnConfig":
                final MethodCall configCall = methodCall;
                background(result, new Function0() {
                    @Override
                    public final Object invoke() {
                        return saveConfigValue(configCall);
                    }
                });
                return;
            case "setGuardPolicy":
                final MainActivity activity = this;
                background(result, new Function0() {
                    @Override
                    public final Object invoke() {
                        return setGuardPolicyValue(activity, methodCall);
                    }
                });
                return;
            default:
                result.notImplemented();
                return;
        }
    }

    private static final Object newKeyPairValue() {
        return TunnelManager.INSTANCE.newKeyPair();
    }

    private static final Object publicKeyValue() {
        return TunnelManager.INSTANCE.publicKey();
    }

    private static final Object saveConfigValue(MethodCall methodCall) {
        TunnelManager tunnelManager = TunnelManager.INSTANCE;
        String str = (String) methodCall.argument("vpn");
        Objects.requireNonNull(str);
        tunnelManager.saveConfig(str);
        return Boolean.TRUE;
    }

    private static final Object connectValue() {
        try {
            // Blocks the worker thread until the tunnel change completes, then replies with the
            // state name. Checked exceptions from get are rethrown unchanged, so runInBackground
            // reports them as errors.
            return TunnelManager.INSTANCE.connect().get().name();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static final Object disconnectValue() {
        try {
            // Same blocking behaviour and error path as connectValue.
            return TunnelManager.INSTANCE.disconnect().get().name();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static final Object statusValue() {
        return TunnelManager.INSTANCE.status();
    }

    private static final Object isCertInstalledValue(MethodCall methodCall) {
        CertHelper certHelper = CertHelper.INSTANCE;
        String str = (String) methodCall.argument("pem");
        Objects.requireNonNull(str);
        return Boolean.valueOf(certHelper.isInstalled(str));
    }

    private static final Object resetValue() {
        TunnelManager.INSTANCE.reset();
        return Boolean.TRUE;
    }

    private static final Object installedAppsValue(MainActivity mainActivity) {
        return GuardPolicy.INSTANCE.installedApps(mainActivity);
    }

    private static final Object setGuardPolicyValue(MainActivity mainActivity, MethodCall methodCall) {
        Object outcome;
        GuardPolicy guardPolicy = GuardPolicy.INSTANCE;
        String str = (String) methodCall.argument("policy");
        // A missing policy is saved as an empty JSON object. A null api or token is passed on as
        // is.
        if (str == null) {
            str = "{}";
        }
        guardPolicy.save(mainActivity, str);
        // A failure to store the credentials is only logged; the policy itself is already saved.
        try {
            guardPolicy.setCredentials(mainActivity, (String) methodCall.argument("api"), (String) methodCall.argument("token"));
            outcome = Unit.INSTANCE;
        } catch (Throwable th) {
            outcome = new Failure(th);
        }
        Throwable failure = lang.Result.exceptionOrNull(outcome);
        if (failure != null) {
            Log.w("FilterPhone", "guard credentials not saved", failure);
        }
        return Boolean.TRUE;
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // The tunnel manager is initialized before either handler is registered, so no channel
        // call or stream listener reaches it first.
        TunnelManager.INSTANCE.init(this);
        BinaryMessenger binaryMessenger = flutterEngine.dartExecutor.binaryMessenger;
        new MethodChannel(binaryMessenger, "filterphone/native").setMethodCallHandler(new KeyEventHandler(this));
        // Registers the tunnel state stream handler on the second channel.
        MethodChannel eventChannel = new MethodChannel(binaryMessenger, "filterphone/tunnel");
        TunnelStreamHandler streamHandler = new TunnelStreamHandler(this);
        StreamRegistration registration = new StreamRegistration(eventChannel, streamHandler);
        eventChannel.messenger.setMessageHandler(eventChannel.name, registration);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with no pending call is ignored, and the pending field is cleared either way.
        if (requestCode == REQ_CERT) {
            Result result = this.pendingCert;
            if (result != null) {
                // A cancelled or failed install reports "dialog" again.
                result.success(resultCode == RESULT_OK ? "installed" : "dialog");
            }
            this.pendingCert = null;
            return;
        }
        if (requestCode == REQ_VPN) {
            Result result2 = this.pendingVpn;
            if (result2 != null) {
                // The reply is true only when the user accepted the VPN consent screen.
                result2.success(Boolean.valueOf(resultCode == RESULT_OK));
            }
            this.pendingVpn = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Queued calls still finish; then the worker thread ends, so a recreated activity leaves
        // no thread behind.
        this.io.shutdown();
        super.onDestroy();
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
