/*
 * Static helpers used around downloads and tracking: the SDK's preferences file, install-check
 * alarms, the set of ad units that still owe a ready event, cache file naming from URLs, an HTTP
 * client, and screen density buckets. It also declares the callback interfaces that download code
 * reports through. getPreferences and getDensityName go through MobileCore.getAppContext, so they
 * depend on init having set the context.
 */
package com.ironsource.mobilcore;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.DisplayMetrics;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

final class Analytics {

    /**
     * An EnumSet wrapped for synchronized access. setPending adds or removes units, and isPending
     * reads them.
     */
    private static final Set<MobileCore.AD_UNITS> pendingUnits = Collections.synchronizedSet(EnumSet.noneOf(MobileCore.AD_UNITS.class));

    /**
     * Handles one downloaded HTTP response.
     */
    interface FileHandler {
        /**
         * Returns whether the response was handled. onStatusCode and onException report the other
         * outcomes.
         */
        boolean handle(HttpResponse response);

        void onStatusCode(int code);

        void onException(Exception e);
    }

    /**
     * Follows the files of one download batch.
     */
    interface DownloadCallbacks {
        void addItem(JSONObject item) throws JSONException;

        void processComplete(String fileName, boolean ok);

        void processCompleteFrom(JSONObject item, String fileName, boolean ok);

        void processStatusCode(String fileName, int code);

        void processException(String fileName, Exception e);

        void resetToPending(String fileName);
    }

    interface ResourcesListener {
        void onResourcesReady(boolean ok);
    }

    /**
     * The empty default lets a listener subclass override only what it needs.
     */
    abstract static class ResourceListenerAdapter implements ResourcesListener {
        public void onResourcesReady(boolean ok) {
        }
    }

    /**
     * The SDK's own preferences (first-run flags, download dates, resource versions, frequency
     * caps).
     */
    static SharedPreferences getPreferences() {
        // Every call opens the same "sdk_prefs" file, so all SDK helpers share one store of flags
        // and dates.
        return MobileCore.getAppContext().getSharedPreferences("sdk_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Schedules the InstallationTracker broadcast for packageName after delaySeconds; one pending
     * intent per package, so concurrent tracks keep their own extras.
     */
    static void trackInstallation(Context context, String token, String flowType, String packageName, String offerJson,
            int delaySeconds, String flow, int trackingCount, String downloadFileName) {
        Intent intent = new Intent(context, InstallationTracker.class);
        intent.putExtra("s#ge1%dms#ga1%dns#g_s#ges#ggs#ga1%dks#gcs#ga1%dps#g_s#ga1%dr1%dt1%dxs#ge", packageName);
        intent.putExtra("com.ironsource.mobilcore.MobileCoreReport_extra_offer", offerJson);
        intent.putExtra("com.ironsource.mobilecore.prefs_tracker_id", trackingCount);
        intent.putExtra("com.ironsource.mobilcore.MobileCoreReport_extra_flow_type", flowType);
        intent.putExtra("com.ironsource.mobilcore.extra_download_filename", downloadFileName);
        intent.putExtra("com.ironsource.mobilecore.MobileCoreReport_extra_flow", flow);
        intent.putExtra("1%dns#ge1%dk1%do1%dt", token);
        // The request code comes from the package name's hashCode. FLAG_UPDATE_CURRENT replaces
        // the extras of an existing pending intent for the same package, and setting the alarm
        // again replaces that package's earlier alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, packageName.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The multiplication is done in long arithmetic, for example 30 s gives 30000 ms.
        // RTC_WAKEUP fires even when the device is asleep.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delaySeconds * 1000L, pendingIntent);
        Logger.log("Analytics | trackInstallation | " + packageName + " checked in " + delaySeconds + " s", 55);
    }

    /**
     * Whether the unit owes an AD_UNIT_READY event.
     */
    static boolean isPending(MobileCore.AD_UNITS unit) {
        return pendingUnits.contains(unit);
    }

    static void setPending(MobileCore.AD_UNITS unit, boolean pending) {
        if (pending) {
            pendingUnits.add(unit);
        } else {
            pendingUnits.remove(unit);
        }
    }

    /**
     * The extension of the URL's last path segment with its dot, or "" when it has none.
     */
    static String getFileExtension(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        // lastIndexOf keeps only the final extension. For example, "a.b.png" gives ".png", while
        // "file" or a URL with no path gives "".
        int dot = name != null ? name.lastIndexOf('.') : -1;
        return dot >= 0 ? name.substring(dot) : "";
    }

    /**
     * The MD5 hex of the URL, so each URL has its own cache file.
     */
    static String getFileBaseName(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            // %032x pads leading zeros so that every name is 32 hex characters. If hashing fails,
            // the name falls back to the decimal hashCode of the URL.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return String.valueOf(url.hashCode());
        }
    }

    static HttpClient createHttpClient() {
        return new DefaultHttpClient();
    }

    static String getDensityName() {
        int dpi = MobileCore.getAppContext().getResources().getDisplayMetrics().densityDpi;
        // Each bucket includes its upper bound. For example, 320 dpi gives "xhdpi", 400 gives
        // "xxhdpi" (at most 480), and 560 gives "xxxhdpi".
        if (dpi <= DisplayMetrics.DENSITY_LOW) {
            return "ldpi";
        } else if (dpi <= DisplayMetrics.DENSITY_MEDIUM) {
            return "mdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_HIGH) {
            return "hdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_XHIGH) {
            return "xhdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_XXHIGH) {
            return "xxhdpi";
        }
        return "xxxhdpi";
    }

    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
