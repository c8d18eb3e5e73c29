/*
 * Tests ProductManager's DRM handling: activation from an Orbx licence file against a stub licence
 * server, and an update check that counts products still needing activation. The first test points
 * the xjet.licenseServer property at the stub's port and clears it in finally, so later tests see
 * the default again.
 */
package com.alnoro.xjet.manager;

import com.alnoro.stubs.licence.LicenceServer;
import com.alnoro.xjet.drm.XJetDRM;
import com.alnoro.xjet.drm.XJetDRMTest;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

public class ProductManagerDRMTest {

    @Test
    void orbxProductIsActivatedWithItsSerialAndRefused(@TempDir File home) throws Exception {
        File dir = new File(home, "Aircraft/Orbx/Plane");
        XJetDRMTest.product(dir, "test.orbx", KeyPairGenerator.getInstance("RSA").generateKeyPair());
        Files.writeString(new File(dir, ProductManager.FILE_ORBX_LICENSE).toPath(), "{\"serial\":\"ORBX-1234\"}");
        // Built with port 0. getPort supplies the port that goes into the server URL.
        LicenceServer server = new LicenceServer(0);
        System.setProperty(XJetDRM.LICENSE_SERVER_PROP, "http://127.0.0.1:" + server.getPort() + "/activate");
        try {
            ProductManager pm = new ProductManager(home);
            pm.checkOrbxLicenses();
            // The stub is expected to refuse this serial, which XJetDRM turns into
            // ACTIVATION_FAILED.
            assertEquals(XJetDRM.ActivationStatus.ACTIVATION_FAILED, pm.getInstalledProduct("test.orbx").getDRM().getStatus());
        } finally {
            System.clearProperty(XJetDRM.LICENSE_SERVER_PROP);
            server.stop();
        }
    }

    @Test
    void updateCheckCountsProductsThatNeedActivation(@TempDir File home) throws Exception {
        XJetDRMTest.product(new File(home, "Aircraft/Pub/Plain"), "test.plain", null);
        ProductManager pm = new ProductManager(home);
        // With an empty map of available products no catalogue update exists. Only a product
        // needing activation can then make the check true.
        pm.availableProductEntries = new HashMap<>();
        assertFalse(pm.isUpdateAvailable().get());

        XJetDRMTest.product(new File(home, "Aircraft/Pub/Protected"), "test.protected",
                KeyPairGenerator.getInstance("RSA").generateKeyPair());
        // Clearing the cache lets the check see the protected product that was just added.
        pm.clearInstalledProductsCache();
        assertTrue(pm.isUpdateAvailable().get());
    }
}
