package com.ironsource.mobilcore;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Host side of every test: a fresh SDK process state, the ad server stand-in with stubs/server, and the SDK pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    // The SDK's process-wide state; a real host gets it fresh with each process.
    private static final String[][] STATICS = {
            {"MobileCore", "enabledAdUnits", "sInitialized", "sUIHandler", "sAppContext", "mAdUnitEventListener", "devHash", "userProperties", "debugLogger"},
            {"AdUtils", "appContext", "serverUrl", "reportedMethods"}, {"Analytics", "pendingUnits"}, {"AppIdentity", "instance"},
            {"DirectToMarketUnit", "instance"}, {"FeedLoader", "instance"}, {"InterstitialUnit", "instance"}, {"StickeezManager", "sInstance"},
            {"NativeAdsSupport", "sInstance", "mBitmapCache"}, {"FlowTimer", "startTimes", "durations"},
            {"FrequencyCaps", "sAdUnitsToTimeWhenAvailable"}, {"NativeAdViews", "googlePlayBadgeDisabled"}, {"AnimationLoader", "sProgressDialog"}};

    /** The extra keys that MobileCoreReport sends as written: the report type and the developer hash. */
    static final String TYPE = "s#ge1%dp1%dys#gT1%dt1%dr1%do1%dps#ge1%dr";
    static final String HASH = "1%dns#ge1%dk1%do1%dt";

    protected Application app;
    protected AdServerStub server;

    /**
     * The order matters. The statics are cleared before anything touches the SDK, and the server
     * address is set before any test calls init.
     */
    @Before
    public void startHost() throws Exception {
        resetProcessState();
        app = RuntimeEnvironment.getApplication();
        server = AdServerStub.start();
        server.serveFolder(new File("stubs/server"));
        AdServerStub.pointSdkAt(app, server.baseUrl());
    }

    /** A new process of the same app: the SDK's statics are fresh, the app's files and preferences stay. */
    static void resetProcessState() throws Exception {
        // A listed field must be a collection, a map, an object or a boolean. A static final field
        // cannot be set through reflection, and null cannot be set into a non-boolean primitive.
        for (String[] c : STATICS) {
            // Names are relative to this package; getDeclaredField finds only fields declared in
            // that class, not inherited ones.
            Class<?> cls = Class.forName("com.ironsource.mobilcore." + c[0]);
            for (int i = 1; i < c.length; i++) {
                Field f = cls.getDeclaredField(c[i]);
                f.setAccessible(true);
                Object v = f.get(null);
                // Collections and maps are emptied in place, so anyone holding the same object
                // sees the reset too.
                if (v instanceof Collection) {
                    ((Collection<?>) v).clear();
                } else if (v instanceof Map) {
                    ((Map<?, ?>) v).clear();
                } else {
                    // Field.set unboxes Boolean.FALSE for a primitive boolean field.
                    f.set(null, f.getType() == boolean.class || f.getType() == Boolean.class ? Boolean.FALSE : null);
                }
            }
        }
    }

    @After
    public void stopServer() {
        // Each test gets a new server on a new port.
        server.stop();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles the main looper until cond holds (background downloads finish on their own threads). */
    static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        // At most 500 rounds of 20 ms sleep, about ten seconds plus the idle time, before the test
        // fails.
        for (int i = 0; i < 500; i++) {
            // Idling first runs the main-thread callbacks that finished downloads posted, so cond
            // can see their effect.
            idle();
            if (cond.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    static <T> T field(Object owner, Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        // The cast is unchecked, so a wrong T fails only where the caller uses the value.
        @SuppressWarnings("unchecked") T v = (T) f.get(owner);
        return v;
    }

    static WebView flowView(BaseFlowBasedAdUnit unit) throws Exception {
        return field(unit, BaseFlowBasedAdUnit.class, "flowWebView");
    }

    /** Waits for the unit's flow page to be loaded, then plays its script. */
    void playFlow(BaseFlowBasedAdUnit unit, String action) throws Exception {
        waitFor("flow page " + action, () -> {
            try {
                return action.equals(PageStub.action(flowView(unit)));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        FlowPages.play(flowView(unit), server.baseUrl());
        idle();
    }

    /** Runs the report services the SDK started, as Android would, and returns all reports the server received. */
    List<JSONObject> deliverReports() throws InterruptedException {
        // Counts the reports already received, then expects one more for each report service run
        // here.
        int total = server.reports().size();
        Intent i;
        // Robolectric records started services without running them. Report services are run by
        // hand; any other service is taken off the queue and dropped.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (MobileCoreReport.class.getName().equals(i.getComponent().getClassName())) {
                Robolectric.buildService(MobileCoreReport.class, i).create().get().onHandleIntent(i);
                total++;
            }
        }
        final int expected = total;
        waitFor("reports", () -> server.reports().size() >= expected);
        return server.reports();
    }
}
