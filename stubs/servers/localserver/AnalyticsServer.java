// Stand-in for the Phoenix analytics API and the GeoIP country service: stores the posted logs,
// keeps each device's birth date and answers an address's country from a range table.
package localserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

/**
 * POST /analytics/sendRawData (and sendTest) stores one log, /analytics/sendRawDataBatch (and
 * sendBatchTest) the logs of {"data":[...]}; both need the x-phoenix-cloud-api-key header and
 * answer 200. POST /analytics/getBirthdate keeps the first birth date a device registers and
 * answers it as {"birth_date":s}. GET /platform2/getCountryWithIP.php checks the request's hash and
 * answers {"result":{"countryCode":CC}} for ipAddress (or, when empty, the caller's address) by
 * the longest matching range. failNext(n) answers the next n log posts 503, storing nothing.
 */
public class AnalyticsServer extends LocalHttpServer {

    public final List<JsonObject> logs = new CopyOnWriteArrayList<>();
    public final Map<String, Long> birthDates = new ConcurrentHashMap<>();
    public final List<String> countryQueries = new CopyOnWriteArrayList<>();

    private final Map<String, String> countryRanges = new ConcurrentHashMap<>();
    private final AtomicInteger failures = new AtomicInteger();

    /** Starts on 127.0.0.1 with a free port and returns the base URL, without a trailing "/". */
    public String start() throws IOException {
        return listen(this::handle);
    }

    public void failNext(int requests) {
        failures.set(requests);
    }

    /** cidr like "10.0.0.0/8"; the country code as the service sends it, e.g. "SE". */
    public void addCountryRange(String cidr, String countryCode) {
        countryRanges.put(cidr, countryCode);
    }

    /** The country of an IPv4 address by the longest matching range, or null. */
    public String countryOf(String ip) {
        String best = null;
        int bestBits = -1;
        try {
            long address = toLong(ip);
            for (Map.Entry<String, String> range : countryRanges.entrySet()) {
                String[] parts = range.getKey().split("/");
                int bits = Integer.parseInt(parts[1]);
                long mask = bits == 0 ? 0 : (0xFFFFFFFFL << (32 - bits)) & 0xFFFFFFFFL;
                if ((address & mask) == (toLong(parts[0]) & mask) && bits > bestBits) {
                    best = range.getValue();
                    bestBits = bits;
                }
            }
        } catch (Exception e) {
            return null;
        }
        return best;
    }

    /** Waits up to timeoutMs for a stored log that matches; null if none came. */
    public JsonObject awaitLog(Predicate<JsonObject> match, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            for (JsonObject log : logs) {
                if (match.test(log)) {
                    return log;
                }
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String key = exchange.getRequestHeaders().getFirst("x-phoenix-cloud-api-key");
        boolean post = "POST".equals(exchange.getRequestMethod());
        if (path.equals("/platform2/getCountryWithIP.php")) {
            answerCountry(exchange);
        } else if (!path.startsWith("/analytics/") || !post) {
            answer(exchange, 404, "{\"error\":\"not found\"}");
        } else if (key == null || key.isEmpty()) {
            answer(exchange, 401, "{\"error\":\"missing api key\"}");
        } else if (path.equals("/analytics/getBirthdate")) {
            JsonObject request = JsonParser.parseString(body).getAsJsonObject();
            long birthDate = birthDates.computeIfAbsent(request.get("device_uuid").getAsString(),
                    device -> request.get("birth_date").getAsLong());
            answer(exchange, 200, "{\"birth_date\":" + birthDate + "}");
        } else if (failures.getAndUpdate(n -> Math.max(n - 1, 0)) > 0) {
            answer(exchange, 503, "{\"error\":\"unavailable\"}");
        } else if (path.equals("/analytics/sendRawData") || path.equals("/analytics/sendTest")) {
            logs.add(JsonParser.parseString(body).getAsJsonObject());
            answer(exchange, 200, "{}");
        } else if (path.equals("/analytics/sendRawDataBatch") || path.equals("/analytics/sendBatchTest")) {
            for (JsonElement log : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("data")) {
                logs.add(log.getAsJsonObject());
            }
            answer(exchange, 200, "{}");
        } else {
            answer(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    /** The hash is md5(md5(ipAddress) + every other parameter's value, in key order). */
    private void answerCountry(HttpExchange exchange) throws IOException {
        TreeMap<String, String> params = new TreeMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String hash = params.remove("hash");
        String ip = params.getOrDefault("ipAddress", "");
        StringBuilder values = new StringBuilder();
        for (String value : params.values()) {
            values.append(value);
        }
        if (hash == null || !hash.equals(md5(md5(ip) + values))) {
            answer(exchange, 200, "{\"error\":{\"code\":\"Error::0000003\",\"message\":\"wrong hash\"}}");
            return;
        }
        if (ip.isEmpty()) {
            ip = exchange.getRemoteAddress().getAddress().getHostAddress();
        }
        countryQueries.add(ip);
        String country = countryOf(ip);
        if (country == null) {
            answer(exchange, 200, "{\"error\":{\"code\":\"Error::0000002\",\"message\":\"unknown address\"}}");
        } else {
            answer(exchange, 200, "{\"result\":{\"countryCode\":\"" + country + "\"}}");
        }
    }

    private static long toLong(String ip) throws IOException {
        byte[] bytes = InetAddress.getByName(ip).getAddress();
        if (bytes.length != 4) {
            throw new IOException("not IPv4: " + ip);
        }
        return new BigInteger(1, bytes).longValue();
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
