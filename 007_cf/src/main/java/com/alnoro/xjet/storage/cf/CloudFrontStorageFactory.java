/*
 * Creates CloudFrontStorage instances that all share one distribution domain, key pair id and RSA
 * private key. The key is read once, when the class initializes, from a PKCS#8 DER classpath
 * resource. Any failure there throws, so the class cannot be used. The domain comes from a system
 * property, or otherwise from the beta-access setting.
 */
package com.alnoro.xjet.storage.cf;

import com.alnoro.xjet.storage.Storage;
import com.alnoro.xjet.storage.StorageFactory;
import com.alnoro.xjet.storage.StorageSettings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import org.apache.commons.compress.utils.IOUtils;

public class CloudFrontStorageFactory implements StorageFactory {

    /** xjet.storage.cdnDomain (host[:port]) replaces the distribution domain, e.g. for a CDN stand-in. */
    private static final String DISTRIBUTION_DOMAIN = System.getProperty("xjet.storage.cdnDomain",
            StorageSettings.isBetaAccess() ? "beta-cdn.example" : "cdn.example");

    private static final String KEYPAIR_ID = "YOUR_KEYPAIR_ID";
    static {
        // This runs before the privateKey declaration below. That field has no initializer, so the
        // value set here is kept; adding "= null" would reset it.
        readCertificate();
    }

    static PrivateKey privateKey;

    @Override
    public Storage getStorage(String name) {
        return new CloudFrontStorage(DISTRIBUTION_DOMAIN, name, KEYPAIR_ID, privateKey);
    }

    private static void readCertificate() {
        try {
            InputStream inputStream = CloudFrontStorageFactory.class.getResourceAsStream("/cloudfront-private-key.der");
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            IOUtils.copy(inputStream, os);

            byte[] derPrivateKey = os.toByteArray();
            PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(derPrivateKey);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            // The resource must hold an unencrypted RSA key in PKCS#8 DER form.
            privateKey = kf.generatePrivate(privateKeySpec);
        }
        catch (Exception e) {
            throw new RuntimeException("Could not read CloudFront certificate.");
        }
    }
}
