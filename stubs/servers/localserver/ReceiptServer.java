// Stand-in for the receipt-verification server (platform2/verifyGoogleStoreReceipt.php and
// verifyGoogleStoreSubscriptionReceipt.php): checks the signed form it is sent against the store's
// purchase records and answers {"result":{...}} or {"error":{"code","message"}}.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

public class ReceiptServer {
    /** Error code the clients read as a fake purchase. */
    public static final int FAKE_PURCHASE = 310003;
    public static final int BAD_REQUEST = 310001;

    private final HttpServer server;
    private final String privateKey;
    private final Function<String, JSONObject> purchaseByToken;
    /** Every form received, in order, with the path it was posted to under "path". */
    private final List<Map<String, String>> received = new ArrayList<>();

    /**
     * @param privateKey      the key the clients append before hashing their fields
     * @param purchaseByToken the store's purchase record for a token, or null when it has none
     */
    public ReceiptServer(String privateKey, Function<String, JSONObject> purchaseByToken) throws IOException {
        this.privateKey = privateKey;
        this.purchaseByToken = purchaseByToken;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/platform2/verifyGoogleStoreReceipt.php", exchange -> handle(exchange, false));
        server.createContext("/platform2/verifyGoogleStoreSubscriptionReceipt.php", exchange -> handle(exchange, true));
        server.start();
    }

    /** Base URL ending in "/platform2/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/platform2/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<Map<String, String>> received() {
        return new ArrayList<>(received);
    }

    private void handle(HttpExchange exchange, boolean subscription) throws IOException {
        String answer;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer = error(BAD_REQUEST, "POST only");
            } else {
                Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                synchronized (this) {
                    Map<String, String> copy = new TreeMap<>(form);
                    copy.put("path", exchange.getRequestURI().getPath());
                    received.add(copy);
                }
                answer = verify(form, subscription);
            }
        } catch (JSONException e) {
            answer = "{\"error\":{\"code\":500,\"message\":\"" + e.getMessage() + "\"}}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String verify(Map<String, String> form, boolean subscription) throws JSONException {
        String idField = subscription ? "subscriptionId" : "productId";
        for (String field : new String[]{"appName", "packageName", "publicKey", idField, "token", "hash"}) {
            if (form.get(field) == null || form.get(field).isEmpty()) {
                return error(BAD_REQUEST, "Missing field " + field);
            }
        }
        // The hash is md5 of every other field's value, in key order, followed by the private key.
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(form).entrySet()) {
            if (!entry.getKey().equals("hash")) {
                signed.append(entry.getValue());
            }
        }
        if (!md5(signed + privateKey).equals(form.get("hash"))) {
            return error(BAD_REQUEST, "Invalid hash");
        }
        JSONObject purchase = purchaseByToken.apply(form.get("token"));
        if (purchase == null
                || !form.get(idField).equals(purchase.optString("productId"))
                || !form.get("packageName").equals(purchase.optString("packageName"))
                || subscription != "subs".equals(purchase.optString("productType"))) {
            return error(FAKE_PURCHASE, "Purchase not found for this token");
        }
        JSONObject result = new JSONObject();
        result.put("orderId", purchase.optString("orderId"));
        result.put("acknowledgementState", purchase.optBoolean("acknowledged") ? 1 : 0);
        if (purchase.has("purchaseType")) {
            result.put("purchaseType", purchase.getInt("purchaseType"));
        }
        long startSeconds = purchase.optLong("purchaseTime") / 1000;
        if (subscription) {
            result.put("startTimestamp", String.valueOf(startSeconds));
            result.put("expiryTimestamp", purchase.optLong("expiryTime") / 1000);
            result.put("paymentState", purchase.optInt("paymentState", 1));
            result.put("autoRenewing", !purchase.optBoolean("replaced"));
        } else {
            result.put("purchaseTimestamp", startSeconds);
            result.put("purchaseState", 0);
            result.put("consumptionState", purchase.optBoolean("consumed") ? 1 : 0);
        }
        return new JSONObject().put("result", result).toString();
    }

    private static String error(int code, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)).toString();
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new TreeMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
