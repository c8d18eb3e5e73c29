/*
 * Tests that XJetDRM refuses activation files whose signature does not verify for this machine,
 * release and key. product() builds a DebugPlugin add-on folder, protected with releaseId rel-1
 * and the pair's Base64 public key when a pair is given. activation() writes xjet.lic with
 * password secret, signed by any key for any machine id, so one test can make both a foreign file
 * and a forged one.
 */
package com.alnoro.xjet.drm;

import com.alnoro.xjet.DebugPlugin;
import com.alnoro.xjet.drm.machineid.MachineID;
import com.alnoro.xjet.product.Product;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

public class XJetDRMTest {

    static KeyPair keyPair() throws Exception {
        return KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    static void write(File dir, String name, String text) throws IOException {
        dir.mkdirs();
        Files.writeString(new File(dir, name).toPath(), text);
    }

    /** An XJet add-on folder running DebugPlugin; protected ones name the public key of the given pair. */
    public static void product(File dir, String signature, KeyPair key) throws Exception {
        // A null key writes no DRM lines, which gives an unprotected product.
        // ProductManagerDRMTest uses this for its plain product.
        String drm = key == null ? "" : "usesDRM=true\nreleaseId=rel-1\npublicKey="
                + Base64.getEncoder().encodeToString(key.getPublic().getEncoded()) + "\n";
        write(dir, Product.PRODUCT_PROPS_FILE, "signature=" + signature + "\ntype=Aircraft\nversion=1.0\n" + drm);
        write(dir, "xjet.properties", "com.alnoro.xjet.plugin.class=" + DebugPlugin.class.getName() + "\n");
    }

    @Test
    void forgedOrForeignActivationIsRejected(@TempDir File dir) throws Exception {
        KeyPair productKey = keyPair();
        product(dir, "test.protected", productKey);
        Product product = new Product(dir);
        // foreign: the product's own key, but signed for another machine
        activation(dir, productKey, "other-machine");
        // Called again after each new file because getStatus only checks while the status is still
        // null.
        product.getDRM().checkStatus();
        assertEquals(XJetDRM.ActivationStatus.ACTIVATION_REQUIRED, product.getDRM().getStatus());
        // forged: this machine, signed by another key
        activation(dir, keyPair(), MachineID.getID());
        product.getDRM().checkStatus();
        assertEquals(XJetDRM.ActivationStatus.ACTIVATION_REQUIRED, product.getDRM().getStatus());
        // accept stores the password only after the signature verifies, so it stays null here.
        assertNull(product.getDRM().getPassword());
    }

    private static void activation(File dir, KeyPair signer, String machineId) throws Exception {
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initSign(signer.getPrivate());
        // Signs the same message that XJetDRM.accept checks: release id, machine id and password
        // joined by newlines.
        sig.update(("rel-1\n" + machineId + "\nsecret").getBytes(StandardCharsets.UTF_8));
        write(dir, XJetDRM.ACTIVATION_FILE, "password=secret\nsignature="
                + Base64.getEncoder().encodeToString(sig.sign()) + "\n");
    }
}
