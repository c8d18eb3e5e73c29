package com.alnoro.xjet.drm;

import com.alnoro.xjet.drm.machineid.MachineID;
import com.alnoro.xjet.product.Product;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Activation state of one product. A product whose usesDRM property is true is activated on a
 * machine by the file xjet.lic in its folder, as the licence server sends it: the properties
 * password (the one of the product's encrypted xjet.dat) and signature, a Base64 SHA256withRSA
 * signature over "releaseId\nmachineId\npassword" that must verify with the product's publicKey
 * (Base64 X.509). An activation made for another machine or release, or by another key, does not.
 */
public class XJetDRM {

    public enum ActivationStatus {
        NOT_PROTECTED, ACTIVATION_REQUIRED, ACTIVATED, ACTIVATION_FAILED, ACTIVATION_ERROR
    }

    public static final String ACTIVATION_FILE = "xjet.lic";

    /** URL of the licence server's activation endpoint. */
    public static final String LICENSE_SERVER_PROP = "xjet.licenseServer";
    private static final String DEFAULT_LICENSE_SERVER = "http://127.0.0.1:8787/activate";

    private static final Logger LOG = LogManager.getLogger(XJetDRM.class.getSimpleName());

    private final Product product;
    private volatile ActivationStatus status;
    private volatile String password;

    public XJetDRM(Product product) {
        this.product = product;
    }

    /**
     * Decides the status from the product's properties and its activation file. An unreadable
     * activation file throws and leaves ACTIVATION_REQUIRED.
     */
    public void checkStatus() throws IOException {
        password = null;
        if (!Boolean.parseBoolean(product.getProperties().getProperty(Product.PROP_USES_DRM))) {
            status = ActivationStatus.NOT_PROTECTED;
            return;
        }
        status = ActivationStatus.ACTIVATION_REQUIRED;
        File dir = product.getInstallPath();
        if (dir == null || !new File(dir, ACTIVATION_FILE).isFile()) {
            return;
        }
        Properties activation = new Properties();
        try (InputStream in = new FileInputStream(new File(dir, ACTIVATION_FILE))) {
            activation.load(in);
        }
        accept(activation);
    }

    /** Checks the status first if it was never checked. */
    public ActivationStatus getStatus() {
        if (status == null) {
            try {
                checkStatus();
            } catch (IOException e) {
                LOG.log(Level.WARN, "Could not read activation of " + product.getSignature(), e);
            }
        }
        return status;
    }

    /** The xjet.dat password of a valid activation, else null. */
    public String getPassword() {
        return password;
    }

    /**
     * Asks the licence server to activate this product on this machine with the given serial. A
     * refusal (4xx) or an answer that does not verify ends in ACTIVATION_FAILED, a server that
     * cannot be reached or fails in ACTIVATION_ERROR; an accepted activation is saved and gives
     * ACTIVATED.
     */
    public Future<?> activate(String serial) {
        return CompletableFuture.runAsync(() -> {
            try {
                HttpURLConnection con = (HttpURLConnection) new URL(
                        System.getProperty(LICENSE_SERVER_PROP, DEFAULT_LICENSE_SERVER)).openConnection();
                con.setConnectTimeout(10000);
                con.setReadTimeout(30000);
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                String body = "releaseId=" + encode(product.getProperties().getProperty(Product.PROP_DRM_ID))
                        + "&serial=" + encode(serial) + "&machineId=" + encode(MachineID.getID());
                try (OutputStream os = con.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
                int code = con.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    LOG.info("Licence server answered " + code + " for " + product.getSignature());
                    status = code >= 400 && code < 500 ? ActivationStatus.ACTIVATION_FAILED : ActivationStatus.ACTIVATION_ERROR;
                    return;
                }
                Properties activation = new Properties();
                try (InputStream in = con.getInputStream()) {
                    activation.load(in);
                }
                if (!accept(activation)) {
                    status = ActivationStatus.ACTIVATION_FAILED;
                    return;
                }
                try (OutputStream os = new FileOutputStream(new File(product.getInstallPath(), ACTIVATION_FILE))) {
                    activation.store(os, null);
                }
            } catch (IOException e) {
                LOG.log(Level.WARN, "Could not reach the licence server.", e);
                status = ActivationStatus.ACTIVATION_ERROR;
            }
        });
    }

    /** Takes the activation's password and sets ACTIVATED if it verifies for this machine. */
    private boolean accept(Properties activation) {
        String pw = activation.getProperty("password");
        String machineId = MachineID.getID();
        if (pw == null || machineId == null || machineId.isEmpty()) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
                    Base64.getMimeDecoder().decode(product.getProperties().getProperty(Product.PROP_PUBLIC_KEY, ""))));
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(key);
            sig.update((product.getProperties().getProperty(Product.PROP_DRM_ID) + "\n" + machineId + "\n" + pw)
                    .getBytes(StandardCharsets.UTF_8));
            if (!sig.verify(Base64.getMimeDecoder().decode(activation.getProperty("signature", "")))) {
                return false;
            }
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
        password = pw;
        status = ActivationStatus.ACTIVATED;
        return true;
    }

    private static String encode(String s) {
        return URLEncoder.encode(Objects.toString(s, ""), StandardCharsets.UTF_8);
    }
}
