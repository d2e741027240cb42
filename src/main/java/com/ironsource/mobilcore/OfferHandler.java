/*
 * Static helpers that act on one offer JSON object for the ad units. They classify a click URL as
 * a deeplink or an apk, and open it through an activity intent, the redirect WebView or a
 * background download. After each step succeeds they send RES reports and installation tracking.
 * Each report is built with ErrorReporter from the flow name and id, the action, the offer and,
 * where given, the show trigger.
 */
package com.ironsource.mobilcore;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.URLUtil;
import android.webkit.WebView;

import java.io.File;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;

import com.ironsource.mobilcore.ReportConstants.ReportAction;
import com.ironsource.mobilcore.ReportConstants.ReportType;

/**
 * Opens an offer the way its type asks (deeplink, market, apk download; CPC pages go through
 * AdUtils.openUrl) and sends the offer reports.
 */
final class OfferHandler {

    private OfferHandler() {
    }

    static boolean isDeeplink(String url) {
        String scheme = Uri.parse(url).getScheme();
        return null != scheme && !scheme.startsWith("http") && !scheme.equals("market");
    }

    static boolean openDeeplink(String url, String flowId, String flowName, JSONObject offer, MobileCore.AD_UNIT_SHOW_TRIGGER trigger) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK is required because the activity is started from the application context, not
        // from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            MobileCore.getAppContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.log("OfferHandler | openDeeplink | nothing handles " + url, 55);
            return false;
        }
        // The click is reported only once an activity was found for the URL.
        report(ReportAction.REPORT_ACTION_CLICK, flowId, flowName, offer, trigger);
        return true;
    }

    static void openMarketOffer(Activity activity, String url, String flowId, String flowName, JSONObject offer, MobileCore.AD_UNIT_SHOW_TRIGGER trigger) {
        // With no activity the application context starts the intent, which the NEW_TASK flag
        // permits.
        Context context = null != activity ? activity : MobileCore.getAppContext();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

            report(ReportAction.REPORT_ACTION_START, flowId, flowName, offer, trigger);
            String packageName = Uri.parse(url).getQueryParameter("id");
            Analytics.trackInstallation(context, MobileCore.getDevHash(context), flowId, packageName,
                    toReportString(new JSONArray().put(offer)), 0, flowName, -1, null);
        } catch (Exception e) {
            ErrorReporter.report(ReportType.REPORT_TYPE_ERROR).setException(e, "OfferHandler | openMarketOffer | " + url).send();
        }
    }

    static boolean isApkDownload(String url) {
        String path = Uri.parse(url).getPath();
        return null != path && path.toLowerCase(Locale.US).endsWith(".apk");
    }

    // Downloads the apk into the files directory, opens the installer and tracks the install
    // with the file name, which the tracker deletes when it ends.
    static void downloadApk(final String url, final String flowId, final String flowName, final JSONObject offer) {
        final Context context = MobileCore.getAppContext();
        final String fileName = Analytics.getFileBaseName(url) + ".apk";
        Logger.log("OfferHandler | downloadApk | " + url + " -> " + fileName, 55);

        ResourceManager.getAndProcessFile(url, new ResourceHandlers.ImageDownload(context.getFilesDir().getPath(), fileName, null) {
            @Override
            public boolean handle(HttpResponse response) {
                File file = storeFile(response);
                // When storeFile returns no file, the handler returns false and no installer,
                // report or tracking follows.
                if (null == file) {
                    return false;
                }
                // Files in the app's files directory are private by default; making this one
                // readable by all lets the separate installer app read it.
                file.setReadable(true, false);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);

                // Apk downloads are reported without a show trigger.
                report(ReportAction.REPORT_ACTION_START, flowId, flowName, offer, null);
                // The URL carries no package name here, so the offer's appId is tracked, and it is
                // empty when missing; the file name is passed on for the tracker.
                Analytics.trackInstallation(context, MobileCore.getDevHash(context), flowId, offer.optString("appId"),
                        toReportString(new JSONArray().put(offer)), 0, flowName, -1, fileName);
                return true;
            }
        });
    }

    static void handleOfferView(Activity activity, WebView redirectView, JSONObject offer, String flowId, String flowName,
                                BaseFlowBasedAdUnit.TriggerOptions options) {
        // With onlyPrepareUrl the click URL is only loaded, with no shown callback and no click
        // report.
        if (!options.onlyPrepareUrl) {
            if (null != options.shownListener) {
                options.shownListener.show();
            }
            report(ReportAction.REPORT_ACTION_CLICK, flowId, flowName, offer, options.showTrigger);
        }

        // A missing click field gives an empty string, which is not a network URL.
        String click = offer.optString("click");
        Logger.log("OfferHandler | handleOfferView | click: " + click, 55);

        // loadUrl does not pass through shouldOverrideUrlLoading, so a final click URL (market://,
        // a deeplink) is handed to the view's client here.
        if (!URLUtil.isNetworkUrl(click) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            redirectView.getWebViewClient().shouldOverrideUrlLoading(redirectView, click);
        } else {
            redirectView.loadUrl(click);
        }
    }

    // Runs on a background thread; the caller sends the RES impression report when it ends.
    static void reportImpression(JSONObject offer) {
        // Only logs here; nothing is sent.
        Logger.log("OfferHandler | reportImpression | " + offer.optString("appId"), 55);
    }

    static String toReportString(JSONArray offers) {
        // A null array gives null, not the text "null".
        return null == offers ? null : offers.toString();
    }

    /**
     * The show report carries the transaction id and aff as flat strings and has no offer
     * attached.
     */
    static void reportShow(String flowName, String flowId, String transactionId, String aff) {
        ErrorReporter.report(ReportType.REPORT_TYPE_RES).setFlow(flowName, flowId).setResult(ReportAction.REPORT_ACTION_SHOWN)
                .putFlatString("transaction_id", transactionId).putFlatString("aff", aff).send();
    }

    private static void report(ReportAction action, String flowId, String flowName, JSONObject offer,
                               MobileCore.AD_UNIT_SHOW_TRIGGER trigger) {
        // Shared by the click and start reports; the trigger, which may be null, is turned into
        // its report value by AdUtils.toReportValue.
        ErrorReporter.report(ReportType.REPORT_TYPE_RES).setFlow(flowName, flowId).setResult(action).setOffer(offer)
                .putParam("trigger", AdUtils.toReportValue(trigger)).send();
    }
}
