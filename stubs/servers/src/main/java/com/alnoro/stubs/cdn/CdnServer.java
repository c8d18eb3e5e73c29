// Stand-in for the CloudFront CDN that CloudFrontStorage (007) reads from: an HTTPS server on loopback.
package com.alnoro.stubs.cdn;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves a folder under CloudFront's URL layout, https://localhost:PORT/&lt;storage name&gt;/&lt;path&gt;.
 * Each request must carry a canned-policy signed URL (Expires, Signature, Key-Pair-Id) that is
 * checked with the public half of a throwaway key pair (resource /cdn-public-key.der; its private
 * half is 007's /cloudfront-private-key.der, for runs here only). A bad or expired signature gives
 * 403, a missing file 404. The server's certificate is made with keytool into the given PKCS12
 * key store (password "changeit") unless it exists; clients trust it through
 * javax.net.ssl.trustStore and javax.net.ssl.trustStorePassword.
 */
public class CdnServer {

    public static final String STORE_PASSWORD = "changeit";

    private final File root;
    private final PublicKey publicKey;
    private final HttpsServer server;

    public CdnServer(File root, int port, File keyStore) throws Exception {
        this.root = root;
        try (InputStream in = CdnServer.class.getResourceAsStream("/cdn-public-key.der")) {
            publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(in.readAllBytes()));
        }
        if (!keyStore.isFile()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD,
                    "-alias", "cdn", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "30",
                    "-ext", "san=dns:localhost,ip:127.0.0.1").inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String resource = "https://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().getRawPath();
        File file = new File(root, ex.getRequestURI().getPath());
        if (!isSigned(resource, ex.getRequestURI().getRawQuery())) {
            ex.sendResponseHeaders(403, -1);
        } else if (!file.isFile()) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.sendResponseHeaders(200, file.length());
            try (OutputStream os = ex.getResponseBody()) {
                Files.copy(file.toPath(), os);
            }
        }
        ex.close();
    }

    /** Checks the canned policy CloudFront builds for the resource and the expiry it names. */
    private boolean isSigned(String resource, String query) {
        try {
            Map<String, String> params = new HashMap<>();
            for (String p : query.split("&")) {
                params.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
            }
            long expires = Long.parseLong(params.get("Expires"));
            if (expires * 1000 < System.currentTimeMillis() || params.get("Key-Pair-Id") == null) {
                return false;
            }
            String policy = "{\"Statement\":[{\"Resource\":\"" + resource
                    + "\",\"Condition\":{\"DateLessThan\":{\"AWS:EpochTime\":" + expires + "}}}]}";
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            sig.update(policy.getBytes(StandardCharsets.UTF_8));
            String s = params.get("Signature").replace('-', '+').replace('_', '=').replace('~', '/');
            return sig.verify(Base64.getDecoder().decode(s));
        } catch (Exception e) {
            return false;
        }
    }

    /** Arguments: served folder, port, key store file. */
    public static void main(String[] args) throws Exception {
        CdnServer cdn = new CdnServer(new File(args[0]), Integer.parseInt(args[1]), new File(args[2]));
        System.out.println("CDN stand-in serving " + args[0] + " at localhost:" + cdn.getPort());
    }
}
