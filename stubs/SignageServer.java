/*
 * Stand-in for the signage server, for running and testing the app on loopback; not the real server.
 * GET /player serves a plain page; POST /api/player/screenshot?token=T saves the JPEG of the multipart
 * field "shot" and prints its size and token; GET /api/player/app answers {"version_code": N} and
 * GET /api/player/app.apk serves the APK it was started with.
 *
 * Run: java stubs/SignageServer.java <port> [<version code> <apk file>]   (screenshots go to ./shots)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class SignageServer {
    public final HttpServer http;
    public final Path shots;
    private final int versionCode;
    private final Path apk;
    private int count;

    public SignageServer(int port, int versionCode, Path apk, Path shots) throws IOException {
        this.versionCode = versionCode;
        this.apk = apk;
        this.shots = Files.createDirectories(shots);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/player", ex -> send(ex, 200, "text/html; charset=utf-8",
            "<!doctype html><title>Signage</title><h1>Signage player</h1><p>Nothing scheduled.</p>"));
        http.createContext("/api/player/app", this::app);
        http.createContext("/api/player/screenshot", this::screenshot);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    private void app(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/api/player/app")) {
            send(ex, 200, "application/json", "{\"version_code\": " + versionCode + "}");
        } else if (path.equals("/api/player/app.apk") && apk != null) {
            send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk));
        } else {
            send(ex, 404, "text/plain", "not found");
        }
    }

    private synchronized void screenshot(HttpExchange ex) throws IOException {
        String query = String.valueOf(ex.getRequestURI().getQuery());
        String token = query.startsWith("token=") ? query.substring(6) : "";
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        // ISO-8859-1 keeps one char per byte, so the JPEG survives the string search.
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        int part = body.indexOf("name=\"shot\"");
        int at = type.indexOf("boundary=");
        if (!ex.getRequestMethod().equals("POST") || !token.matches("[A-Za-z0-9_-]+") || part < 0 || at < 0) {
            send(ex, 400, "text/plain", "bad screenshot");
            return;
        }
        int start = body.indexOf("\r\n\r\n", part) + 4;
        int end = body.indexOf("\r\n--" + type.substring(at + 9), start);
        byte[] jpg = body.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
        Path file = shots.resolve(token + "-" + (++count) + ".jpg");
        Files.write(file, jpg);
        System.out.println("screenshot: " + jpg.length + " bytes, token " + token + ", saved as " + file);
        send(ex, 200, "application/json", "{\"ok\": true}");
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        boolean update = args.length > 2;
        new SignageServer(port, update ? Integer.parseInt(args[1]) : 0, update ? Path.of(args[2]) : null, Path.of("shots"));
        System.out.println("Signage server stand-in on http://127.0.0.1:" + port);
    }
}
