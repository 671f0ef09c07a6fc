// Stand-in for the older version's share server (HttpUtil: H5 share pages, share pictures, played tracks).
package localserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps what each share (by its uuid) posts: POST /compose (the data of its picture) and POST
 * /track (the played track) answer {"url"} of the share's page; POST /h5url answers {"h5_url",
 * "banner_url"} of the scene's page for that share. GET /share/UUID answers everything the share
 * posted, as one JSON object.
 */
public class ShareServer extends LocalHttpServer {

    /** By share uuid, the fields it posted (scene, type, bless, track, ...). */
    public final Map<String, JSONObject> shares = new ConcurrentHashMap<>();

    private String baseUrl;

    /** Starts on 127.0.0.1 with a free port and returns the base URL (HttpUtil.sShareHostUrl). */
    public String start() throws IOException {
        baseUrl = listen(this::handle);
        return baseUrl;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/share/")) {
                JSONObject share = shares.get(path.substring("/share/".length()));
                PlatformServer.answer(exchange, share == null ? 404 : 200,
                        share == null ? new byte[0] : share.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            JSONObject posted = new JSONObject(new String(PlatformServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            String uuid = posted.getString("uuid");
            JSONObject share = shares.computeIfAbsent(uuid, key -> new JSONObject());
            synchronized (share) {
                for (java.util.Iterator<String> keys = posted.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    share.put(key, posted.get(key));
                }
            }
            JSONObject reply = new JSONObject();
            if (path.equals("/h5url")) {
                reply.put("h5_url", baseUrl + "/share/" + uuid + "?scene=" + posted.optString("scene"));
                reply.put("banner_url", baseUrl + "/share/" + uuid);
            } else if (path.equals("/compose") || path.equals("/track")) {
                reply.put("url", baseUrl + "/share/" + uuid);
            } else {
                PlatformServer.answer(exchange, 404, new byte[0]);
                return;
            }
            PlatformServer.answer(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            PlatformServer.answer(exchange, 400, new byte[0]);
        }
    }
}
