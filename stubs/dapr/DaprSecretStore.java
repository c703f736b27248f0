// Stands in for the Dapr sidecar's secrets API, and is not Dapr: it serves the files below a folder.
// Run: java stubs/dapr/DaprSecretStore.java PORT FOLDER
// GET /v1.0/secrets/STORE/KEY answers {"LAST": "TEXT"}, LAST being KEY's last segment and TEXT the
// content of FOLDER/STORE/KEY; 404 when there is no such file.

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class DaprSecretStore {
    private static final String PREFIX = "/v1.0/secrets/";

    public static void main(String[] args) throws Exception {
        Path folder = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext(PREFIX, exchange -> {
            String storeAndKey = exchange.getRequestURI().getPath().substring(PREFIX.length());
            Path file = folder.resolve(storeAndKey);
            byte[] body = new byte[0];
            int status = 404;
            if (Files.isRegularFile(file)) {
                String last = storeAndKey.substring(storeAndKey.lastIndexOf('/') + 1);
                body = ("{\"" + json(last) + "\": \"" + json(Files.readString(file)) + "\"}").getBytes(StandardCharsets.UTF_8);
                status = 200;
            }
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Dapr secrets stand-in on http://127.0.0.1:" + args[0] + PREFIX + " serving " + folder);
    }

    /** Escapes text for a JSON string. */
    private static String json(String text) {
        StringBuilder escaped = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                escaped.append('\\').append(c);
            } else if (c < 0x20) {
                escaped.append(String.format("\\u%04x", (int) c));
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
