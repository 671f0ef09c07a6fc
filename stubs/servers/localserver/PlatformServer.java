// Stand-in for the platform PHP server of the older version: error log and crash log posts,
// server time, and plain file downloads.
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * POST /platform/submitErrorLog.php and /platform/submitCrashLog.php store the posted form and
 * answer {"status":"ok"}; GET /alvolorPlatform/getServersideTimestamp.php?format=unixstamp answers
 * this machine's clock as "status=ok;;;timestamp=&lt;unix s&gt;"; GET /files/NAME serves what
 * putFile stored. While down, every request is answered 503.
 */
public class PlatformServer extends LocalHttpServer {

    public final List<Map<String, String>> errorLogs = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> crashLogs = new CopyOnWriteArrayList<>();
    public volatile boolean down;
    /** Requests answered 503 while down. */
    public final java.util.concurrent.atomic.AtomicInteger refused = new java.util.concurrent.atomic.AtomicInteger();

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Starts on 127.0.0.1 with a free port and returns the base URL, ending with "/". */
    public String start() throws IOException {
        return listen(this::handle) + "/";
    }

    public void putFile(String name, byte[] content) {
        files.put(name, content);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        if (down) {
            refused.incrementAndGet();
            answer(exchange, 503, "down".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/platform/submitErrorLog.php") && "POST".equals(exchange.getRequestMethod())) {
            errorLogs.add(parseForm(new String(body, StandardCharsets.UTF_8)));
            answer(exchange, 200, "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/platform/submitCrashLog.php") && "POST".equals(exchange.getRequestMethod())) {
            crashLogs.add(parseForm(new String(body, StandardCharsets.UTF_8)));
            answer(exchange, 200, "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/alvolorPlatform/getServersideTimestamp.php")
                && "format=unixstamp".equals(exchange.getRequestURI().getQuery())) {
            String reply = "status=ok;;;timestamp=" + System.currentTimeMillis() / 1000;
            answer(exchange, 200, reply.getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
            answer(exchange, 200, files.get(path.substring(7)));
        } else {
            answer(exchange, 404, "{\"error\":\"Error::0000002\"}".getBytes(StandardCharsets.UTF_8));
        }
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
