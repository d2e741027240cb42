/*
 * Robolectric tests for the direct-to-market unit. Its flow page is played to load a feed and make
 * the unit ready. Each directToMarket call then loads the next offer's appId into the flow view,
 * and the show flow plus the click redirect must start a market intent and schedule install
 * tracking. The tests also cover offers without an appId, the limited refreshes of an empty feed,
 * and a page that is not allowed.
 */
package com.ironsource.mobilcore;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DirectToMarketTest extends SdkTestBase {

    // InstallationTracker's package extra, used as written
    private static final String PACKAGE_EXTRA = "s#ge1%dms#ga1%dns#g_s#ges#ggs#ga1%dks#gcs#ga1%dps#g_s#ga1%dr1%dt1%dxs#ge";

    @Test
    public void feedMakesReadyAndEachCallOpensNextOfferInMarket() throws Exception {
        MobileCore.init(app, "dev-hash-dtm", MobileCore.LOG_TYPE.DEBUG, MobileCore.AD_UNITS.DIRECT_TO_MARKET);
        List<AdUnitEventListener.EVENT_TYPE> events = new ArrayList<>();
        MobileCore.setAdUnitEventListener((unit, event) -> {
            if (unit == MobileCore.AD_UNITS.DIRECT_TO_MARKET) {
                events.add(event);
            }
        });
        // An array, so the listener lambda can count calls.
        int[] readyCalls = {0};
        MobileCore.setDirectToMarketReadyListener(unit -> readyCalls[0]++);
        // The unit is not ready before the init flow has delivered a feed.
        assertFalse(MobileCore.isDirectToMarketReady());

        DirectToMarketUnit unit = DirectToMarketUnit.getInstance();
        playFlow(unit, "init");
        assertTrue(MobileCore.isDirectToMarketReady());
        // The ready listener has fired once, on the first ready.
        assertEquals(1, readyCalls[0]);
        assertTrue(events.contains(AdUnitEventListener.EVENT_TYPE.AD_UNIT_READY));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        openOffer(unit, activity, "com.example.one");
        // an offer still in progress blocks a new call for 1000 ms after it finishes
        MobileCore.directToMarket(activity);
        // The flow view still holds the first offer, so the second call did nothing.
        assertEquals("com.example.one", PageStub.param(flowView(unit), "appId"));
        // Waits out the 1000 ms block before the next call.
        idleFor(1000);
        openOffer(unit, activity, "com.example.two");
        idleFor(1000);

        // every offer used: the flow runs init again and the new feed starts over, also without an activity
        playFlow(unit, "init");
        openOffer(unit, null, "com.example.one");
        // The listener is not called again when the new feed makes the unit ready.
        assertEquals(1, readyCalls[0]);
    }

    /** One directToMarket call played through the flow page and the click redirect; checks the market intent and the install tracking. */
    private void openOffer(DirectToMarketUnit unit, Activity activity, String appId) throws Exception {
        // Without an activity, the no-argument call is used.
        if (activity != null) {
            MobileCore.directToMarket(activity);
        } else {
            MobileCore.directToMarket();
        }
        assertEquals(appId, PageStub.param(flowView(unit), "appId"));
        playFlow(unit, "show");
        // The first redirect view plays the click redirect, which ends in the market intent read
        // below.
        PageStub.playRedirect(unit.redirectWebViews.get(0));

        Intent market = shadowOf(app).getNextStartedActivity();
        assertNotNull("no market intent for " + appId, market);
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + appId, market.getDataString());

        // tracked with the flow the page's init(flow, flowId) named
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        boolean tracked = false;
        // Looks through all pending alarms for one aimed at InstallationTracker with this app id
        // and the directToMarket flow.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            tracked |= InstallationTracker.class.getName().equals(i.getComponent().getClassName())
                    && appId.equals(i.getStringExtra(PACKAGE_EXTRA))
                    && "directToMarket".equals(i.getStringExtra("com.ironsource.mobilecore.MobileCoreReport_extra_flow"));
        }
        assertTrue("no install tracking for " + appId, tracked);
    }

    @Test
    public void offerWithoutAppIdRunsNoFlowAndFreesNextCall() throws Exception {
        // The first ad has no appId; the second has one.
        server.put("feeds/directToMarket.json", "{\"ads\": [{\"type\": \"market\", \"click\": \"x\"},"
                + " {\"appId\": \"com.example.two\", \"type\": \"market\", \"click\": \"x\"}]}");
        MobileCore.init(app, "dev-hash-dtm", MobileCore.LOG_TYPE.DEBUG, MobileCore.AD_UNITS.DIRECT_TO_MARKET);
        DirectToMarketUnit unit = DirectToMarketUnit.getInstance();
        playFlow(unit, "init");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MobileCore.directToMarket(activity);
        // The offer without an appId leaves the flow view at init, so no show flow ran for it.
        assertEquals("init", PageStub.action(flowView(unit)));
        MobileCore.directToMarket(activity);
        // The next call is not blocked and loads the second offer.
        assertEquals("com.example.two", PageStub.param(flowView(unit), "appId"));
    }

    @Test
    public void emptyFeedRefreshedThreeTimesAndNotAllowedStaysNotReady() throws Exception {
        // A feed with no ads, so the unit never becomes ready.
        server.put("feeds/directToMarket.json", "{\"ads\": []}");
        MobileCore.init(app, "dev-hash-dtm", MobileCore.LOG_TYPE.DEBUG, MobileCore.AD_UNITS.DIRECT_TO_MARKET);
        DirectToMarketUnit unit = DirectToMarketUnit.getInstance();

        // the first feed and three refreshes; the page is marked left after each feed so a refresh shows as a new init load
        for (int feed = 1; feed <= 4; feed++) {
            WebView view = flowView(unit);
            waitFor("flow init " + feed, () -> "init".equals(PageStub.action(view)));
            // FlowPages.play serves the page from the test server, and idle lets any refresh start
            // before the next round.
            FlowPages.play(view, server.baseUrl());
            view.loadUrl("about:blank");
            idle();
        }
        idleFor(1000);
        // After the fourth feed nothing loads into the view within 1000 ms, so refreshes stop at
        // three.
        assertNull("a fourth refresh ran", PageStub.action(flowView(unit)));
        assertFalse(MobileCore.isDirectToMarketReady());

        // a page that is not allowed leaves the unit not ready for good, even if a feed follows
        PageStub.call(flowView(unit), "processNotAllowed");
        PageStub.call(flowView(unit), "processFeed", "{\"ads\": [{\"appId\": \"com.example.one\", \"type\": \"market\", \"click\": \"x\"}]}");
        assertFalse(MobileCore.isDirectToMarketReady());
    }
}
