// Local stand-in for the ad-config server of the Kotlin ad adapter (net.soltalin...internal.ConfigApi):
// answers its signed GET <url>?adunit_id=...&platform=...&<signature> with the Google ad unit and format
// stored for that ad unit, and keeps each request's parameters.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONException;
import org.json.JSONObject;

public class AdConfigServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, JSONObject> configs = new ConcurrentHashMap<>();
    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();

    public AdConfigServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/get/config", this::handle);
        server.start();
    }

    /** The base URL for the adapter's setting (System property soltalin.config.url). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/get/config";
    }

    public void put(String adUnitId, String googleAdUnitId, String adFormat) throws JSONException {
        configs.put(adUnitId, new JSONObject().put("google_ad_unit_id", googleAdUnitId).put("ad_format", adFormat));
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq >= 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        requests.add(params);
        JSONObject config = configs.get(String.valueOf(params.get("adunit_id")));
        boolean signed = params.values().stream().anyMatch(v -> v.matches("[0-9a-f]{64}"));
        int code = signed ? 200 : 401;
        String body;
        try {
            body = (signed && config != null ? new JSONObject().put("status", "success").put("data", config)
                    : new JSONObject().put("status", "error")
                            .put("message", signed ? "unknown ad unit" : "unsigned request")).toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
