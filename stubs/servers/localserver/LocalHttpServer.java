// Test support: the start and stop that the local HTTP servers share (JDK server on 127.0.0.1).
package localserver;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

abstract class LocalHttpServer {
    private HttpServer server;

    /** Serves every path with handler on a free port; returns the base URL, without a "/" at the end. */
    String listen(HttpHandler handler) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
