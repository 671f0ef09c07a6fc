// Stand-in for the older version's feedback/report server (multipart log upload) and its gift-code
// server (cdkeys).
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * POST /report (multipart/form-data) stores each upload's fields and files and answers
 * {"status":"ok"}. GET /api/cdkeys?cdkey=CODE redeems a code added with addGiftCode once: the
 * answer carries exists/used/expired/started and the code's rewards.
 */
public class ReportServer extends LocalHttpServer {

    /** One multipart upload: text fields, and files by form name. */
    public static class Upload {
        public final Map<String, String> fields = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();
    }

    public final List<Upload> reports = new CopyOnWriteArrayList<>();

    private final Map<String, String> giftRewards = new ConcurrentHashMap<>();
    private final Map<String, Boolean> giftUsed = new ConcurrentHashMap<>();

    /** Starts on 127.0.0.1 with a free port and returns the base URL, ending with "/". */
    public String start() throws IOException {
        return listen(this::handle) + "/";
    }

    /** rewardsJson holds the reward fields, e.g. {"ZS":20}. */
    public void addGiftCode(String code, String rewardsJson) {
        giftRewards.put(code, rewardsJson);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = PlatformServer.readAll(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (path.equals("/report") && contentType != null && contentType.startsWith("multipart/form-data")) {
            reports.add(parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9)));
            PlatformServer.answer(exchange, 200, "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/api/cdkeys")) {
            String code = PlatformServer.parseForm(exchange.getRequestURI().getRawQuery()).get("cdkey");
            String rewards = code == null ? null : giftRewards.get(code);
            String reply;
            if (rewards == null) {
                reply = "{\"exists\":0}";
            } else if (giftUsed.putIfAbsent(code, true) != null) {
                reply = "{\"exists\":1,\"used\":1,\"expired\":0,\"started\":1}";
            } else {
                reply = "{\"exists\":1,\"used\":0,\"expired\":0,\"started\":1," + rewards.substring(1);
            }
            PlatformServer.answer(exchange, 200, reply.getBytes(StandardCharsets.UTF_8));
        } else {
            PlatformServer.answer(exchange, 404, new byte[0]);
        }
    }

    static Upload parseMultipart(byte[] body, String boundary) {
        Upload upload = new Upload();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4, Math.max(headerEnd + 4, part.length() - 2));
            String name = between(headers, "name=\"", "\"");
            if (name == null) {
                continue;
            }
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (headers.contains("filename=\"")) {
                upload.files.put(name, bytes);
            } else {
                upload.fields.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }
        return upload;
    }

    private static String between(String text, String start, String end) {
        int from = text.indexOf(start);
        if (from < 0) {
            return null;
        }
        from += start.length();
        return text.substring(from, text.indexOf(end, from));
    }
}
