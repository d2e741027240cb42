/*
 * Tracks whether a package the broadcast names gets installed, by re-checking it on a growing
 * schedule. Each broadcast reads the package name, offers JSON, flow data and a tracking count
 * from the intent. If the package is present, it sends a completion report; if the last check is
 * reached without it, it sends a regret report. Otherwise it hands the next check to
 * Analytics.trackInstallation. A per-package flag in shared preferences is set on the first
 * broadcast and removed when tracking ends, so a repeated first-time request for the same package
 * is ignored.
 */
package com.ironsource.mobilcore;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;

import com.ironsource.mobilcore.ReportConstants.ReportAction;
import com.ironsource.mobilcore.ReportConstants.ReportType;

public class InstallationTracker extends BroadcastReceiver
{
    private SharedPreferences trackerPrefs;

    /**
     * Cumulative schedule points. The wait passed on after a check is the gap between two
     * neighbouring entries. Index 12, the last, ends tracking with a failure report.
     */
    protected static final int trackingDelays[] = new int[]
    {
            0, 1, 2, 5, 8, 10, 15, 20, 30, 45, 60, 120, 240
    };

    @SuppressLint("InlinedApi")
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Logger.log("InstallationTracker | Got to installationTracker", 55);
        try
        {
            final String packageName = intent.getStringExtra("s#ge1%dms#ga1%dns#g_s#ges#ggs#ga1%dks#gcs#ga1%dps#g_s#ga1%dr1%dt1%dxs#ge");
            final String offerStr = intent.getStringExtra("com.ironsource.mobilcore.MobileCoreReport_extra_offer");

            // -1 marks the first broadcast for a package. Later broadcasts carry the count that
            // was handed to Analytics.trackInstallation.
            int trackingCount = intent.getIntExtra("com.ironsource.mobilecore.prefs_tracker_id", -1);

            JSONArray offers = null;
            try
            {
                // The parsed array is only re-serialized for the reports. If parsing fails, the
                // method returns without rescheduling and leaves the tracked flag as it was.
                offers = new JSONArray (offerStr);
            }
            catch(JSONException e)
            {
                ErrorReporter.report(context, ReportType.REPORT_TYPE_ERROR).setException(e, packageName + " ## trackPos: " + trackingCount).send();
                Logger.log("InstallationTracker | trackInstallation | formattedOfferStr corrupted", 55);
                return;
            }


            final String flowType = intent.getStringExtra("com.ironsource.mobilcore.MobileCoreReport_extra_flow_type");
            final String downloadFileName = intent.getStringExtra("com.ironsource.mobilcore.extra_download_filename");
            final String flow = intent.getStringExtra("com.ironsource.mobilecore.MobileCoreReport_extra_flow");

            Logger.log("InstallationTracker | Got package name: " + packageName, 55);

            //this is the first track of the current package name
            if (trackingCount == -1)
            {
                // Only first broadcasts consult the flag, so rescheduled checks for a flagged
                // package still run.
                if (isInstallationTracked(context, packageName))
                {
                    Logger.log("InstallationTracker | not monitoring market install", 55);
                    return;
                }

                trackInstallation(context, packageName);
                Logger.log("InstallationTracker | monitoring market install", 55);
            }
            // The same checks run on the first broadcast, so a package that is already installed
            // is reported complete at once.
            if (isPackageInstalled(context, packageName))
            {
                ErrorReporter.report(context, ReportType.REPORT_TYPE_RES).setFlow(flow, flowType)
                        .setResult(ReportAction.REPORT_ACTION_COMPLETE).setOffersJson(offers.toString()).send();

                Logger.log("InstallationTracker | MMM Market inst successful " + packageName, 55);
                // The downloaded file, if one was named, is removed on both success and final
                // failure.
                if (downloadFileName != null)
                {
                    boolean deleted = context.deleteFile(downloadFileName);
                    Logger.log("InstallationTracker | MMM Making sure deletion of: " + downloadFileName + ". result: " + deleted,
                            55);
                }
                untrackPackage(context, packageName);
                return;
            }
            else if (trackingCount == trackingDelays.length - 1)
            {
                // Reached only when the incoming count equals 12 and the package is still absent,
                // so no further check is scheduled.
                Logger.log("InstallationTracker | Reporting install failure!", 55);
                ErrorReporter.report(context, ReportType.REPORT_TYPE_RES).setFlow(flow, flowType)
                        .setResult(ReportAction.REPORT_ACTION_REGRET).setOffersJson(offers.toString()).send();
                if (downloadFileName != null)
                {
                    boolean deleted = context.deleteFile(downloadFileName);
                    Logger.log("InstallationTracker | Making sure deletion of: " + downloadFileName + ". result: " + deleted, 55);
                }
                Logger.log("InstallationTracker | Market inst unsuccessful" + packageName, 55);
                untrackPackage(context, packageName);
                return;
            }

            // Example: an incoming -1 becomes 0, so time is 0, next is delays[0] = 0, and the wait
            // is 0. An incoming 2 becomes 3, time is delays[2] = 2, next is delays[3] = 5, and the
            // wait is 3. An incoming 11 becomes 12, with a wait of 240 - 120 = 120.
            trackingCount++;

            // Both 0 and 1 map to the first point, because counts 0 and 1 are the two checks at
            // schedule point 0.
            int time = trackingDelays[0];
            // Current tracking count is index+1
            if (trackingCount > 1)
            {
                time = trackingDelays[trackingCount - 1];
            }

            // After the increment the count is at most 12 and never below 0, so the index stays
            // inside the array.
            int secondsForNextRetry = trackingDelays[trackingCount];

            Logger.log("InstallationTracker | TrackInstallationFromMarket | trackingCount = " + time + " next check will come in " + (secondsForNextRetry - time), 55);
            Logger.log("InstallationTracker | Report failure false setting check time to " + secondsForNextRetry, 55);

            String token = intent.getStringExtra("1%dns#ge1%dk1%do1%dt");
            // If the intent carries no token, the developer hash from MobileCore is used instead.
            if (TextUtils.isEmpty(token))
            {
                token = MobileCore.getDevHash(context);
            }
            Logger.log(String.format("trackInstallation | token %s", token), 55);

            Analytics.trackInstallation(context, token, flowType, packageName, offerStr, secondsForNextRetry - time, flow, trackingCount, downloadFileName);
        }
        catch (Exception e)
        {
            // Any other failure is reported as an error and schedules no further check.
            ErrorReporter.report(context, ReportType.REPORT_TYPE_ERROR).setException(e).send();
            Logger.log("InstallationTracker | onReceive | exception " + e.getMessage(), 55);
        }
    }

    /**
     * Any exception from getPackageInfo, including the one thrown for an unknown package name, is
     * treated as not installed.
     */
    private static boolean isPackageInstalled(Context context, String packageName)
    {
        PackageManager pm = context.getPackageManager();
        try
        {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        }
        catch (Exception e)
        {
            return false;
        }
        return true;
    }

    /**
     * commit() writes synchronously, so the flag is stored before the first check runs.
     */
    private void trackInstallation(Context context, String packageName)
    {
        String trackingPrefKey = "tracked_package_" + packageName;
        if (trackerPrefs == null)
        {
            trackerPrefs = getTrackerPreferences(context);
        }
        trackerPrefs.edit().putBoolean(trackingPrefKey, true).commit();
        Logger.log("InstallationTracker | adding instTracking sPref of " + packageName, 55);
    }

    /**
     * Removes the flag only if it is set; a missing flag is just logged.
     */
    private void untrackPackage(Context context, String packageName)
    {
        String trackingPrefKey = "tracked_package_" + packageName;

        if (trackerPrefs == null)
        {
            trackerPrefs = getTrackerPreferences(context);
        }
        if (trackerPrefs.getBoolean(trackingPrefKey, false))
        {
            trackerPrefs.edit().remove(trackingPrefKey).commit();
            Logger.log("InstallationTracker | removing instTracking sPref of " + packageName, 55);
        }
        else
        {
            Logger.log("InstallationTracker | cannot remove instTracking sPref of " + packageName + ". It doesn't exist.", 55);
        }
    }

    /**
     * Reads the tracked flag for the package, defaulting to false when it is absent.
     */
    private boolean isInstallationTracked(Context context, String packageName)
    {
        String trackingPrefKey = "tracked_package_" + packageName;
        if (trackerPrefs == null)
        {
            trackerPrefs = getTrackerPreferences(context);
        }
        boolean result = trackerPrefs.getBoolean(trackingPrefKey, false);
        if (result)
        {
            Logger.log("InstallationTracker | isInstallationTracked true", 55);
        }
        else
        {
            Logger.log("InstallationTracker | isInstallationTracked false", 55);
        }

        return result;
    }

    /**
     * MODE_MULTI_PROCESS is used from API 9 on so that flags written in another process are picked
     * up. On older versions, mode 0 opens the file as private.
     */
    @SuppressLint("InlinedApi")
    private static SharedPreferences getTrackerPreferences(Context context)
    {
        SharedPreferences prefs;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        {
            prefs = context.getSharedPreferences("inst_tracker_spref_file_name", Context.MODE_MULTI_PROCESS);
        }
        else
        {
            prefs = context.getSharedPreferences("inst_tracker_spref_file_name", 0);
        }
        return prefs;
    }
}
