/*
 * Performs the extractor library's HTTP requests through one lazily created instance that holds
 * one OkHttpClient, with 15 s connect and 30 s read timeouts shared by every call. execute copies
 * the method, URL, body and headers into an OkHttp request, runs it synchronously and hands back
 * the status code with the whole body as a string.
 */
package com.melmedor.app;

import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

/** The extractor library's HTTP requests, performed with OkHttp. */
final class NpDownloader extends Downloader {
    private static NpDownloader instance;

    private final OkHttpClient http = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    private NpDownloader() {
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    static synchronized NpDownloader getInstance() {
        if (instance == null) instance = new NpDownloader();
        return instance;
    }

    @Override
    public Response execute(Request request) throws IOException {
        byte[] data = request.dataToSend();
        // The body is null when there is no data to send, as OkHttp expects for methods such as
        // GET.
        okhttp3.Request.Builder b = new okhttp3.Request.Builder()
                .url(request.url())
                .method(request.httpMethod(), data == null ? null : RequestBody.create(data));
        for (Map.Entry<String, List<String>> h : request.headers().entrySet()) {
            // Drops any value set earlier for this header so that each listed value is sent
            // exactly once, in list order.
            b.removeHeader(h.getKey());
            for (String v : h.getValue()) b.addHeader(h.getKey(), v);
        }
        try (okhttp3.Response r = http.newCall(b.build()).execute()) {
            String body = r.body() == null ? "" : r.body().string();
            // A non-success status is returned as it is, not thrown; the response is closed when
            // the block exits.
            return new Response(r.code(), body);
        }
    }
}
