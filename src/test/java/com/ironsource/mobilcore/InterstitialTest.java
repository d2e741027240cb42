/*
 * Robolectric tests for the interstitial unit, whose offerwall page lives in the unit's webView
 * field. startReady inits the SDK and plays the init flow, then the offerwall page, until the unit
 * is ready and its ready listener has fired once. Each test then shows the wall over an activity.
 * It checks which CallbackResponse types reach the callback and in what order, and whether the
 * wall is still attached.
 */
package com.ironsource.mobilcore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InterstitialTest extends SdkTestBase {

    /**
     * Each callback type is appended here in the order it arrives.
     */
    private final List<CallbackResponse.TYPE> outcomes = new ArrayList<>();
    private final CallbackResponse callback = outcomes::add;
    private int readyCalls;

    private InterstitialUnit unit() {
        return InterstitialUnit.getInstance();
    }

    private StickeezWebView offerwall() throws Exception {
        // Reads the unit's webView field, which holds the offerwall page.
        return field(unit(), InterstitialUnit.class, "webView");
    }

    /** Plays the flow's init page, then the offerwall page it loads, until the unit says it is ready. */
    private void playUntilReady() throws Exception {
        playFlow(unit(), "init");
        // The offerwall page loads only after the init flow has run, so the test waits for that
        // URL before playing it.
        waitFor("offerwall page", () -> {
            try {
                return (server.baseUrl() + "offerwall.html").equals(shadowOf(offerwall()).getLastLoadedUrl());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Playing the offerwall page is what makes the unit ready.
        FlowPages.play(offerwall(), server.baseUrl());
        idle();
    }

    private Activity startReady(MobileCore.AD_UNITS... units) throws Exception {
        MobileCore.init(app, "dev-hash", MobileCore.LOG_TYPE.DEBUG, units);
        MobileCore.setInterstitialReadyListener(unit -> readyCalls++);
        playUntilReady();
        assertTrue(MobileCore.isInterstitialReady());
        assertEquals(1, readyCalls);
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static boolean shownIn(Activity activity, View view) {
        // Walks up the parent chain; the view counts as shown only if the activity's decor view is
        // among its ancestors.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v == activity.getWindow().getDecorView()) {
                return true;
            }
        }
        return false;
    }

    /** Marks the flow view so that the unit's next run of its flow shows as a new load. */
    private void markFlowView() throws Exception {
        flowView(unit()).loadUrl("about:blank");
    }

    private void setConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets the active network to Wi-Fi, either connected or disconnected.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    @Test
    public void showsOverActivityAndClosesWithBackOrQuit() throws Exception {
        Activity activity = startReady(MobileCore.AD_UNITS.INTERSTITIAL, MobileCore.AD_UNITS.STICKEEZ);
        idleFor(1500);

        MobileCore.showInterstitial(activity, callback);
        idle();
        assertTrue(shownIn(activity, offerwall()));
        // Showing the wall uses up the ready state.
        assertFalse(MobileCore.isInterstitialReady());
        MobileCore.showStickee(activity);
        // While the interstitial is up, showStickee does not take the activity, so the manager's
        // activity stays null.
        assertNull(field(StickeezManager.getInstance(), StickeezManager.class, "activity"));

        // Marked before closing, so the refresh that follows shows as a new init load.
        markFlowView();
        assertTrue(offerwall().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        idle();
        // Back gives INTERSTITIAL_BACK and detaches the wall.
        assertEquals(List.of(CallbackResponse.TYPE.INTERSTITIAL_BACK), outcomes);
        assertFalse(shownIn(activity, offerwall()));

        // the unit refreshes: its flow runs again and the page makes it ready; the one-shot listener stays quiet
        playUntilReady();
        assertEquals(1, readyCalls);
        MobileCore.showInterstitial(activity, callback);
        idle();
        // The page's close call gives INTERSTITIAL_QUIT.
        PageStub.call(offerwall(), "close");
        idle();
        assertEquals(List.of(CallbackResponse.TYPE.INTERSTITIAL_BACK, CallbackResponse.TYPE.INTERSTITIAL_QUIT), outcomes);
        assertFalse(shownIn(activity, offerwall()));
    }

    @Test
    public void offerClickedInPageOpensMarket() throws Exception {
        Activity activity = startReady(MobileCore.AD_UNITS.INTERSTITIAL);
        MobileCore.showInterstitial(activity, callback);
        idle();

        // the wall's third offer: the page's index is no redirect view's id
        JSONObject offer = new JSONObject(PageStub.call(offerwall(), "getOfferwallJson")).getJSONArray("ads").getJSONObject(2);
        PageStub.call(offerwall(), "openOffer", 2, offer.toString());
        idle();
        WebView redirect = unit().redirectWebViews.get(0);
        assertEquals(offer.getString("click"), shadowOf(redirect).getLastLoadedUrl());
        PageStub.playRedirect(redirect);
        idle();

        Intent market = shadowOf(activity).getNextStartedActivity();
        // The redirect ends in the third offer's market page, and the click sends no callback.
        assertEquals("market://details?id=com.example.w3", market.getDataString());
        assertTrue(outcomes.isEmpty());
    }

    @Test
    public void noConnectionAndPageErrorReachTheCallback() throws Exception {
        Activity activity = startReady(MobileCore.AD_UNITS.INTERSTITIAL);

        setConnected(false);
        MobileCore.showInterstitial(activity, callback);
        idle();
        // With a callback, the missing connection is reported to it and no toast appears.
        assertEquals(List.of(CallbackResponse.TYPE.INTERSTITIAL_NO_CONNECTION), outcomes);
        assertNull(ShadowToast.getLatestToast());
        // Without a callback, the unit shows a toast instead.
        MobileCore.showInterstitial(activity, null);
        idle();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());

        setConnected(true);
        WebView view = offerwall();
        // A page load error on the wall's current URL drops the ready state.
        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "host lookup", shadowOf(view).getLastLoadedUrl());
        idle();
        assertFalse(MobileCore.isInterstitialReady());
        // Showing while not ready gives INTERSTITIAL_SHOW_ERROR and attaches nothing.
        MobileCore.showInterstitial(activity, callback);
        idle();
        assertEquals(List.of(CallbackResponse.TYPE.INTERSTITIAL_NO_CONNECTION, CallbackResponse.TYPE.INTERSTITIAL_SHOW_ERROR), outcomes);
        assertFalse(shownIn(activity, view));
    }

    @Test
    public void refreshOffersRerunsOnlyAnExpiredFeed() throws Exception {
        startReady(MobileCore.AD_UNITS.INTERSTITIAL);

        markFlowView();
        // The cached feed has not expired, so refreshOffers leaves the marked flow view untouched.
        MobileCore.refreshOffers();
        idle();
        assertEquals("about:blank", shadowOf(flowView(unit())).getLastLoadedUrl());

        JSONObject feed = FeedLoader.getInstance().getCachedFeed("offerwall-feed");
        // A soft expiration one second in the past makes the cached feed stale, so refreshOffers
        // then reruns the init flow.
        feed.put("expirations", new JSONObject().put("soft_expiration", System.currentTimeMillis() - 1000));
        FeedLoader.getInstance().cacheFeed("offerwall-feed", feed.toString());
        MobileCore.refreshOffers();
        idle();
        assertEquals("init", PageStub.action(flowView(unit())));
    }
}
