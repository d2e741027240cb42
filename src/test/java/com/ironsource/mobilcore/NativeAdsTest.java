/*
 * Robolectric tests of the native ads adapter, which splices ad rows into a host ArrayAdapter.
 * Each test goes through start. start initialises the SDK with the native ads unit and builds the
 * adapter over ten host rows before any feed exists. It then plays the unit's init flow page and
 * waits for AD_UNIT_READY. The tests then check ad positions and frequency, click mapping, image
 * binding and caching, feed refreshes, and the impression and click reports that the report
 * services deliver to the test server.
 */
package com.ironsource.mobilcore;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.mobilcorehost.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NativeAdsTest extends SdkTestBase {

    private Activity activity;
    private ArrayAdapter<String> host;
    /**
     * Filled by the listener set in start with each unit event, in order; because it is an
     * instance field, each test starts with it empty.
     */
    private final List<AdUnitEventListener.EVENT_TYPE> events = new ArrayList<>();

    /** Init with native ads, the host's adapter built at once (before the first feed), then the unit's flow and downloads. */
    private NativeAdsAdapter start(boolean banners) throws Exception {
        // setup creates, starts and resumes the activity, so the adapter and its row views have a
        // live context.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MobileCore.init(app, "native-hash", MobileCore.LOG_TYPE.DEBUG, MobileCore.AD_UNITS.NATIVE_ADS);
        MobileCore.setAdUnitEventListener((unit, type) -> events.add(type));
        MobileCore.setNativeAdsBannerSupport(banners);
        host = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
        // Ten host rows, h0 to h9, give the base count that ad rows are added to.
        for (int i = 0; i < 10; i++) {
            host.add("h" + i);
        }
        NativeAdsAdapter adapter = MobileCore.buildNativeAdsAdapter(activity, host, R.layout.native_ad_row);
        // With no feed yet the adapter passes through only the host's rows, so its count equals
        // the host's count of 10.
        assertEquals("no ads before the first feed", 10, adapter.getCount());
        // Lets one second of main-looper time pass, so that posted and delayed init steps can run
        // before the test waits for the flow page.
        idleFor(1000);
        // playFlow waits until the unit's flow page shows action init, then runs its script
        // against the test server, which delivers the feed.
        playFlow(NativeAdsSupport.getInstance(), "init");
        waitFor("AD_UNIT_READY", () -> events.contains(AdUnitEventListener.EVENT_TYPE.AD_UNIT_READY));
        return adapter;
    }

    /**
     * Counts result reports (REPORT_TYPE_RES under the TYPE key) whose result equals the given
     * value and whose whole JSON text contains the given text, such as an ad title or a
     * transaction id.
     */
    private static int count(List<JSONObject> reports, String result, String text) {
        int n = 0;
        for (JSONObject r : reports) {
            n += "REPORT_TYPE_RES".equals(r.optString(TYPE)) && result.equals(r.optString("result")) && r.toString().contains(text) ? 1 : 0;
        }
        return n;
    }

    /**
     * Returns the banner URL of the ad at that row, which the tests use as a local file path; the
     * row must hold a NativeAd or the cast fails.
     */
    private static String bannerFile(NativeAdsAdapter adapter, int row) {
        return ((NativeAd) adapter.getItem(row)).getBannerUrl();
    }

    @Test
    public void adapterBuiltBeforeFeedPlacesAdsAmongHostRows() throws Exception {
        NativeAdsAdapter adapter = start(false);
        ListView list = new ListView(activity);
        list.setAdapter(adapter);

        // the list attached before is told of each change
        adapter.setAdsPositions(2, 7);
        // Two ad positions on ten host rows give 10 + 2 = 12 rows, and the attached ListView
        // reports the same count because the adapter notified it.
        assertEquals(12, adapter.getCount());
        assertEquals(12, list.getCount());
        assertEquals("First ad", ((NativeAd) adapter.getItem(2)).getTitle());
        assertEquals("Second ad", ((NativeAd) adapter.getItem(7)).getTitle());
        // Rows before the first ad map straight to host rows. Row 3 is host row 2 because one ad
        // comes before it, and row 11 is host row 9 because two ads come before it.
        assertEquals("h1", adapter.getItem(1));
        assertEquals("h2", adapter.getItem(3));
        assertEquals("h9", adapter.getItem(11));
        List<Integer> clicked = new ArrayList<>();
        // The wrapped listener gets only host rows, with their host position. The click on ad row
        // 2 is not passed on, and list row 8, with ads at 2 and 7 before it, becomes 8 - 2 = 6.
        AdapterView.OnItemClickListener l = adapter.createOnItemClickListener((p, v, pos, id) -> clicked.add(pos));
        l.onItemClick(null, null, 2, 0);
        l.onItemClick(null, null, 8, 0);
        assertEquals(List.of(6), clicked);
        // without banner support the ads' banners are not downloaded
        assertFalse(new File(bannerFile(adapter, 2)).exists());

        // With these arguments the list shows 11 rows, so only one ad is placed among the ten host
        // rows.
        adapter.setAdsFrequency(3, 20);
        assertEquals(11, list.getCount());
        // With the one-argument form, ads sit at rows 0 and 4, and host row h0 follows at row 1.
        adapter.setAdsFrequency(4);
        assertTrue(adapter.getItem(0) instanceof NativeAd);
        assertTrue(adapter.getItem(4) instanceof NativeAd);
        assertEquals("h0", adapter.getItem(1));

        // A row layout without the ad view ids makes the adapter leave ads out: positions set
        // later are ignored, the count stays 10 and row 2 is still h2.
        NativeAdsAdapter noIds = MobileCore.buildNativeAdsAdapter(activity, host, R.layout.host_activity);
        noIds.setAdsPositions(2, 7);
        assertEquals(10, noIds.getCount());
        assertEquals("h2", noIds.getItem(2));
    }

    @Test
    public void reboundRowKeepsItsOwnImageAndRowNotLaidOutGetsItsDecode() throws Exception {
        NativeAdsAdapter adapter = start(false);
        adapter.setAdsPositions(2, 7);
        ListView parent = new ListView(activity);
        // Shared cache owned by the unit singleton, keyed by icon or banner URL.
        BitmapCache cache = NativeAdsSupport.getInstance().getBitmapCache();

        // rebound to an ad whose image is cached while the first ad's decode still runs
        View row = adapter.getView(2, null, parent);
        ImageView icon = row.findViewById(R.id.mc_nativeAd_iconIV);
        // The icon view's tag holds the decode task started for ad 2, so the test can wait on
        // exactly that task.
        AsyncTask<?, ?, ?> firstDecode = (AsyncTask<?, ?, ?>) icon.getTag();
        Bitmap second = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // Caching ad 7's icon first means the rebind sets it at once while ad 2's decode is still
        // running.
        cache.put(((NativeAd) adapter.getItem(7)).getIconUrl(), second);
        adapter.getView(7, row, parent);
        // Once ad 2's decode has finished, the icon must still show ad 7's bitmap, so a late
        // decode must not overwrite a rebound row.
        waitFor("first decode ended", () -> firstDecode.getStatus() == AsyncTask.Status.FINISHED);
        assertSame(second, ((BitmapDrawable) icon.getDrawable()).getBitmap());

        // a row not laid out yet (width 0) still shows and caches its decoded image
        String firstIcon = ((NativeAd) adapter.getItem(2)).getIconUrl();
        // A new row that was never laid out still gets its decode; the test waits for the cache
        // entry, then checks that the view shows that same bitmap.
        ImageView unlaid = adapter.getView(2, null, parent).findViewById(R.id.mc_nativeAd_iconIV);
        waitFor("decoded icon cached", () -> cache.get(firstIcon) != null);
        assertSame(cache.get(firstIcon), ((BitmapDrawable) unlaid.getDrawable()).getBitmap());
    }

    @Test
    public void feedWithoutResourceListLeavesLaterRefreshesOn() throws Exception {
        start(false);
        WebView flow = flowView(NativeAdsSupport.getInstance());
        // Pointing the flow view at about:blank first lets PageStub.action show later whether the
        // flow page was loaded again.
        flow.loadUrl("about:blank");
        // Feeds the page a native ads block that has min_space but no resource list.
        PageStub.call(flow, "processFeed", "{\"nativeads_data\": {\"min_space\": 3}}");
        idle();
        // a new adapter's first request refreshes the feed
        MobileCore.buildNativeAdsAdapter(activity, host, R.layout.native_ad_row);
        idle();
        assertEquals("init", PageStub.action(flow));
    }

    @Test
    public void adRowsBindReportImpressionOnceAndOpenOffer() throws Exception {
        // Banner support is on here, so the ad's banner file is downloaded, as checked below.
        NativeAdsAdapter adapter = start(true);
        adapter.setAdsPositions(2, 7);
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        // Making the list the content view lays it out, so getChildAt(2) returns the bound ad row.
        activity.setContentView(list);
        idle();

        View row = list.getChildAt(2);
        TextView title = row.findViewById(R.id.mc_nativeAd_mainTV);
        assertEquals("First ad", title.getText().toString());
        assertEquals("First description", ((TextView) row.findViewById(R.id.mc_nativeAd_descriptionTV)).getText().toString());
        // The Sponsored label is the first child of the title's parent: white text on a
        // GradientDrawable filled with black at alpha 0x80.
        TextView sponsored = (TextView) ((ViewGroup) title.getParent()).getChildAt(0);
        assertEquals("Sponsored", sponsored.getText().toString());
        assertEquals(0xFFFFFFFF, sponsored.getCurrentTextColor());
        assertEquals(0x80000000, ((GradientDrawable) sponsored.getBackground()).getColor().getDefaultColor());
        String icon = ((NativeAd) adapter.getItem(2)).getIconUrl();
        String banner = bannerFile(adapter, 2);
        assertTrue(new File(banner).exists());
        BitmapCache cache = NativeAdsSupport.getInstance().getBitmapCache();
        // Icon and banner decode off the main thread, so the test polls until both are cached,
        // then checks that the row's views hold those same bitmaps.
        waitFor("icon and banner bitmaps", () -> cache.get(icon) != null && cache.get(banner) != null);
        assertSame(cache.get(icon), ((BitmapDrawable) ((ImageView) row.findViewById(R.id.mc_nativeAd_iconIV)).getDrawable()).getBitmap());
        assertSame(cache.get(banner), ((BitmapDrawable) ((ImageView) row.findViewById(R.id.mc_nativeAd_bannerIV)).getDrawable()).getBitmap());

        // a second on screen, then rebound and another second: one impression
        idleFor(1000);
        adapter.notifyDataSetChanged();
        idle();
        idleFor(1000);
        waitFor("impression of the half visible row", () -> {
            // The impression is found among started service intents whose result extra is D and
            // whose offers extra names the ad.
            for (Intent i : shadowOf(app).getAllStartedServices()) {
                if ("D".equals(i.getStringExtra("com.ironsource.mobilecore.MobileCoreReport_extra_result"))
                        && String.valueOf(i.getStringExtra("com.ironsource.mobilcore.MobileCoreReport_extra_offers")).contains("First ad")) {
                    return true;
                }
            }
            return false;
        });

        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int before = decor.getChildCount();
        // Clicking the ad row adds one overlay view to the decor view while the offer's redirect
        // runs.
        row.performClick();
        assertEquals("overlay shown", before + 1, decor.getChildCount());
        // playRedirect runs the click's redirects in the unit's first redirect view; the final
        // market URL starts an activity and the overlay is removed.
        PageStub.playRedirect(NativeAdsSupport.getInstance().redirectWebViews.get(0));
        idle();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.example.n1", market.getDataString());
        assertEquals("overlay closed", before, decor.getChildCount());

        // deliverReports runs each started report service as Android would, and returns every
        // report the server received.
        List<JSONObject> reports = deliverReports();
        // Exactly one D report names the ad despite two seconds on screen and a rebind, and one W
        // report carries the transaction id native-tx-1.
        assertEquals("reported once", 1, count(reports, "D", "First ad"));
        assertEquals(1, count(reports, "W", "native-tx-1"));
        for (JSONObject r : reports) {
            // Every D result report must carry the native ads flow name and flow type.
            if ("REPORT_TYPE_RES".equals(r.optString(TYPE)) && "D".equals(r.optString("result"))) {
                assertEquals("nativeAds", r.optString("flow"));
                assertEquals("nativeAds-flow", r.optString("flow_type"));
            }
        }
    }
}
