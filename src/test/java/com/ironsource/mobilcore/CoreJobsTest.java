/*
 * Robolectric tests that run the SDK's background jobs end to end. They cover reports sent through
 * ErrorReporter and delivered to the test server, ad-unit events filtered by the units enabled at
 * init, the install tracker's alarm chain for market offers and downloaded apks, and openUrl's
 * choice between an in-app view and the browser. The tracker tests drive InstallationTracker by
 * hand: each scheduled alarm is taken with nextAlarm and its broadcast intent is fed back to
 * onReceive, so every step of the chain is checked in order.
 */
package com.ironsource.mobilcore;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CoreJobsTest extends SdkTestBase {

    /**
     * Extra holding the tracker's retry index; tests read it with a default of -5, so a missing
     * extra fails the check.
     */
    private static final String COUNT = "com.ironsource.mobilecore.prefs_tracker_id";
    /**
     * Extra naming the downloaded apk under the app's files directory.
     */
    private static final String FILE = "com.ironsource.mobilcore.extra_download_filename";

    @Test
    public void reportReachesServerWithTypeFlowResultAndParams() throws Exception {
        MobileCore.init(app, "dev-hash-r", MobileCore.LOG_TYPE.DEBUG);
        // Values from putParam arrive nested under additional_params, while values from
        // putFlatString sit at the top level of the report; the click action arrives as result C.
        ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_RES).setFlow("flowA", "typeA")
                .setResult(ReportConstants.ReportAction.REPORT_ACTION_CLICK).putParam("k", "v").putFlatString("top", "1").send();
        JSONObject r = find(deliverReports(), "flow", "flowA");
        assertEquals("REPORT_TYPE_RES", r.getString(TYPE));
        assertEquals("typeA", r.getString("flow_type"));
        assertEquals("C", r.getString("result"));
        assertEquals("v", r.getJSONObject("additional_params").getString("k"));
        assertEquals("1", r.getString("top"));
        assertEquals("dev-hash-r", r.getString(HASH));
    }

    @Test
    public void adUnitEventsReachListenerOnlyForEnabledUnits() throws Exception {
        MobileCore.init(app, "dev-hash-e", MobileCore.LOG_TYPE.DEBUG, MobileCore.AD_UNITS.DIRECT_TO_MARKET);
        List<String> events = new ArrayList<>();
        MobileCore.setAdUnitEventListener((unit, type) -> events.add(unit + " " + type));
        playFlow(DirectToMarketUnit.getInstance(), "init");
        waitFor("DTM ready event", () -> events.contains("DIRECT_TO_MARKET AD_UNIT_READY"));

        // STICKEEZ was not enabled at init, so this event must not reach the listener; the loop
        // checks that every recorded event names DIRECT_TO_MARKET.
        MobileCore.notifyAdUnitEvent(MobileCore.AD_UNITS.STICKEEZ, AdUnitEventListener.EVENT_TYPE.AD_UNIT_READY);
        for (String e : events) {
            assertTrue(e, e.startsWith("DIRECT_TO_MARKET"));
        }
    }

    @Test
    public void installedPackageReportsCompleteAndUntracks() throws Exception {
        MobileCore.init(app, "dev-hash-i", MobileCore.LOG_TYPE.DEBUG);
        OfferHandler.openMarketOffer(null, "market://details?id=com.inst", "fid", "fname", new JSONObject().put("appId", "com.inst"), null);
        Intent first = nextAlarm(0);
        // The package is not installed yet, so the tracker records it in its preferences.
        new InstallationTracker().onReceive(app, first);
        assertTrue(trackerPrefs().getBoolean("tracked_package_com.inst", false));

        PackageInfo info = new PackageInfo();
        info.packageName = "com.inst";
        shadowOf(app.getPackageManager()).installPackage(info);
        // Once the package is installed, the next check drops the tracking entry and schedules
        // nothing more. It reports result +, with the flow name as flow, the flow id as flow_type
        // and the app id inside offers.
        new InstallationTracker().onReceive(app, nextAlarm(0));
        assertFalse(trackerPrefs().contains("tracked_package_com.inst"));
        assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
        JSONObject r = find(deliverReports(), "result", "+");
        assertEquals("REPORT_TYPE_RES", r.getString(TYPE));
        assertEquals("fname", r.getString("flow"));
        assertEquals("fid", r.getString("flow_type"));
        assertTrue(r.getString("offers"), r.getString("offers").contains("com.inst"));
    }

    @Test
    public void missingPackageIsRescheduledWithFileThenRegrets() throws Exception {
        MobileCore.init(app, "dev-hash-m", MobileCore.LOG_TYPE.DEBUG);
        server.put("files/app.apk", new byte[] {1, 2, 3});
        OfferHandler.downloadApk(server.baseUrl() + "files/app.apk", "fid", "fname", new JSONObject().put("appId", "com.miss"));
        // The download runs in the background, so the test waits for its tracking alarm.
        waitFor("apk tracking alarm", () -> !shadowOf(alarms()).getScheduledAlarms().isEmpty());
        Intent first = nextAlarm(0);
        String fileName = first.getStringExtra(FILE);
        assertTrue(new File(app.getFilesDir(), fileName).exists());

        // A missing package on the first check reschedules the alarm with index 0 and keeps the
        // same file name.
        new InstallationTracker().onReceive(app, first);
        Intent second = nextAlarm(0);
        assertEquals(0, second.getIntExtra(COUNT, -5));
        assertEquals(fileName, second.getStringExtra(FILE));

        // Jumps the index to the second-to-last step; the next check then waits 120000 ms and
        // carries the last index.
        second.putExtra(COUNT, InstallationTracker.trackingDelays.length - 2);
        new InstallationTracker().onReceive(app, second);
        Intent last = nextAlarm(120_000);
        assertEquals(InstallationTracker.trackingDelays.length - 1, last.getIntExtra(COUNT, -5));
        assertEquals(fileName, last.getStringExtra(FILE));

        // At the last index the tracker gives up: no alarm is left, the apk file is deleted and
        // the tracking entry is removed. A report with result S- names the flow.
        new InstallationTracker().onReceive(app, last);
        assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
        assertFalse(new File(app.getFilesDir(), fileName).exists());
        assertFalse(trackerPrefs().contains("tracked_package_com.miss"));
        assertEquals("fname", find(deliverReports(), "result", "S-").getString("flow"));
    }

    @Test
    public void openUrlShowsInAppViewUntilBackOrStartsBrowser() throws Exception {
        MobileCore.init(app, "dev-hash-o", MobileCore.LOG_TYPE.DEBUG);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The decor's first child is the activity's content, and the in-app view must give this
        // slot back.
        View content = decor.getChildAt(0);

        MobileCore.openUrl(activity, "http://example.test/page", true);
        idleFor(500);
        MCInAppWebView web = findWebView(decor);
        assertNotNull(web);
        assertEquals("http://example.test/page", shadowOf(web).getLastLoadedUrl());
        // The view consumes the back key, removes itself and leaves the content where it was.
        assertTrue(web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertSame(content, decor.getChildAt(0));
        assertNull(findWebView(decor));

        // With the in-app flag false, no view is added and the URL goes to an ACTION_VIEW
        // activity.
        MobileCore.openUrl(activity, "http://example.test/ext", false);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://example.test/ext", started.getDataString());
    }

    private AlarmManager alarms() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    /** Takes the one scheduled tracker alarm, checks its delay from now, and returns its broadcast. */
    private Intent nextAlarm(long delayMs) {
        ShadowAlarmManager shadow = shadowOf(alarms());
        // Exactly one alarm must be pending, so a test fails if the tracker schedules twice or not
        // at all.
        assertEquals(1, shadow.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = shadow.getNextScheduledAlarm();
        // The trigger time may differ from now plus delayMs by up to 2000 ms, which covers time
        // spent in the test.
        assertEquals(delayMs, alarm.getTriggerAtMs() - System.currentTimeMillis(), 2000);
        assertTrue(shadowOf(alarm.operation).isBroadcast());
        // Copies the saved intent, so a test can add extras without touching the pending intent's
        // own.
        Intent i = new Intent(shadowOf(alarm.operation).getSavedIntent());
        assertEquals(InstallationTracker.class.getName(), i.getComponent().getClassName());
        return i;
    }

    private android.content.SharedPreferences trackerPrefs() {
        return app.getSharedPreferences("inst_tracker_spref_file_name", 0);
    }

    private static JSONObject find(List<JSONObject> reports, String key, String value) {
        for (JSONObject r : reports) {
            // optString gives an empty string for a missing key, so such reports never match the
            // non-empty values searched for; the first match wins.
            if (value.equals(r.optString(key))) {
                return r;
            }
        }
        throw new AssertionError("no report with " + key + "=" + value + " in " + reports);
    }

    private static MCInAppWebView findWebView(View v) {
        // Searches the view tree depth first and returns the first MCInAppWebView in child order,
        // or null.
        if (v instanceof MCInAppWebView) {
            return (MCInAppWebView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                MCInAppWebView w = findWebView(((ViewGroup) v).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }
}
