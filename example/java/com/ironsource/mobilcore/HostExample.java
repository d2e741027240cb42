// Runs the example host app (HostActivity) under Robolectric against the stand-ins in stubs/ and prints what each call did.
// It sits in the SDK package to reach the package-private stand-ins; its name does not end in Test, so `mvn test` skips it.
// Run: mvn -q test -Dtest=HostExample -Dsurefire.failIfNoSpecifiedTests=false
package com.ironsource.mobilcore;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.mobilcorehost.HostActivity;
import com.example.mobilcorehost.R;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Builds the host Activity under Robolectric and walks every public call in a single test method.
 * The SDK runs real WebViews, background threads and services, so the helpers below drive them by
 * hand: looper idling, polling with waitFor, playing each flow page's script, and running the
 * report services. Output goes to stdout through say().
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /**
     * The Robolectric application. started() and deliverReports() take the activities and services
     * that were started on it.
     */
    private Application app;
    /**
     * Created in run() and stopped in its finally block, so the port is released even when a wait
     * times out.
     */
    private AdServerStub server;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = AdServerStub.start();
        try {
            // This is a relative path, so it resolves against the working directory. The run must
            // start from the project root.
            server.serveFolder(new File("stubs/server"));
            // This must come before the activity is built. onCreate calls MobileCore.init, which
            // reads the server address from the manifest meta-data once (AdUtils.initContext).
            AdServerStub.pointSdkAt(app, server.baseUrl());
            say("ad server stand-in at " + server.baseUrl() + " (meta-data " + AdServerStub.SERVER_URL_KEY + ")");
            // setup() runs onCreate, so init and the event listener are in place when this
            // returns.
            HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
            idleFor(1000); // init starts Stickeez and native ads 1 s later

            // The pages' scripts: each unit's flow page at init, then the interstitial's offerwall page.
            InterstitialUnit wallUnit = InterstitialUnit.getInstance();
            // These are the four flow-based units enabled at init. Each one loads its own flow
            // page, and each page must be played before its unit can become ready.
            BaseFlowBasedAdUnit[] units = {wallUnit, DirectToMarketUnit.getInstance(), StickeezManager.getInstance(), NativeAdsSupport.getInstance()};
            for (BaseFlowBasedAdUnit unit : units) {
                playFlow(unit, "init");
            }
            // This is private state, reached through reflection. field() needs the class that
            // declares the field.
            WebView wall = field(wallUnit, InterstitialUnit.class, "webView");
            // The offerwall page loads only after the interstitial's flow page has run, so it is
            // awaited separately.
            waitFor("offerwall page", () -> shadowOf(wall).getLastLoadedUrl() != null);
            FlowPages.play(wall, server.baseUrl());
            // Native ads are left out here. Their readiness is checked later through the
            // AD_UNIT_READY event in the host log.
            waitFor("ads ready", () -> MobileCore.isInterstitialReady() && MobileCore.isDirectToMarketReady() && MobileCore.isStickeeReady());
            say("ready: interstitial=" + MobileCore.isInterstitialReady() + " directToMarket=" + MobileCore.isDirectToMarketReady()
                    + " stickee=" + MobileCore.isStickeeReady());

            host.showInterstitial();
            idle();
            say("showInterstitial -> shown: " + shown(host));
            // This asks the page script for its offer list and takes the first ad. The offer is
            // then sent back to openOffer under index 0.
            JSONObject offer = new JSONObject(PageStub.call(wall, "getOfferwallJson")).getJSONArray("ads").getJSONObject(0);
            PageStub.call(wall, "openOffer", 0, offer.toString());
            // The click opens redirect view 0. The market intent only appears after its redirects
            // are played.
            playRedirect(wallUnit, 0);
            say("  offer click -> started: " + started() + ", shown: " + shown(host));
            PageStub.call(wall, "close");
            idle();
            say("  close -> shown: " + shown(host));

            host.goToMarket();
            playFlow(DirectToMarketUnit.getInstance(), "show");
            playRedirect(DirectToMarketUnit.getInstance(), 0);
            say("goToMarket -> started: " + started());

            host.showStickee();
            playFlow(StickeezManager.getInstance(), "show");
            say("showStickee -> showing=" + MobileCore.isStickeeShowing() + ", shown: " + shown(host));

            waitFor("native ads ready (AD_UNIT_READY event)", () -> hostLog().contains("event NATIVE_ADS AD_UNIT_READY"));
            NativeAdsAdapter adapter = host.showNativeAds();
            playFlow(NativeAdsSupport.getInstance(), "init"); // a new adapter asks the flow page for a fresh feed
            idleFor(100); // the list lays out its rows
            ListView list = host.findViewById(R.id.host_list);
            StringBuilder ads = new StringBuilder();
            // Only ad rows contain mc_nativeAd_mainTV. Host rows add nothing, so each printed
            // index is the ad's position among the visible children.
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView title = list.getChildAt(i).findViewById(R.id.mc_nativeAd_mainTV);
                ads.append(title == null ? "" : " [" + i + "] " + title.getText());
            }
            say("showNativeAds -> " + (adapter == null ? "no adapter" : adapter.getCount() + " rows for 8 host rows; ads on screen:" + ads));

            // The false flag asks for an external browser, so the result appears as a started
            // activity rather than as a view over the host.
            host.openUrl(server.baseUrl() + "offerwall.html");
            idle();
            say("openUrl -> started: " + started());

            say("host log: " + hostLog());
            // This must run after every call above, because each call may queue more report
            // services.
            deliverReports();
            for (JSONObject r : server.reports()) {
                // optString returns "" for a missing key, so an absent field prints as empty text
                // instead of throwing.
                say("report: " + r.optString("s#ge1%dp1%dys#gT1%dt1%dr1%do1%dps#ge1%dr") + " " + r.optString("action", "") + r.optString("flow", "")
                        + (r.has("result") ? " result=" + r.optString("result") : "") + " " + r.optString("ex", ""));
            }
        } finally {
            server.stop();
        }
    }

    private static void say(String line) {
        // stripTrailing drops the space left over when the last appended part is empty.
        System.out.println(("[example] " + line).stripTrailing());
    }

    /** Views the SDK added over the host's own content, by class and content description. */
    private static String shown(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        StringBuilder s = new StringBuilder();
        // Child 0 of the decor view is the host's own content. The loop starts at 1 so that only
        // views the SDK added are listed.
        for (int i = 1; i < decor.getChildCount(); i++) {
            View v = decor.getChildAt(i);
            s.append(v.getClass().getSimpleName()).append(v.getContentDescription() == null ? "" : "(" + v.getContentDescription() + ")").append(' ');
        }
        return s.length() == 0 ? "nothing" : s.toString().trim();
    }

    private static List<String> hostLog() {
        // The tag matches HostActivity.TAG. The log keeps growing during the run, so checks on it
        // see every earlier event.
        return ShadowLog.getLogsForTag("HostActivity").stream().map(l -> l.msg).toList();
    }

    private String started() {
        StringBuilder s = new StringBuilder();
        // getNextStartedActivity removes each intent it returns. Each call therefore reports only
        // the activities started since the previous call.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            s.append(i.getAction()).append(' ').append(i.getData()).append("; ");
        }
        return s.length() == 0 ? "nothing" : s.toString();
    }

    // What a WebView would do on its own: the flow page's script, and an offer's redirects in redirect view i.
    private void playFlow(BaseFlowBasedAdUnit unit, String action) throws Exception {
        // The flow view may not exist yet, and it may still show an older page. The action check
        // makes sure the page for this step has loaded before it is played.
        waitFor(unit.getClass().getSimpleName() + " flow page " + action,
                () -> flowView(unit) != null && action.equals(PageStub.action(flowView(unit))));
        FlowPages.play(flowView(unit), server.baseUrl());
        idle();
    }

    private static WebView flowView(BaseFlowBasedAdUnit unit) {
        try {
            // Checked exceptions are wrapped because this helper is called inside BooleanSupplier
            // lambdas, which cannot throw them.
            return field(unit, BaseFlowBasedAdUnit.class, "flowWebView");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void playRedirect(BaseFlowBasedAdUnit unit, int i) {
        // The first idle lets the click create the redirect view at index i. The one-second idle
        // afterwards runs the delayed work the redirects post.
        idle();
        PageStub.playRedirect(unit.redirectWebViews.get(i));
        idleFor(1000);
    }

    /** Runs the report services the SDK started, as Android would, until the server has them all. */
    private void deliverReports() throws InterruptedException {
        int sent = 0;
        // Started services are taken off the queue one by one. Only MobileCoreReport intents are
        // handled, and onHandleIntent is called directly on the calling thread.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (MobileCoreReport.class.getName().equals(i.getComponent().getClassName())) {
                Robolectric.buildService(MobileCoreReport.class, i).create().get().onHandleIntent(i);
                sent++;
            }
        }
        // This is a final copy of the count, because the lambda cannot capture the changing sent
        // variable. The check uses >= so that reports already delivered earlier still count.
        final int expected = sent;
        waitFor("reports", () -> server.reports().size() >= expected);
    }

    private static void idle() {
        // This runs every task already due on the main looper, without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        // This moves the main looper's clock forward by ms and runs the tasks posted with delays
        // up to then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        // Up to 500 tries, with a 20 ms real sleep after each, gives about 10 s of waiting. The
        // real sleep lets background threads progress, and the idle() before each check lets their
        // posted results run.
        for (int i = 0; i < 500; i++) {
            idle();
            if (cond.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    private static <T> T field(Object owner, Class<?> cls, String name) throws Exception {
        // getDeclaredField sees only fields declared on cls itself, not inherited ones. The caller
        // must pass the declaring class.
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        // The cast is unchecked. A wrong type fails with ClassCastException where the caller
        // assigns the result.
        @SuppressWarnings("unchecked") T v = (T) f.get(owner);
        return v;
    }
}
