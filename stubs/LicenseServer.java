package stubs;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * STAND-IN du serveur de licences : il refuse toujours. /v1/status, /v1/trial/start et /v1/qa/expire
 * répondent 403 "device_not_activated", /v1/license/activate répond 404 "invalid_license".
 * Il garde les requêtes reçues (lastRequest) pour qu'un test voie ce qui a été envoyé.
 *
 * Lancement : java -cp ... stubs.LicenseServer [port]  ; l'application s'y adresse par
 * -Dzenriro.license_url=http://127.0.0.1:port (voir README.md).
 */
public final class LicenseServer {
    private final HttpServer server;
    private volatile String lastRequest = "";
    private volatile int requests;

    public LicenseServer(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            lastRequest = path + " " + body;
            requests++;
            boolean activation = "/v1/license/activate".equals(path);
            byte[] answer = ("{\"error\":\"" + (activation ? "invalid_license" : "device_not_activated") + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(activation ? 404 : 403, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    public static void main(String[] args) throws Exception {
        LicenseServer server = new LicenseServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Serveur de licences (stand-in, refuse toujours) sur " + server.baseUrl());
        Thread.currentThread().join();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String lastRequest() {
        return lastRequest;
    }

    public int requests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }
}
