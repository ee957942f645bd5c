/*
 * Registers a canned reply per path on a JDK HttpServer bound to a free port, records the path of
 * each request it answers, and serves until closed.
 */
package com.renvanor.avc;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A web server on this machine's loopback address that answers the tests' paths.
 */
final class WebServer implements AutoCloseable {
    /**
     * The handler adds on the server's thread while tests read on theirs, so the list is
     * synchronized; it holds the registered path, not the full request URI.
     */
    final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer server;

    WebServer() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
    }

    WebServer serve(final String path, final int code, final String type, final byte[] body) {
        server.createContext(path, exchange -> {
            requests.add(path);
            exchange.getResponseHeaders().set("Content-Type", type);
            // A length of -1 tells HttpServer there is no body, as with the 404's empty array.
            exchange.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Stops at once, with no delay for exchanges still in progress.
        server.stop(0);
    }
}
