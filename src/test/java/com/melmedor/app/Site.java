/*
 * Serves byte arrays from files by request path over HTTP on a loopback port. It answers Range
 * requests with 206 and a Content-Range header unless ranges is off. Test threads and the server's
 * pool share these fields, hence the volatile and concurrent types.
 */
package com.melmedor.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** A download site on 127.0.0.1 that answers Range requests with 206, unless told to ignore them. */
final class Site implements AutoCloseable {
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * When false, any Range header is ignored and the whole body goes out with 200.
     */
    volatile boolean ranges = true;
    /** While set, every answer waits for it. */
    volatile CountDownLatch hold;
    /**
     * Opened by the first request, so a test can wait until the client has connected.
     */
    final CountDownLatch requested = new CountDownLatch(1);
    final AtomicInteger rangeAnswers = new AtomicInteger();
    private final HttpServer server;

    Site() throws IOException {
        // Port 0 takes any free port; url reads the real one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool, so a request stalled on hold does not block other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::answer);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void answer(HttpExchange x) throws IOException {
        requested.countDown();
        try {
            if (hold != null) hold.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        byte[] body = files.get(x.getRequestURI().getPath());
        if (body == null) { x.sendResponseHeaders(404, -1); x.close(); return; }
        String range = x.getRequestHeaders().getFirst("Range");
        int from = 0, to = body.length - 1, code = 200;
        if (ranges && range != null) {
            // Expects the form bytes=from-to, and the end is clamped to the body. For example,
            // bytes=0-1048575 on a 300,000-byte body serves bytes 0 to 299999.
            String[] r = range.substring("bytes=".length()).split("-");
            from = Integer.parseInt(r[0]);
            to = Math.min(to, Integer.parseInt(r[1]));
            code = 206;
            rangeAnswers.incrementAndGet();
            x.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        }
        x.sendResponseHeaders(code, to - from + 1);
        try (OutputStream os = x.getResponseBody()) {
            os.write(body, from, to - from + 1);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
