// Stand-in for the flow pages' scripts and for a WebView's own page loading: Robolectric's WebView runs no JavaScript,
// loads nothing and fires no WebViewClient callback, so the host calls the page's bridge and plays redirects with these primitives.
package com.ironsource.mobilcore;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

final class PageStub {

    private static final int MAX_REDIRECTS = 10;
    private static final int TIMEOUT_MS = 10000;

    private PageStub() {
    }

    /** Calls the view's JsBridge as the page's script would: bridge.call(method, JSON array of args). */
    static String call(WebView view, String method, Object... args) {
        Object bridge = shadowOf(view).getJavascriptInterface(JsBridge.INTERFACE_NAME);
        if (bridge == null) {
            throw new IllegalStateException("no " + JsBridge.INTERFACE_NAME + " interface on " + view);
        }
        String argsJson;
        try {
            argsJson = new JSONArray(args == null ? new Object[0] : args).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException("arguments of " + method + " do not make a JSON array", e);
        }
        return ((JsBridge) bridge).call(method, argsJson);
    }

    /** The "action" query parameter of the view's last loaded URL (e.g. init, show). */
    static String action(WebView view) {
        return param(view, "action");
    }

    /** Any query parameter of the view's last loaded URL (e.g. appId), or null. */
    static String param(WebView view, String name) {
        String url = shadowOf(view).getLastLoadedUrl();
        if (url == null) {
            return null;
        }
        int hash = url.indexOf('#');
        if (hash >= 0) {
            url = url.substring(0, hash);
        }
        int q = url.indexOf('?');
        return q < 0 ? null : AdServerStub.queryParameter(url.substring(q + 1), name);
    }

    /** HTTP GET of url as UTF-8 text; an answer other than 2xx is an IOException. */
    static String fetch(String url) throws IOException {
        HttpURLConnection c = open(url);
        try {
            int code = c.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            try (InputStream in = c.getInputStream()) {
                return new String(AdServerStub.readAll(in), StandardCharsets.UTF_8);
            }
        } finally {
            c.disconnect();
        }
    }

    /**
     * Loads the view's last loaded URL as a WebView would, without following redirects itself: onPageStarted for each URL
     * it requests, shouldOverrideUrlLoading for each Location (stops if it answers true; follows http(s) if false),
     * onPageFinished for the final answer, onReceivedError when the request fails.
     */
    static void playRedirect(WebView view) {
        WebViewClient client = shadowOf(view).getWebViewClient();
        String url = shadowOf(view).getLastLoadedUrl();
        if (client == null || url == null) {
            throw new IllegalStateException("view has no WebViewClient or no loaded URL: " + view);
        }
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            client.onPageStarted(view, url, null);
            String location;
            HttpURLConnection c = null;
            try {
                c = open(url);
                c.setInstanceFollowRedirects(false);
                int code = c.getResponseCode();
                // An HTTP error status still ends in onPageFinished here; unlike a WebView on API
                // 23 and later, no onReceivedHttpError is fired.
                if (code < 300 || code > 399 || c.getHeaderField("Location") == null) {
                    drain(c);
                    client.onPageFinished(view, url);
                    return;
                }
                location = resolve(url, c.getHeaderField("Location"));
            } catch (IOException e) {
                // Every failure is reported as ERROR_CONNECT, whereas a WebView uses codes such as
                // ERROR_HOST_LOOKUP or ERROR_TIMEOUT.
                client.onReceivedError(view, WebViewClient.ERROR_CONNECT, String.valueOf(e.getMessage()), url);
                return;
            } finally {
                if (c != null) {
                    c.disconnect();
                }
            }
            if (client.shouldOverrideUrlLoading(view, location)) {
                return;
            }
            if (!isHttp(location)) {
                client.onReceivedError(view, WebViewClient.ERROR_UNSUPPORTED_SCHEME, "Unsupported scheme", location);
                return;
            }
            url = location;
        }
        client.onReceivedError(view, WebViewClient.ERROR_REDIRECT_LOOP, "Too many redirects", url);
    }

    private static HttpURLConnection open(String url) throws IOException {
        // Requests use HttpURLConnection's defaults, not the WebView's cookies or user agent.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(TIMEOUT_MS);
        c.setReadTimeout(TIMEOUT_MS);
        return c;
    }

    private static String resolve(String base, String location) throws IOException {
        // market://, intent:, http://... stand as they are; a relative Location is resolved against the requested URL
        return location.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*") ? location : new URL(new URL(base), location).toString();
    }

    private static boolean isHttp(String url) {
        String lower = url.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    private static void drain(HttpURLConnection c) throws IOException {
        InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
        if (in != null) {
            try (InputStream body = in) {
                AdServerStub.readAll(body);
            }
        }
    }
}
