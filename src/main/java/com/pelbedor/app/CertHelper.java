/*
 * Puts a CA certificate, given as PEM text, onto the device and checks whether the system already
 * trusts it. install first tries a silent install when the app is device owner. Failing that, on
 * API 30 and later it saves a copy to Downloads and opens security settings; otherwise it launches
 * the system install dialog. pemToDer supplies the DER bytes for both install and isInstalled.
 */
package com.pelbedor.app;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.security.KeyChain;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;

import kotlin.ExceptionsKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class CertHelper {
    /**
     * Display name of the copy written to Downloads; saveToDownloads also deletes earlier entries
     * by this name before writing.
     */
    public static final String FILE_NAME = "FilterPhone-CA.crt";
    public static final CertHelper INSTANCE = new CertHelper();

    private CertHelper() {
    }

    /**
     * Returns true as soon as a store entry equals the parsed certificate, and false if none does.
     * Parse or store errors are rethrown unchanged through sneakyThrow, so checked exceptions
     * reach the caller undeclared.
     */
    public final boolean isInstalled(String pem) {
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            Certificate expected = certificateFactory.generateCertificate(new ByteArrayInputStream(pemToDer(pem)));
            KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
            keyStore.load(null);
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                Certificate certificate = keyStore.getCertificate(aliases.nextElement());
                if (Intrinsics.areEqual(certificate, expected)) {
                    return true;
                }
            }
            return false;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Tries three settings actions in turn and stops at the first that starts. If all three throw,
     * nothing is opened and no error reaches the caller.
     */
    public final void openSecuritySettings(Activity activity) {
        for (Intent intent : Arrays.asList(new Intent("android.settings.ENCRYPTION_AND_CREDENTIAL_SETTINGS"), new Intent("com.android.settings.SECURITY_ADVANCED_SETTINGS"), new Intent("android.settings.SECURITY_SETTINGS"))) {
            try {
                activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            } catch (Exception unused) {
                // fall through to the next settings screen
            }
        }
    }

    /**
     * Splits the PEM into lines, drops every line starting with five dashes, joins the rest with
     * no separator and Base64-decodes the result. For example, a header, two body lines and a
     * footer yield the two body lines run together.
     */
    public final byte[] pemToDer(String pem) {
        Iterator<String> lineIterator = StringsKt.lineSequence(pem).iterator();
        Iterable lines;
        if (!lineIterator.hasNext()) {
            lines = CollectionsKt.emptyList();
        } else {
            Object first = lineIterator.next();
            if (!lineIterator.hasNext()) {
                lines = CollectionsKt.listOf(first);
            } else {
                ArrayList list = new ArrayList();
                list.add(first);
                while (lineIterator.hasNext()) {
                    list.add(lineIterator.next());
                }
                lines = list;
            }
        }
        // Keep only the Base64 body, dropping the PEM header and footer lines
        ArrayList arrayList = new ArrayList();
        for (Object obj : lines) {
            String str2 = (String) obj;
            if (!str2.startsWith("-----")) {
                arrayList.add(obj);
            }
        }
        return Base64.decode(CollectionsKt.joinToString(arrayList, "", "", "", -1, "...", null), Base64.DEFAULT);
    }

    /**
     * Below API 29 the method returns without writing, since MediaStore.Downloads exists only from
     * API 29.
     */
    public final void saveToDownloads(Context context, String pem) throws IOException {
        if (Build.VERSION.SDK_INT < 29) {
            return;
        }
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        // Removing any earlier entry with this name first keeps the new insert from sitting beside
        // an older copy.
        contentResolver.delete(uri, "_display_name = ?", new String[]{FILE_NAME});
        ContentValues contentValues = new ContentValues();
        contentValues.put("_display_name", FILE_NAME);
        contentValues.put("mime_type", "application/x-x509-ca-cert");
        contentValues.put("relative_path", Environment.DIRECTORY_DOWNLOADS);
        Uri insert = contentResolver.insert(uri, contentValues);
        // If the insert or the stream open returns null, nothing is written and no error is
        // raised.
        if (insert != null) {
            OutputStream openOutputStream = contentResolver.openOutputStream(insert);
            if (openOutputStream != null) {
                try {
                    openOutputStream.write(pem.getBytes(Charsets.UTF_8));
                } catch (Throwable th) {
                    try {
                        openOutputStream.close();
                    } catch (Throwable th2) {
                        ExceptionsKt.addSuppressed(th, th2);
                    }
                    throw th;
                }
                openOutputStream.close();
            }
        }
    }

    /**
     * Returns "installed", "settings" or "dialog" to tell the caller which path ran. The
     * request code is used only on the dialog path.
     */
    public final String install(Activity activity, String pem, int requestCode) throws IOException {
        // Converting first means a malformed PEM fails before any install path is tried.
        byte[] pemToDer = pemToDer(pem);
        DeviceAdmin.Companion companion = DeviceAdmin.Companion;
        // A device owner installs without user interaction. If installCaCert returns false, the
        // code falls through to the user-facing paths.
        if (companion.isDeviceOwner(activity)) {
            DevicePolicyManager systemService = activity.getSystemService(DevicePolicyManager.class);
            if (systemService.installCaCert(companion.component(activity), pemToDer)) {
                return "installed";
            }
        }
        // From API 30 the dialog path is not used; the user installs the saved file from the
        // settings screen instead.
        if (Build.VERSION.SDK_INT >= 30) {
            saveToDownloads(activity, pem);
            openSecuritySettings(activity);
            return "settings";
        }
        Intent putExtra = KeyChain.createInstallIntent().putExtra("CERT", pemToDer).putExtra("name", "FilterPhone CA");
        activity.startActivityForResult(putExtra, requestCode);
        return "dialog";
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Never returns normally. The RuntimeException return type only lets callers write throw
        // sneakyThrow(th), so the compiler sees that branch end.
        throw (T) thrown;
    }
}
