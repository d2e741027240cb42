/*
 * Tests of the SDK's download pipeline against the test server. They cover flow pages that are
 * stored, reused on 304 and run offline, and resource batches with zip unpacking and version
 * records. They also cover offer redirects that end in a deeplink, an in-app page, an APK install
 * or a timed failure. Flow fetches go through ResourceManager.getAndProcessFile with a
 * FlowRequest.Task whose listener, Outcome, records which callback fired. Batches go through
 * downloadMissingResources with a Batch listener. Offers are opened on the DirectToMarket unit,
 * and the redirect is played in its redirect view 0.
 */
package com.ironsource.mobilcore;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PipelineTest extends SdkTestBase {

    /** Captures what a flow download reports. */
    static final class Outcome extends AdUtils.FlowListener {
        /**
         * These fields are volatile because the callbacks can run on a download thread while
         * waitFor polls on the test thread.
         */
        volatile Boolean complete;
        volatile Integer status;
        volatile Exception error;

        @Override
        void onFileComplete(String fileName, boolean ok) {
            complete = ok;
        }

        @Override
        void onStatusCode(String fileName, int code) {
            status = code;
        }

        @Override
        void onFileError(String fileName, Exception e) {
            error = e;
        }

        /**
         * Any one callback ends the wait; a field left null means that callback never fired, which
         * the tests assert on.
         */
        boolean done() {
            return complete != null || status != null || error != null;
        }
    }

    /** Runs one flow request into a fresh WebView and waits for its outcome. */
    private Outcome fetchFlow(String dir, String flow, WebView view) throws Exception {
        Outcome o = new Outcome();
        // The task loads flow + ".html" from dir into the view with action init and reports to o;
        // the URL comes from AdUtils.resolveUrl, which setup points at the test server.
        ResourceManager.getAndProcessFile(AdUtils.resolveUrl(flow), new FlowRequest.Task(view, dir, flow + ".html", "init", o));
        waitFor("flow outcome", o::done);
        // Idling after the outcome lets posted WebView loads run before the test reads the last
        // loaded URL.
        idle();
        return o;
    }

    @Test
    public void flowIsStoredRunReusedOn304AndRunOffline() throws Exception {
        MobileCore.init(app, "hash-flow", MobileCore.LOG_TYPE.DEBUG, MobileCore.AD_UNITS.DIRECT_TO_MARKET);
        DirectToMarketUnit unit = DirectToMarketUnit.getInstance();
        File stored = new File(unit.cacheDir, "directToMarket.html");
        String url = "file://" + stored.getPath() + "?action=init";
        // Init downloads and runs the flow by itself; the test waits until the unit's flow view
        // has loaded the stored file.
        waitFor("flow run", () -> {
            try {
                return url.equals(shadowOf(flowView(unit)).getLastLoadedUrl());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8).contains("flow page"));

        // 304: the stored file (marked here) runs as it is.
        Files.write(stored.toPath(), "stored".getBytes(StandardCharsets.UTF_8));
        // The stored file now holds a marker. On 304 the fetch completes, loads the same URL, and
        // the marker survives, which shows the stored copy was run unchanged.
        WebView view = new WebView(app);
        assertEquals(Boolean.TRUE, fetchFlow(unit.cacheDir, "directToMarket", view).complete);
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        assertEquals("stored", new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8));
        // Two requests: one made by init and one made by this fetch.
        assertEquals(2, server.requestCount("flows/directToMarket.html"));

        // A flow the server does not have and none stored: the status reaches the listener.
        Outcome missing = fetchFlow(unit.cacheDir, "missing", new WebView(app));
        // With no stored copy, the 404 reaches only onStatusCode, and complete stays null.
        assertEquals(Integer.valueOf(404), missing.status);
        assertNull(missing.complete);

        // Server down: the stored flow still runs; with none stored the error is reported.
        server.stop();
        // With the server stopped, the stored copy still completes and loads the same URL.
        view = new WebView(app);
        assertEquals(Boolean.TRUE, fetchFlow(unit.cacheDir, "directToMarket", view).complete);
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        // A new empty folder holds no stored flow, so the offline fetch ends with only an error
        // and the view loads nothing.
        File empty = new File(app.getFilesDir(), "none");
        empty.mkdirs();
        view = new WebView(app);
        Outcome offline = fetchFlow(empty.getPath(), "directToMarket", view);
        assertTrue(offline.error != null && offline.complete == null);
        assertNull(shadowOf(view).getLastLoadedUrl());
    }

    /**
     * Synchronized because the listener can be called from a download thread while the test polls;
     * get returns a copy.
     */
    private static final class Batch implements Analytics.ResourcesListener {
        final List<Boolean> calls = new ArrayList<>();

        @Override
        public synchronized void onResourcesReady(boolean ok) {
            calls.add(ok);
        }

        synchronized List<Boolean> get() {
            return new ArrayList<>(calls);
        }
    }

    /**
     * Wraps the items as {"data":[...]} after putting the server URL in place of {base}, passes
     * dir as both path arguments, and waits for the listener's first call.
     */
    private Batch download(String data, File dir) throws Exception {
        Batch b = new Batch();
        ResourceManager.downloadMissingResources(new JSONObject("{\"data\":[" + data.replace("{base}", server.baseUrl()) + "]}"),
                dir.getPath(), dir.getPath(), b);
        waitFor("batch listener", () -> !b.get().isEmpty());
        return b;
    }

    @Test
    public void resourceBatchStoresUnpacksAndRecords() throws Exception {
        MobileCore.init(app, "hash-res", MobileCore.LOG_TYPE.DEBUG);
        File dir = new File(app.getFilesDir(), "batch");
        dir.mkdirs();
        // A zip item and an image item at version 2, neither marked optional.
        String items = "{\"id\":\"anim1\",\"type\":\"zip\",\"filename\":\"anim1.zip\",\"location\":\"{base}res/anim1.zip\",\"version\":\"1\"},"
                + "{\"id\":\"close\",\"type\":\"image\",\"filename\":\"close.png\",\"location\":\"{base}res/close.png\",\"version\":\"2\"}";
        // An item marked mandatory false that the server lacks must not fail the batch and must
        // not be recorded.
        String optional404 = ",{\"id\":\"gone\",\"type\":\"image\",\"filename\":\"gone.png\",\"location\":\"{base}res/gone.png\",\"version\":\"1\",\"mandatory\":false}";

        // The batch succeeds: the image is stored, the zip's entries are unpacked under anim1, and
        // each item's version is saved in preferences under its id.
        assertEquals(Boolean.TRUE, download(items + optional404, dir).get().get(0));
        assertTrue(new File(dir, "close.png").length() > 0);
        assertTrue(new File(dir, "anim1/idle/1.png").isFile());
        assertTrue(new File(dir, "anim1/drawable-mdpi/bg.9.png").isFile());
        assertEquals("1", Analytics.getPreferences().getString("anim1", null));
        assertEquals("2", Analytics.getPreferences().getString("close", null));
        assertFalse(Analytics.getPreferences().contains("gone"));

        // Stored at the same version: ready at once, nothing fetched again.
        assertEquals(Boolean.TRUE, download(items, dir).get().get(0));
        // Still one request for close.png, because the stored version matched and nothing was
        // fetched again.
        assertEquals(1, server.requestCount("res/close.png"));

        // A mandatory item the server lacks fails the batch.
        String mandatory404 = ",{\"id\":\"gone2\",\"type\":\"image\",\"filename\":\"gone2.png\",\"location\":\"{base}res/gone2.png\",\"version\":\"1\"}";
        // Removing close's record makes it missing again; the server lacks the mandatory gone2, so
        // the whole batch reports false.
        Analytics.getPreferences().edit().remove("close").commit();
        assertEquals(Boolean.FALSE, download(items + mandatory404, dir).get().get(0));
    }

    private String click(String target) throws Exception {
        // The click URL carries the URL-encoded final target as its to parameter.
        return server.baseUrl() + "click?to=" + URLEncoder.encode(target, "UTF-8");
    }

    /** Opens an offer through the started unit's redirect view 0 and plays the page load. */
    private WebView open(DirectToMarketUnit unit, Activity activity, String type, String click, BaseFlowBasedAdUnit.TriggerOptions o)
            throws Exception {
        // The offer carries type, click URL, app id and an aff URL with aff, appid and campaign_id
        // query parameters.
        JSONObject offer = new JSONObject().put("type", type).put("click", click).put("appId", "com.example.one")
                .put("aff", server.baseUrl() + "?aff=A1&appid=com.example.one&campaign_id=C1");
        unit.openOfferWithOptions(activity, offer, "fid", "fname", o);
        // Only redirect view 0 is used; playRedirect then runs the click's page loads in it.
        WebView view = unit.redirectWebViews.get(0);
        PageStub.playRedirect(view);
        idle();
        return view;
    }

    /**
     * Depth-first search that returns the first view of the given type, v itself included, or
     * null.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void offersEndInDeeplinkPageOrApk() throws Exception {
        MobileCore.init(app, "hash-offer", MobileCore.LOG_TYPE.DEBUG, MobileCore.AD_UNITS.DIRECT_TO_MARKET);
        DirectToMarketUnit unit = DirectToMarketUnit.getInstance();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Clears activity starts queued by init, so getNextStartedActivity below returns the
        // offer's intent.
        shadowOf(app).clearNextStartedActivities();

        // Deeplink offer: a final URL with a custom scheme is opened as ACTION_VIEW with that
        // exact URL.
        open(unit, activity, "deeplink", click("myapp://open?x=1"), null);
        Intent deeplink = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, deeplink.getAction());
        assertEquals("myapp://open?x=1", deeplink.getDataString());

        String page = server.baseUrl() + "offerwall.html";
        // cpc offer: the final http page opens in an MCInAppWebView inside the window, checked
        // after half a second.
        open(unit, activity, "cpc", click(page), null);
        idleFor(500);
        MCInAppWebView inApp = find(activity.getWindow().getDecorView(), MCInAppWebView.class);
        assertEquals(page, shadowOf(inApp).getLastLoadedUrl());

        // APK offer: the file is downloaded, and the install intent's data points to a local file
        // with as many bytes as were served.
        byte[] apk = "apk-bytes".getBytes(StandardCharsets.UTF_8);
        server.put("res/app.apk", apk);
        open(unit, activity, "apk_download", click(server.baseUrl() + "res/app.apk"), null);
        // The download runs off the main thread, so the test polls for the install intent.
        waitFor("apk install intent", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(new File(install.getData().getPath()).length() == apk.length);
    }

    @Test
    public void offerWithoutFinalUrlFailsAfterOneSecond() throws Exception {
        MobileCore.init(app, "hash-fail", MobileCore.LOG_TYPE.DEBUG, MobileCore.AD_UNITS.DIRECT_TO_MARKET);
        DirectToMarketUnit unit = DirectToMarketUnit.getInstance();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // One-element array so the onFinish lambda can count calls.
        int[] finished = {0};
        BaseFlowBasedAdUnit.TriggerOptions o = new BaseFlowBasedAdUnit.TriggerOptions();
        o.onFinish = () -> finished[0]++;

        // Market offer whose click URL is a page with no redirect to a final URL.
        open(unit, activity, "market", server.baseUrl() + "offerwall.html", o);
        // Right after the load there is no failure yet: no toast, and onFinish not called.
        assertEquals(0, finished[0]);
        assertNull(ShadowToast.getTextOfLatestToast());
        // One second later the failure toast shows and onFinish has run exactly once.
        idleFor(1000);
        assertEquals("Failed to open url", ShadowToast.getTextOfLatestToast());
        assertEquals(1, finished[0]);
    }
}
