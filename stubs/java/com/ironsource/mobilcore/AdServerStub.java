// Stand-in for the ad server: serves flow pages, feeds and resource files, redirects click URLs and takes in reports,
// over plain HTTP on 127.0.0.1 on a port chosen at start. Also points the SDK at it through the host manifest meta-data.
package com.ironsource.mobilcore;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Binds to port 0 so the system picks a free port, which baseUrl reads back. Each request is
 * counted under its path, leading slash dropped, before handle dispatches it: a POST to report is
 * parsed as JSON and kept (400 if unparseable), any other non-GET gets 405, a GET of click answers
 * 302 to its "to" parameter, and other GETs look up the files map, giving 404, 304 when
 * If-Modified-Since is not older than the stored second, or 200 with Last-Modified. pointSdkAt
 * writes the meta-data into both ApplicationInfo objects when they differ, then checks the package
 * manager returns it.
 */
final class AdServerStub {

    static final String SERVER_URL_KEY = "com.ironsource.mobilcore.SERVER_URL";

    private static final class Served {
        final byte[] body;
        final long lastModifiedSeconds;

        Served(byte[] body, long lastModifiedSeconds) {
            this.body = body;
            this.lastModifiedSeconds = lastModifiedSeconds;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, Served> files = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> counts = new ConcurrentHashMap<>();
    private final List<JSONObject> reports = new ArrayList<>();

    private AdServerStub(HttpServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    static AdServerStub start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        ExecutorService executor = Executors.newCachedThreadPool();
        AdServerStub stub = new AdServerStub(server, executor);
        server.createContext("/", stub::handle);
        server.setExecutor(executor);
        server.start();
        return stub;
    }

    String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Serves body at path (relative to baseUrl(), e.g. "feeds/dtm.json"); its Last-Modified is the time of this call. */
    void put(String path, byte[] body) {
        String key = strip(path);
        long now = System.currentTimeMillis() / 1000;
        Served old = files.get(key);
        // A replaced file must look newer than the one it replaces, even within the same second.
        if (old != null && now <= old.lastModifiedSeconds) {
            now = old.lastModifiedSeconds + 1;
        }
        files.put(key, new Served(body.clone(), now));
    }

    void put(String path, String body) {
        put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Serves every file under root at its relative path; "{base}" in .json and .html files becomes baseUrl(). */
    void serveFolder(java.io.File root) throws IOException {
        java.nio.file.Path top = root.toPath();
        try (java.util.stream.Stream<java.nio.file.Path> walk = java.nio.file.Files.walk(top)) {
            for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) walk.filter(java.nio.file.Files::isRegularFile)::iterator) {
                byte[] body = java.nio.file.Files.readAllBytes(f);
                String name = top.relativize(f).toString().replace('\\', '/');
                if (name.endsWith(".json") || name.endsWith(".html")) {
                    body = new String(body, StandardCharsets.UTF_8).replace("{base}", baseUrl()).getBytes(StandardCharsets.UTF_8);
                }
                put(name, body);
            }
        }
    }

    /** The JSON objects POSTed to "report", in the order received. */
    List<JSONObject> reports() {
        synchronized (reports) {
            return new ArrayList<>(reports);
        }
    }

    /** How many requests (any method, any answer) reached path. */
    int requestCount(String path) {
        AtomicInteger n = counts.get(strip(path));
        return n == null ? 0 : n.get();
    }

    private static String strip(String path) {
        return path.startsWith("/") ? path.substring(1) : path;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = strip(ex.getRequestURI().getPath());
            counts.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
            String method = ex.getRequestMethod();
            if ("POST".equals(method) && "report".equals(path)) {
                handleReport(ex);
            } else if (!"GET".equals(method)) {
                send(ex, 405, null, null);
            } else if ("click".equals(path)) {
                handleClick(ex);
            } else {
                handleFile(ex, path);
            }
        } finally {
            ex.close();
        }
    }

    private void handleReport(HttpExchange ex) throws IOException {
        String text = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        JSONObject report;
        try {
            report = new JSONObject(text);
        } catch (JSONException e) {
            send(ex, 400, null, null);
            return;
        }
        synchronized (reports) {
            reports.add(report);
        }
        send(ex, 200, null, null);
    }

    private void handleClick(HttpExchange ex) throws IOException {
        String target = queryParameter(ex.getRequestURI().getRawQuery(), "to");
        if (target == null) {
            send(ex, 400, null, null);
            return;
        }
        ex.getResponseHeaders().set("Location", target);
        send(ex, 302, null, null);
    }

    private void handleFile(HttpExchange ex, String path) throws IOException {
        Served file = files.get(path);
        if (file == null) {
            send(ex, 404, null, null);
            return;
        }
        String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
        if (since != null) {
            try {
                long sinceSeconds = ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond();
                if (file.lastModifiedSeconds <= sinceSeconds) {
                    send(ex, 304, null, null);
                    return;
                }
            } catch (DateTimeParseException ignored) {
                // an unreadable date is ignored, as HTTP says
            }
        }
        ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                Instant.ofEpochSecond(file.lastModifiedSeconds).atZone(ZoneOffset.UTC)));
        send(ex, 200, contentType(path), file.body);
    }

    private static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        if (body == null || body.length == 0) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String path) {
        if (path.endsWith(".html")) {
            return "text/html; charset=utf-8";
        } else if (path.endsWith(".json")) {
            return "application/json; charset=utf-8";
        } else if (path.endsWith(".zip")) {
            return "application/zip";
        } else if (path.endsWith(".png")) {
            return "image/png";
        } else if (path.endsWith(".jpg")) {
            return "image/jpeg";
        }
        return "application/octet-stream";
    }

    static String queryParameter(String rawQuery, String name) {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (name.equals(URLDecoder.decode(key, StandardCharsets.UTF_8))) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Sets the host manifest meta-data the SDK reads its server address from, at run time, through Robolectric's
     * package manager shadow; reads it back through the package manager and fails if it is not there.
     */
    static void pointSdkAt(Context app, String baseUrl) {
        PackageManager pm = app.getPackageManager();
        String pkg = app.getPackageName();
        ApplicationInfo info = shadowOf(pm).getInternalMutablePackageInfo(pkg).applicationInfo;
        putMeta(info, baseUrl);
        ApplicationInfo own = app.getApplicationInfo();
        if (own != info) {
            putMeta(own, baseUrl);
        }
        String back;
        try {
            Bundle meta = pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA).metaData;
            back = meta == null ? null : meta.getString(SERVER_URL_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("package " + pkg + " not known to the package manager", e);
        }
        if (!baseUrl.equals(back)) {
            throw new IllegalStateException("meta-data " + SERVER_URL_KEY + " reads back as " + back + ", not " + baseUrl);
        }
    }

    private static void putMeta(ApplicationInfo info, String baseUrl) {
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putString(SERVER_URL_KEY, baseUrl);
    }
}
