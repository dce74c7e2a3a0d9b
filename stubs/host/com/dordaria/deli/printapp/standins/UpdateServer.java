/*
 * Stand-in for the update server: a small HTTP server on this machine. It answers UpdateUtil's
 * version check (app_key, version, header x-service-id) with the apk's URL when its newest
 * version is newer than the one asked about, else with {"data":null}, and serves that apk.
 */
package com.dordaria.deli.printapp.standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Starts one localhost HttpServer with two contexts in the constructor, and stop ends it at once.
 * The version handler answers 400 without version, app_key or the x-service-id header. newer
 * compares dotted numbers part by part and counts missing parts as 0, so 1.2 against 1.2.0 is not
 * newer.
 */
public class UpdateServer {
    private final HttpServer server;
    private final String newestVersion;
    private final byte[] apk;

    public UpdateServer(int port, String newestVersion, byte[] apk) throws IOException {
        this.newestVersion = newestVersion;
        this.apk = apk;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/app/version", this::version);
        server.createContext("/app/deliapp.apk", exchange -> reply(exchange, 200, this.apk));
        server.start();
    }

    /** The version check's URL, for Const.CHECK_VERSION_URL. */
    public String versionUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/app/version";
    }

    public void stop() {
        server.stop(0);
    }

    private void version(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String asked = null;
        boolean keyed = false;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals("version") && kv.length == 2) {
                asked = kv[1];
            } else if (kv[0].equals("app_key") && kv.length == 2) {
                keyed = true;
            }
        }
        if (asked == null || !keyed || exchange.getRequestHeaders().getFirst("x-service-id") == null) {
            reply(exchange, 400, "{\"data\":null}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String body = newer(newestVersion, asked)
                ? "{\"data\":{\"version\":\"" + newestVersion + "\",\"url\":\""
                + versionUrl().replace("/version", "/deliapp.apk") + "\"}}"
                : "{\"data\":null}";
        reply(exchange, 200, body.getBytes(StandardCharsets.UTF_8));
    }

    static boolean newer(String newest, String asked) {
        String[] a = newest.split("\\."), b = asked.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
