package com.pelbedor.app;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import channel.BinaryMessenger;
import channel.MethodCall;

import dart.DartSide;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import device.AndroidKeyStoreProvider;
import device.CaCertShadow;
import device.MediaDownloads;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/** Starts MainActivity as the phone does and talks to it as the Dart UI does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CaCertShadow.class)
public abstract class AppTest {
    protected MainActivity activity;
    protected BinaryMessenger messenger;
    protected Application app;

    @Before
    public void startApp() {
        AndroidKeyStoreProvider.install();
        MediaDownloads.install();
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        messenger = activity.getFlutterEngine().dartExecutor.binaryMessenger;
    }

    /** The reply envelope of a call on "filterphone/native"; args are name, value pairs. */
    protected Object call(String method, Object... args) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < args.length; i += 2) map.put((String) args[i], args[i + 1]);
        return DartSide.send(messenger, DartSide.CHANNEL, new MethodCall(method, args.length == 0 ? null : map));
    }

    /** The value of a successful call. */
    protected Object ok(String method, Object... args) {
        Object envelope = call(method, args);
        assertEquals("reply to " + method + ": " + DartSide.show(envelope), 1, ((List<?>) envelope).size());
        return ((List<?>) envelope).get(0);
    }

    /** "CODE: MESSAGE" of a call that fails. */
    protected String error(String method, Object... args) {
        List<?> envelope = (List<?>) call(method, args);
        assertEquals(3, envelope.size());
        return envelope.get(0) + ": " + envelope.get(1);
    }
}
