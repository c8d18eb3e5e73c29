// Stand-in for the licence server that XJetDRM.activate asks: an HTTP server on loopback that refuses every activation.
package com.alnoro.stubs.licence;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Answers every request (a form with releaseId, serial and machineId) with 403 and a short reason,
 * so no activation is ever issued here. Clients reach it through the system property
 * xjet.licenseServer, e.g. http://127.0.0.1:PORT/activate.
 */
public class LicenceServer {

    private final HttpServer server;

    public LicenceServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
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
        try (InputStream in = ex.getRequestBody()) {
            in.readAllBytes();
        }
        byte[] reason = "Activation refused.".getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(403, reason.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(reason);
        }
    }

    /** Argument: port (0 picks a free one). */
    public static void main(String[] args) throws Exception {
        LicenceServer server = new LicenceServer(Integer.parseInt(args[0]));
        System.out.println("Licence server stand-in at http://127.0.0.1:" + server.getPort() + "/activate");
    }
}
