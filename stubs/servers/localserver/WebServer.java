// Stand-in for the older version's web servers: the H5 pages that WebViewActivity shows (which call
// the JS bridge) and the cloud config that CloudConfigUpdater pulls.
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * GET /h5/bridge.html: a page whose script asks the bridge (named "android") for the money counts,
 * registers its back-key callback and asks the game to jump to page 1. GET /cloud/config: the
 * cloud config as set in {@link #cloudConfig} (sections of keys, or of data lists). Every request
 * path is kept in {@link #requests}.
 */
public class WebServer extends LocalHttpServer {
    public static final String BRIDGE_PAGE = "<html><body><script>\n"
            + "function onBack() { android.closeWebView(); }\n"
            + "var money = JSON.parse(android.queryMoney());\n"
            + "document.body.innerText = 'coins ' + money.m + ', lives ' + money.l + ', diamonds ' + money.d;\n"
            + "android.registerReturnKeyCallback('onBack');\n"
            + "android.hideWaitingView();\n"
            + "android.gotoPage(1, '');\n"
            + "</script></body></html>";

    public volatile String cloudConfig = "{}";
    public final List<String> requests = new CopyOnWriteArrayList<>();

    /** Starts on 127.0.0.1 with a free port and returns the base URL, ending with "/". */
    public String start() throws IOException {
        return listen(this::handle) + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        if (path.equals("/h5/bridge.html")) {
            answer(exchange, 200, "text/html", BRIDGE_PAGE);
        } else if (path.equals("/cloud/config")) {
            answer(exchange, 200, "application/json", cloudConfig);
        } else {
            answer(exchange, 404, "text/plain", "not found");
        }
    }

    private static void answer(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        PlatformServer.answer(exchange, status, body);
    }
}
