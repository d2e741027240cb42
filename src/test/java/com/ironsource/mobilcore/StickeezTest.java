/*
 * Tests of the Stickeez unit: a handle added to the activity's decor view that opens an offer
 * directly, shows a paged banner strip or shows an offerwall. initReady starts the SDK with the
 * unit, plays the flow's init, and checks the ready listener, the ready state and the single
 * AD_UNIT_READY event. show calls showStickee, plays the flow's show action, and checks the
 * handle's up animation followed by its idle animation. The events and readies lists collect
 * callbacks per test. Other tests cover retries after load errors, a failed asset switch,
 * placement by gravity or below an anchor view, pager taps, hiding and a not-ready cap.
 */
package com.ironsource.mobilcore;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StickeezTest extends SdkTestBase {

    /**
     * The final market URL that the stub's click redirects to; assertMarketOpened expects it.
     */
    private static final String MARKET = "market://details?id=com.example.stk";
    private final List<AdUnitEventListener.EVENT_TYPE> events = new ArrayList<>();
    private final List<MobileCore.AD_UNITS> readies = new ArrayList<>();
    private Activity activity;
    private StickeezManager m;

    /** Serves the stickee feed with another action ("banner", "offerwall"). */
    private void serveFeed(String type) throws Exception {
        // Reads the stored feed, fills in {base}, replaces stickeez_data.action and serves the
        // result at feeds/stickeez.json, so init fetches this version; only offerwall gets a
        // target_url.
        String text = new String(Files.readAllBytes(Paths.get("stubs/server/feeds/stickeez.json")), StandardCharsets.UTF_8);
        JSONObject feed = new JSONObject(text.replace("{base}", server.baseUrl()));
        JSONObject action = new JSONObject().put("type", type);
        if (type.equals("offerwall")) {
            action.put("target_url", server.baseUrl() + "offerwall.html");
        }
        feed.getJSONObject("stickeez_data").put("action", action);
        server.put("feeds/stickeez.json", feed.toString());
    }

    /** Init with Stickeez, play the flow's init, wait for the unit to be ready (listener and event). */
    private void initReady(boolean offerwall) throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MobileCore.init(app, "dev-hash-s", MobileCore.LOG_TYPE.DEBUG, MobileCore.AD_UNITS.STICKEEZ);
        MobileCore.setAdUnitEventListener((unit, e) -> events.add(e));
        MobileCore.setStickeezReadyListener(readies::add);
        // One second of looper time passes before the singleton is read and the flow page is
        // awaited.
        idleFor(1000);
        m = StickeezManager.getInstance();
        playFlow(m, "init");
        // For an offerwall, the unit's own web view must already have loaded the target URL; its
        // page is played before readiness is checked.
        if (offerwall) {
            FeedWebView ow = field(m, StickeezManager.class, "webView");
            assertEquals(server.baseUrl() + "offerwall.html", shadowOf(ow).getLastLoadedUrl());
            FlowPages.play(ow, server.baseUrl());
        }
        // Exactly one STICKEEZ ready call and one AD_UNIT_READY event are expected; events is then
        // cleared so tests see only later events.
        waitFor("ready listener", () -> !readies.isEmpty());
        assertEquals(List.of(MobileCore.AD_UNITS.STICKEEZ), readies);
        assertTrue(MobileCore.isStickeeReady());
        assertEquals(List.of(AdUnitEventListener.EVENT_TYPE.AD_UNIT_READY), events);
        events.clear();
    }

    /** showStickee, then the flow's show action: the container is in the decor view with the handle animation. */
    private View show() throws Exception {
        MobileCore.showStickee(activity);
        playFlow(m, "show");
        // The container is found in the decor view by its content description.
        View c = container();
        assertNotNull("stickeez container in the decor view", c);
        assertTrue(MobileCore.isStickeeShowing());
        // The handle first shows the two-frame up animation; once its total duration has passed,
        // the handle shows the idle animation.
        assertSame(m.upAnimation, ((ImageView) handle(c)).getDrawable());
        assertEquals(2, m.upAnimation.getNumberOfFrames());
        idleFor(AnimationLoader.getTotalDuration(m.upAnimation));
        assertSame("idle loops after up", m.idleAnimation, ((ImageView) handle(c)).getDrawable());
        return c;
    }

    private View container() {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, "stickeez-container", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : found.get(0);
    }

    private static ViewGroup box(View c) {
        // The container's first child is the box; inside it the handle is child 1 and, for
        // banners, the pager is child 2.
        return (ViewGroup) ((ViewGroup) c).getChildAt(0);
    }

    private static View handle(View c) {
        return box(c).getChildAt(1);
    }

    /** The redirect view plays the offer's click URL, which redirects to the market. */
    private void assertMarketOpened() {
        // playRedirect runs the click's redirects in redirect view 0; the resulting activity
        // intent must carry MARKET.
        PageStub.playRedirect(m.redirectWebViews.get(0));
        Intent market = shadowOf(app).getNextStartedActivity();
        assertNotNull("market intent", market);
        assertEquals(MARKET, market.getDataString());
    }

    private void assertHidden() {
        // After a second the container is gone, the unit is not showing, a dismissed event was
        // sent, and the unit is still ready for another show.
        idleFor(1000);
        assertNull(container());
        assertFalse(MobileCore.isStickeeShowing());
        assertTrue(events.contains(AdUnitEventListener.EVENT_TYPE.AD_UNIT_DISMISSED));
        assertTrue(MobileCore.isStickeeReady());
    }

    @Test
    public void directStickeeShowsHandleAndOpensOffer() throws Exception {
        initReady(false);
        // With the default direct action, a tap on the handle opens the offer at once.
        handle(show()).performClick();
        idle();
        assertMarketOpened();
        assertHidden();
    }

    @Test
    public void bannerStickeeShowsPagesAndOpensOffer() throws Exception {
        serveFeed("banner");
        initReady(false);
        View c = show();
        handle(c).performClick();
        // Banner action: the tap shows offers in a PagedScrollView whose single page opens the
        // offer when clicked.
        assertTrue(MobileCore.isStickeeShowingOffers());
        ViewGroup pages = (ViewGroup) ((PagedScrollView) box(c).getChildAt(2)).getChildAt(0);
        assertEquals(1, pages.getChildCount());
        pages.getChildAt(0).performClick();
        idle();
        assertMarketOpened();
        assertHidden();
    }

    @Test
    public void offerwallStickeeShowsSessionAndBackCloses() throws Exception {
        serveFeed("offerwall");
        initReady(true);
        handle(show()).performClick();
        FeedWebView ow = field(m, StickeezManager.class, "webView");
        assertTrue(MobileCore.isStickeeShowingOffers());
        // Offerwall: the unit's web view sits in a parent added to the decor view; the back key is
        // consumed and detaches it.
        assertNotNull("offerwall over the activity", ow.getParent());
        assertSame(activity.getWindow().getDecorView(), ((View) ow.getParent()).getParent());
        assertTrue(ow.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertNull(ow.getParent());
        assertHidden();
    }

    @Test
    public void eachPageLoadErrorUsesOneOfThreeRetries() throws Exception {
        initReady(false);
        FeedWebView view = field(m, StickeezManager.class, "webView");
        // Four errors in a row: each of the first three reloads the flow with init, and the fourth
        // leaves about:blank, so its action is null.
        for (int error = 1; error <= 4; error++) {
            flowView(m).loadUrl("about:blank");
            // Code -2 is WebViewClient.ERROR_HOST_LOOKUP, sent to the unit's web view client as a
            // page load error.
            shadowOf(view).getWebViewClient().onReceivedError(view, -2, "host lookup", null);
            idle();
            assertEquals("flow rerun after error " + error, error <= 3 ? "init" : null, PageStub.action(flowView(m)));
        }
    }

    @Test
    public void failedAssetSwitchAfterTheFirstLeavesStickeeNotReady() throws Exception {
        initReady(false);
        // the animation's unpacked folder is gone, so switching to the same feed again fails
        assertTrue(new File(m.cacheDir, "anim1").renameTo(new File(m.cacheDir, "moved")));
        // Fetches the same feed and passes it to processFeed again; this second switch fails, and
        // the unit must no longer be ready.
        String feed = PageStub.fetch(server.baseUrl() + "feeds/stickeez.json");
        PageStub.call(flowView(m), "processFeed", "stickeez", "stickeez-flow", feed);
        idle();
        assertFalse(MobileCore.isStickeeReady());
    }

    @Test
    public void positionSetBeforeTheAnchorIsLaidOutIsKept() throws Exception {
        initReady(false);
        FrameLayout root = new FrameLayout(activity);
        View anchor = new View(activity);
        // A fixed id lets setStickeezPositionBelowView find the anchor.
        anchor.setId(0x7f0a0042);
        root.addView(anchor, new FrameLayout.LayoutParams(200, 50));
        activity.setContentView(root);
        // Both calls happen before the anchor's first layout; the box must end with the TOP_RIGHT
        // gravity set last.
        MobileCore.setStickeezPositionBelowView(activity, anchor.getId());
        MobileCore.setStickeezPosition(MobileCore.EStickeezPosition.TOP_RIGHT);
        idle();
        assertEquals(Gravity.TOP | Gravity.RIGHT, ((FrameLayout.LayoutParams) box(show()).getLayoutParams()).gravity);
    }

    @Test
    public void pagerTapAfterASwipeKeepsThePage() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The pager uses a 500 px page width, and its three pages are 500 px wide each.
        PagedScrollView pager = new PagedScrollView(activity, null, 500);
        LinearLayout pages = new LinearLayout(activity);
        for (int i = 0; i < 3; i++) {
            pages.addView(new View(activity), 500, 100);
        }
        pager.addView(pages);
        List<Integer> changes = new ArrayList<>();
        pager.setPageListener(changes::add);
        // The first gesture goes down and moves at x 400, then lifts at 300: a 100 px swipe that
        // moves to page 1. The second goes down and up at x 100: a tap that must not change the
        // page, so the listener sees only [1].
        int[][] gestures = {{MotionEvent.ACTION_DOWN, 400}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 300},
                {MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_UP, 100}};
        for (int[] g : gestures) {
            // Each event uses the x value from the table and a fixed y of 10.
            pager.onTouch(pager, MotionEvent.obtain(0, 0, g[0], g[1], 10, 0));
        }
        assertEquals(List.of(1), changes);
    }

    @Test
    public void hideRepositionAndCap() throws Exception {
        initReady(false);
        // Sets the flow's not-ready parameters, including the count 3; after the three shows
        // below, the last hide leaves the unit not ready.
        PageStub.call(flowView(m), "setNotReadyParams", 0L, 3, 1.0, false);

        show();
        MobileCore.hideStickee();
        idle();
        // Hiding sends one dismissed event at once, and the container stays until the out
        // animation's total duration, plus 50 ms, has passed.
        assertEquals(List.of(AdUnitEventListener.EVENT_TYPE.AD_UNIT_DISMISSED), events);
        assertNotNull("stays during the out animation", container());
        idleFor(AnimationLoader.getTotalDuration(m.outAnimation) + 50);
        assertNull(container());
        assertTrue(MobileCore.isStickeeReady());

        MobileCore.setStickeezPosition(MobileCore.EStickeezPosition.TOP_RIGHT);
        View c = show();
        // Setting TOP_RIGHT gives the box that gravity on the next show.
        assertEquals(Gravity.TOP | Gravity.RIGHT, ((FrameLayout.LayoutParams) box(c).getLayoutParams()).gravity);
        MobileCore.hideStickee();
        idleFor(1000);

        FrameLayout root = new FrameLayout(activity);
        View anchor = new View(activity);
        anchor.setId(0x7f0a0042);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(200, 50, Gravity.TOP | Gravity.RIGHT);
        // The anchor sits at the top right, 100 px down and 50 px high.
        lp.topMargin = 100;
        root.addView(anchor, lp);
        activity.setContentView(root);
        idle();
        MobileCore.setStickeezPositionBelowView(activity, anchor.getId());
        c = show();
        int[] at = new int[2];
        anchor.getLocationInWindow(at);
        FrameLayout.LayoutParams placed = (FrameLayout.LayoutParams) box(c).getLayoutParams();
        assertEquals(Gravity.TOP | Gravity.RIGHT, placed.gravity);
        // The box is placed below the anchor: its top margin is the anchor's window y plus the
        // anchor's 50 px height.
        assertEquals(at[1] + 50, placed.topMargin);

        events.clear();
        // Hiding after the third show makes the unit not ready and sends AD_UNIT_NOT_READY.
        MobileCore.hideStickee();
        idleFor(1000);
        assertFalse(MobileCore.isStickeeReady());
        assertTrue(events.contains(AdUnitEventListener.EVENT_TYPE.AD_UNIT_NOT_READY));
    }
}

