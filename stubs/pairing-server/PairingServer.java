// Stand-in for the pairing API, which can't be had here; a small working replacement, not the real
// service. GET /api/get-url?code=C answers {"url": "..."} with the URL that the pairings file (a
// properties file: code=URL) gives code C, or 404 when C is not paired or missing. It listens on
// 127.0.0.1 only. Run: java PairingServer.java PORT PAIRINGS (PORT 0 takes a free port; it prints it).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class PairingServer {
    public static void main(String[] args) throws IOException {
        Path pairings = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/get-url", exchange -> {
            Properties urls = new Properties();
            try (Reader in = Files.newBufferedReader(pairings, StandardCharsets.UTF_8)) {
                urls.load(in);
            }
            String code = codeOf(exchange.getRequestURI().getRawQuery());
            String url = code == null ? null : urls.getProperty(code);
            if (url == null) {
                send(exchange, 404, "{\"error\": \"" + (code == null ? "geen code" : "onbekende code") + "\"}");
            } else {
                send(exchange, 200, "{\"url\": \"" + json(url) + "\"}");
            }
        });
        server.start();
        System.out.println("Koppelserver luistert op http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static String codeOf(String query) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            if (pair.startsWith("code=") && pair.length() > 5) {
                return URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String json(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.toString();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
