/*
 * Stand-in for the app's update server, for runs on this machine: it serves, at /latest.json, the
 * release that FILE describes, JSON {"version": "...", "url": "..."}, read afresh on every request
 * so that editing the file changes the answer. A missing or empty file answers 404.
 * Run: java stubs/UpdateServer.java PORT FILE   (the manifest's updateUrl names port 8765)
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path release = Path.of(args[1]);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/latest.json", ex -> {
            byte[] body = Files.exists(release) ? Files.readAllBytes(release) : new byte[0];
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        });
        server.start();
        System.out.println("update server on 127.0.0.1:" + port + " serving " + release);
    }
}
