// Local help-chat server for tests and runs: the support desk's HTTP paths (users, app info, message history, rating, events, push, FAQ, error log, media) and its socket.io events, kept in memory on 127.0.0.1.
package localserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Socket events: the client sends "socketInfo" {bundleId, deviceId} (joins the device's room),
 * "message" {sid, message, sender, source, imageExtension|videoExtension} acked with
 * {timestamp[, video]}, "uploadChunk" {sid, data (base64)} acked, "typing" and "background";
 * the server sends "message" and "typing" to the device's room.
 */
public class HelpChatServer {
    private static final int PAGE = 20;

    /** Every message, with its bundleId and deviceId. */
    public final List<Map<String, Object>> messages = Collections.synchronizedList(new ArrayList<>());
    /** Each request as its path and decoded parameters, in order. */
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());
    /** Stored files by path, such as "/media/1700000000000.png". */
    public final Map<String, byte[]> media = new ConcurrentHashMap<>();
    public final List<Map<String, Object>> faqs = Collections.synchronizedList(new ArrayList<>());
    public volatile int typingSignals;

    private final ObjectMapper json = new ObjectMapper();
    private final Map<Long, java.io.ByteArrayOutputStream> uploads = new ConcurrentHashMap<>();
    private long lastTimestamp;
    private HttpServer http;
    private SocketIOServer socket;
    private int socketPort;

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handleHttp);
        http.start();

        try (ServerSocket probe = new ServerSocket(0)) {
            socketPort = probe.getLocalPort();
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(socketPort);
        socket = new SocketIOServer(config);
        socket.addEventListener("socketInfo", Map.class, (client, data, ack) -> client.joinRoom(String.valueOf(data.get("deviceId"))));
        socket.addEventListener("uploadChunk", Map.class, (client, data, ack) -> {
            long sid = ((Number) data.get("sid")).longValue();
            byte[] bytes = Base64.getDecoder().decode((String) data.get("data"));
            uploads.computeIfAbsent(sid, k -> new java.io.ByteArrayOutputStream()).write(bytes, 0, bytes.length);
            ack.sendAckData(new HashMap<>());
        });
        socket.addEventListener("message", Map.class, (client, data, ack) -> ack.sendAckData(storeClientMessage(data)));
        socket.addEventListener("typing", Map.class, (client, data, ack) -> typingSignals++);
        socket.addEventListener("background", Map.class, (client, data, ack) -> { });
        socket.start();
    }

    public void stop() {
        if (socket != null) {
            socket.stop();
            socket = null;
        }
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    /** Base URL of the HTTP paths (ServerApiHelper's server URL). */
    public String apiUrl() {
        return baseUrl() + "/api";
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String socketUrl() {
        return "http://127.0.0.1:" + socketPort;
    }

    /** An agent's message: stored, and pushed to the device if it is connected. */
    public Map<String, Object> agentMessage(String bundleId, String deviceId, String text, Map<String, Object> extra) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("sid", nextTimestamp());
        message.put("message", text);
        message.put("sender", "Anna");
        message.put("timestamp", message.get("sid"));
        message.put("source", 1);
        if (extra != null) {
            message.putAll(extra);
        }
        message.put("bundleId", bundleId);
        message.put("deviceId", deviceId);
        messages.add(message);
        socket.getRoomOperations(deviceId).sendEvent("message", message);
        return message;
    }

    public void agentTyping(String bundleId, String deviceId, String accountName) {
        Map<String, Object> typing = new LinkedHashMap<>();
        typing.put("accountName", accountName);
        typing.put("bundleId", bundleId);
        typing.put("deviceId", deviceId);
        socket.getRoomOperations(deviceId).sendEvent("typing", typing);
    }

    /** The requests made to one path, oldest first. */
    public List<Map<String, String>> requestsTo(String path) {
        synchronized (requests) {
            return requests.stream().filter(r -> path.equals(r.get("path"))).collect(Collectors.toList());
        }
    }

    public List<Map<String, Object>> messagesOf(String deviceId) {
        synchronized (messages) {
            return messages.stream().filter(m -> deviceId.equals(m.get("deviceId"))).collect(Collectors.toList());
        }
    }

    private synchronized long nextTimestamp() {
        lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
        return lastTimestamp;
    }

    private Map<String, Object> storeClientMessage(Map<String, Object> data) {
        long sid = ((Number) data.get("sid")).longValue();
        Map<String, Object> message = new LinkedHashMap<>(data);
        message.put("timestamp", nextTimestamp());
        Map<String, Object> reply = new HashMap<>();
        reply.put("timestamp", message.get("timestamp"));
        java.io.ByteArrayOutputStream upload = uploads.remove(sid);
        for (String kind : new String[] {"image", "video"}) {
            Object extension = message.remove(kind + "Extension");
            if (extension != null && upload != null) {
                String path = "/media/" + sid + "." + extension;
                media.put(path, upload.toByteArray());
                message.put(kind, baseUrl() + path);
                if (kind.equals("video")) {
                    reply.put("video", baseUrl() + path);
                }
            }
        }
        messages.add(message);
        return reply;
    }

    private void handleHttp(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        if ("POST".equals(exchange.getRequestMethod())) {
            query = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, String> params = parse(query);
        params.put("path", path);
        requests.add(params);

        if (media.containsKey(path)) {
            respond(exchange, 200, media.get(path));
        } else if (path.startsWith("/faq/")) {
            respond(exchange, 200, ("<html><body>FAQ " + path + "</body></html>").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/errorlog")) {
            respond(exchange, 200, "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
        } else {
            respond(exchange, 200, json.writeValueAsBytes(answer(path.substring("/api/".length()), params)));
        }
    }

    private Object answer(String api, Map<String, String> params) {
        String deviceId = params.get("deviceId");
        switch (api) {
            case "deviceApp/getAppInfo": {
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("companyName", "Support Team");
                info.put("appName", "Piano Game");
                info.put("appStoreLink", "https://play.example/store/apps/details?id=" + params.get("bundleId"));
                info.put("canSendImage", true);
                info.put("canSendVideo", true);
                info.put("canSavePhoto", true);
                return info;
            }
            case "deviceChat/getNewMessages": {
                long start = Long.parseLong(params.get("startTimestamp"));
                List<Map<String, Object>> newer = messagesOf(deviceId).stream()
                        .filter(m -> time(m) >= start).collect(Collectors.toList());
                return newer.subList(Math.max(0, newer.size() - PAGE), newer.size());
            }
            case "deviceChat/getOldMessages": {
                long before = Long.parseLong(params.get("timestamp"));
                List<Map<String, Object>> older = messagesOf(deviceId).stream()
                        .filter(m -> time(m) < before).collect(Collectors.toList());
                return older.subList(Math.max(0, older.size() - PAGE), older.size());
            }
            case "deviceChat/ratingConversation":
                for (Map<String, Object> message : messagesOf(deviceId)) {
                    if (String.valueOf(time(message)).equals(params.get("messageTime"))) {
                        message.put("chatSurvey", Integer.parseInt(params.get("chatSurvey")));
                    }
                }
                return Collections.emptyMap();
            case "deviceFaq/getFaqDeviceInfo":
                return faqs;
            default:
                // user/updateUser, deviceEvent/addEvent, devicePush/*, deviceFaq/addHelpfulVote:
                // kept in requests.
                return Collections.emptyMap();
        }
    }

    private static long time(Map<String, Object> message) {
        return ((Number) message.get("timestamp")).longValue();
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
