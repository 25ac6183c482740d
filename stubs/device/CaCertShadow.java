/*
 * Plain stand-in for the phone's silent CA install: DevicePolicyManager.installCaCert, which
 * Robolectric leaves to a system service it lacks, puts the certificate into the "AndroidCAStore"
 * stand-in when the admin is the device owner, as the phone does.
 */
package device;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

@Implements(DevicePolicyManager.class)
public class CaCertShadow extends ShadowDevicePolicyManager {
    @Implementation
    protected boolean installCaCert(ComponentName admin, byte[] certificate) {
        if (!isDeviceOwnerApp(admin.getPackageName())) throw new SecurityException("not the device owner");
        try {
            Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certificate));
            AndroidKeyStoreProvider.CA_CERTS.put("user:" + Integer.toHexString(cert.hashCode()), new KeyStore.TrustedCertificateEntry(cert));
            return true;
        } catch (CertificateException e) {
            return false;
        }
    }
}
