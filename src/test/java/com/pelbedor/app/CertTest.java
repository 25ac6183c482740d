/*
 * Tests the CA certificate helpers by sending calls through the method channel. The JDK keytool
 * generates one certificate on first use, and pem() caches it in a static field, so every test and
 * certificate() share the same bytes. The tests cover PEM-to-DER conversion and lookup in the
 * Android CA key store. They also check that an install saves the PEM to Downloads and opens the
 * credential settings, that a device-owner app installs directly, and that the SDK level set to 29
 * goes through a result dialog.
 */
package com.pelbedor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import channel.MethodCall;

import dart.DartSide;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

public class CertTest extends AppTest {
    private static String pem;

    /** A CA certificate made by the JDK's keytool, as PEM. */
    static synchronized String pem() throws Exception {
        // The field is null only before the first call, and synchronized keeps two concurrent
        // first calls from generating two stores.
        if (pem == null) {
            File dir = Files.createTempDirectory("ca").toFile();
            String keytool = System.getProperty("java.home") + "/bin/keytool";
            // The same store, password and alias arguments serve both keytool calls; run splices
            // this array into the command.
            String[] store = {"-keystore", new File(dir, "ca.p12").getPath(), "-storepass", "changeit", "-alias", "ca"};
            // The bc:c extension sets basic constraints with CA true, so the result is a CA
            // certificate.
            run(keytool, "-genkeypair", "-keyalg", "EC", "-dname", "CN=FilterPhone Test CA", "-ext", "bc:c", store);
            // With -rfc the certificate is printed as PEM, and the whole output of the tool
            // becomes the cached text.
            pem = run(keytool, "-exportcert", "-rfc", store);
        }
        return pem;
    }

    private static String run(String tool, String verb, Object... args) throws Exception {
        // Each argument may be a single String or a String array, and an array is added element by
        // element.
        List<String> command = new java.util.ArrayList<>(List.of(tool, verb));
        for (Object arg : args) {
            if (arg instanceof String[]) command.addAll(List.of((String[]) arg));
            else command.add((String) arg);
        }
        // Error output is merged into the one stream, so a single read collects everything and a
        // failure shows its message in the assertion.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A non-zero exit code fails the test, with the tool's output as the assertion message.
        assertEquals(out, 0, process.waitFor());
        return out;
    }

    private static Certificate certificate() throws Exception {
        // Parses the cached PEM with the platform X.509 factory, which gives the DER that pemToDer
        // must reproduce.
        return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pem().getBytes()));
    }

    @Test
    public void pemToDerDropsHeaderAndFooter() throws Exception {
        byte[] der = certificate().getEncoded();
        assertArrayEquals(der, CertHelper.INSTANCE.pemToDer(pem()));
        // CRLF line endings are expected to decode to exactly the same bytes as plain newlines.
        assertArrayEquals(der, CertHelper.INSTANCE.pemToDer(pem().replace("\n", "\r\n")));
        // A header with no body or footer yields an empty array, not an exception.
        assertEquals(0, CertHelper.INSTANCE.pemToDer("-----BEGIN CERTIFICATE-----").length);
    }

    @Test
    public void isCaInstalledLooksInTheCaStore() throws Exception {
        // The replies are Boolean values; before the entry is added the lookup answers false.
        assertEquals(false, ok("isCaInstalled", "pem", pem()));
        KeyStore store = KeyStore.getInstance("AndroidCAStore");
        store.load(null);
        // Writes the certificate straight into the emulated AndroidCAStore under a user alias, so
        // the next lookup can find it.
        store.setCertificateEntry("user:ca", certificate());
        assertEquals(true, ok("isCaInstalled", "pem", pem()));
        // A body that does not parse is reported as an error whose code is the exception's class
        // name.
        assertTrue(error("isCaInstalled", "pem", "-----BEGIN CERTIFICATE-----\nAAAA\n-----END CERTIFICATE-----")
                .startsWith("CertificateException"));
    }

    @Test
    public void installCaSavesTheFileAndOpensSettings() throws Exception {
        assertEquals("settings", ok("installCa", "pem", pem()));
        // Installing twice still leaves exactly one row in Downloads below, so a repeat does not
        // add a second file.
        assertEquals("settings", ok("installCa", "pem", pem()));
        assertEquals("android.settings.ENCRYPTION_AND_CREDENTIAL_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        Uri downloads = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        // Queries every Downloads row; the test reads column 0 as the row id and column 1 as the
        // file name.
        try (Cursor rows = app.getContentResolver().query(downloads, null, null, null, null)) {
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            assertEquals(CertHelper.FILE_NAME, rows.getString(1));
            Uri file = ContentUris.withAppendedId(downloads, rows.getLong(0));
            try (InputStream in = app.getContentResolver().openInputStream(file)) {
                // The saved bytes must equal the PEM text exactly.
                assertEquals(pem(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }

    @Test
    public void installCaOnADeviceOwnerPhoneInstallsIt() throws Exception {
        DevicePolicyManager dpm = activity.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setDeviceOwner(new ComponentName(app, DeviceAdmin.class));
        // Both device owner and active admin are set for the app's DeviceAdmin component; with
        // them the reply becomes installed instead of settings.
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, DeviceAdmin.class));
        assertEquals("installed", ok("installCa", "pem", pem()));
        assertEquals(true, ok("isCaInstalled", "pem", pem()));
    }

    @Test
    public void installCaBelowApi30AsksInTheDialog() throws Exception {
        // Rewrites the static SDK level to 29, and the finally block restores 35, the level the
        // other tests assert.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            // -1 and 0 are Activity.RESULT_OK and RESULT_CANCELED, so both outcomes of the dialog
            // are driven.
            for (int choice : new int[] {-1, 0}) {
                AtomicReference<Object> reply = new AtomicReference<>();
                // The call is sent directly rather than through ok() because its reply only
                // arrives after the activity result; reply::set captures it.
                messenger.send(DartSide.CHANNEL, new MethodCall("installCa", java.util.Map.of("pem", pem())), reply::set);
                ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
                assertEquals(MainActivity.REQ_CERT, dialog.requestCode);
                // The install intent carries the certificate as DER under the CERT extra.
                assertArrayEquals(certificate().getEncoded(), dialog.intent.getByteArrayExtra("CERT"));
                // The reply is still null here because the call stays pending until
                // onActivityResult.
                assertNull(reply.get());
                activity.onActivityResult(MainActivity.REQ_CERT, choice, null);
                // The reply is a one-item list: installed on OK, dialog on cancel.
                assertEquals(List.of(choice == -1 ? "installed" : "dialog"), reply.get());
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void installCaWithoutPemIsAnError() {
        // With no arguments the call map is null, and the three-element envelope is the error
        // form.
        assertEquals(3, ((List<?>) call("installCa")).size());
    }
}
