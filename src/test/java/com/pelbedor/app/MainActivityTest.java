/*
 * Tests MainActivity's method channel for device info, unknown methods, private DNS mode, device
 * owner status, settings intents, VPN consent, and how background failures come back. Each call
 * takes the same message path the Dart side uses.
 */
package com.pelbedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;

import channel.MethodCall;

import dart.DartSide;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

public class MainActivityTest extends AppTest {
    @Test
    public void startsWithTheChannelHandlerAndTheApplication() {
        // The test runner builds the application class that the manifest names.
        assertTrue(app instanceof FilterPhoneApp);
        Map<?, ?> info = (Map<?, ?>) ok("deviceInfo");
        // 35 is the SDK level the tests run at; CertTest changes it only inside one test.
        assertEquals(35, info.get("sdk"));
        assertEquals("1.0.0", info.get("appVersion"));
        // FilterPhoneApp gave TunnelManager its context: it reads its settings without failing.
        assertEquals(false, TunnelManager.INSTANCE.wantsConnection());
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        // An unknown method gets a null envelope, the not-implemented reply, not an error list.
        assertNull(call("nosuch"));
    }

    @Test
    public void privateDnsModeIsOffWithoutTheSetting() {
        // With no private_dns_mode setting the reply is off; a stored value is passed back as it
        // is.
        assertEquals("off", ok("privateDnsMode"));
        Settings.Global.putString(app.getContentResolver(), "private_dns_mode", "hostname");
        assertEquals("hostname", ok("privateDnsMode"));
    }

    @Test
    public void isDeviceOwnerFollowsThePhone() {
        assertEquals(false, ok("isDeviceOwner"));
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(new ComponentName(app, DeviceAdmin.class));
        assertEquals(true, ok("isDeviceOwner"));
    }

    @Test
    public void settingsScreensOpen() {
        assertEquals(true, ok("openGuardSettings"));
        assertEquals("android.settings.ACCESSIBILITY_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(true, ok("openVpnSettings"));
        assertEquals("android.settings.VPN_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void prepareVpnIsTrueWhenConsentWasGiven() {
        // A null prepare intent means consent already exists, so the reply is true at once.
        ShadowVpnService.setPrepareResult(null);
        assertEquals(true, ok("prepareVpn"));
    }

    @Test
    public void prepareVpnAsksAndAnswersWithTheUsersChoice() {
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        // A consent intent makes the activity open that screen and hold the reply until
        // onActivityResult. RESULT_OK (-1) answers true and RESULT_CANCELED (0) answers false.
        for (int choice : new int[] {-1, 0}) {
            AtomicReference<Object> reply = new AtomicReference<>();
            messenger.send(DartSide.CHANNEL, new MethodCall("prepareVpn", null), reply::set);
            ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(MainActivity.REQ_VPN, screen.requestCode);
            assertNull(reply.get());
            activity.onActivityResult(MainActivity.REQ_VPN, choice, null);
            assertEquals(List.of(choice == -1), reply.get());
        }
    }

    @Test
    public void backgroundFailureIsAnErrorNamedByItsClass() {
        // Reset clears the key pair, so the save fails in the background; the error code is the
        // exception's class name, followed by its message.
        TunnelManager.INSTANCE.reset();
        assertEquals("IllegalStateException: no private key", error("saveVpnConfig", "vpn", "{}"));
    }
}
