/*
 * Plain stand-in for the Dart UI, which can't be had here; it is the start of the program. It runs
 * MainActivity under Robolectric and sends it one call per input line, "method {json args}", on
 * "filterphone/native", printing each reply. "listen" and "cancel" start and end the tunnel-state
 * stream on "filterphone/tunnel", whose events are printed as they come. A JSON object or array
 * inside the args is passed on as its text, as the Dart UI sends it. A call that opens a screen
 * (VPN consent, certificate dialog) is answered by the line "result ok" or "result cancel", as
 * the user would; "result ok" on the VPN consent screen gives the stand-in phone VPN consent. It
 * ends at the end of input.
 */
package dart;

import android.content.Intent;
import android.os.Looper;

import channel.BinaryMessenger;
import channel.MethodCall;

import com.pelbedor.app.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import device.AndroidKeyStoreProvider;
import device.CaCertShadow;
import device.MediaDownloads;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CaCertShadow.class)
public class DartSide {
    public static final String CHANNEL = "filterphone/native";
    public static final String EVENTS = "filterphone/tunnel";

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        org.junit.runner.Result run = JUnitCore.runClasses(DartSide.class);
        run.getFailures().forEach(failure -> failure.getException().printStackTrace());
        System.exit(run.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void console() throws Exception {
        AndroidKeyStoreProvider.install();
        MediaDownloads.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity screens = shadowOf(activity);
        BinaryMessenger messenger = activity.getFlutterEngine().dartExecutor.binaryMessenger;
        messenger.dart.put(EVENTS, event -> System.out.println("event " + event));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] parts = line.trim().split("\\s+", 2);
            if (parts[0].isEmpty()) continue;
            if (parts[0].equals("result")) {
                // The user's answer to the screen that a call opened: "result ok" or "result cancel".
                ShadowActivity.IntentForResult screen = screens.getNextStartedActivityForResult();
                boolean accepted = line.contains("ok");
                if (screen == null) {
                    System.out.println("no screen is open");
                    continue;
                }
                // Accepting the VPN consent screen gives the phone VPN consent, as it does on a phone.
                if (accepted && screen.requestCode == MainActivity.REQ_VPN) ShadowVpnService.setPrepareResult(null);
                activity.onActivityResult(screen.requestCode, accepted ? -1 : 0, null);
                continue;
            }
            try {
                Object args = parts.length > 1 ? arguments(new JSONObject(parts[1])) : null;
                boolean stream = parts[0].equals("listen") || parts[0].equals("cancel");
                AtomicBoolean answered = new AtomicBoolean();
                while (screens.getNextStartedActivityForResult() != null) {
                    // screens opened by earlier calls and not waited on
                }
                messenger.send(stream ? EVENTS : CHANNEL, new MethodCall(parts[0], args), envelope -> {
                    System.out.println(show(envelope));
                    answered.set(true);
                });
                if (!await(() -> answered.get() || waitsOn(screens) != null)) {
                    System.out.println("no reply");
                } else if (!answered.get()) {
                    System.out.println("screen " + waitsOn(screens) + " opened: answer \"result ok\" or \"result cancel\"");
                }
            } catch (JSONException e) {
                System.out.println("bad args: " + e.getMessage());
            }
        }
    }

    /** The screen opened for a result that a call waits on, or null. */
    private static Intent waitsOn(ShadowActivity screens) {
        ShadowActivity.IntentForResult screen = screens.peekNextStartedActivityForResult();
        return screen != null && screen.requestCode >= 0 ? screen.intent : null;
    }

    private static Map<String, Object> arguments(JSONObject json) throws JSONException {
        Map<String, Object> args = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            args.put(key, value == JSONObject.NULL ? null
                    : value instanceof JSONObject || value instanceof JSONArray ? value.toString() : value);
        }
        return args;
    }

    /** The reply envelope as a line: "ok VALUE", "error CODE: MESSAGE" or "not implemented". */
    public static String show(Object envelope) {
        if (envelope == null) return "not implemented";
        List<?> reply = (List<?>) envelope;
        return reply.size() == 1 ? "ok " + reply.get(0) : "error " + reply.get(0) + ": " + reply.get(1);
    }

    /** Sends a message and runs the main looper until its reply comes, at most 30 s. */
    public static Object send(BinaryMessenger messenger, String channel, Object message) {
        AtomicReference<Object[]> reply = new AtomicReference<>();
        messenger.send(channel, message, envelope -> reply.set(new Object[] {envelope}));
        if (!await(() -> reply.get() != null)) throw new IllegalStateException("no reply on " + channel);
        return reply.get()[0];
    }

    /** Runs the main looper until done, at most 30 s; false if it never was. */
    public static boolean await(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 30_000; !done.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(2_000_000);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }
}
