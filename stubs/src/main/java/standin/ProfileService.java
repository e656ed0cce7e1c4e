// Stand-in server for this project: a local replacement of the Minecraft profile look-up service.
package standin;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** GET <any path>/<name> answers {"id":"<32 hex>","name":"<stored name>"} for names in the profiles file, else 404. */
public final class ProfileService {

    private ProfileService() {
    }

    /** Starts on 127.0.0.1 (port 0 picks a free one); the profiles file has one "name uuid" a line. */
    public static HttpServer start(File profiles, int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String[] found = "GET".equals(exchange.getRequestMethod())
                    ? find(profiles, path.substring(path.lastIndexOf('/') + 1)) : null;
            if (found == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = ("{\"id\":\"" + found[1].replace("-", "").toLowerCase()
                    + "\",\"name\":\"" + found[0] + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        return http;
    }

    // The file is read on every request, so it may be edited while the server runs.
    private static String[] find(File profiles, String name) throws IOException {
        for (String line : Files.readAllLines(profiles.toPath(), StandardCharsets.UTF_8)) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length >= 2 && parts[0].equalsIgnoreCase(name)) {
                return parts;
            }
        }
        return null;
    }
}
