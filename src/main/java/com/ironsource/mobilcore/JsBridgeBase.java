/*
 * Base for JavaScript bridge callbacks. It escapes strings for return to page script, exposes
 * device parameters, installed packages and shared preferences, and forwards report and event
 * calls from the page to ErrorReporter. String results pass through formatReturnStringValue, which
 * escapes a value and then wraps it in single quotes. Subclasses provide the two abstract report
 * methods.
 */
package com.ironsource.mobilcore;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ironsource.mobilcore.ReportConstants.ReportType;

abstract class JsBridgeBase implements JsBridgeCallback {

    public JsBridgeBase() {
    }

    /**
     * For example, it's comes back as 'it\'s'. A null input stays null after escaping, and
     * String.format renders it as 'null'.
     */
    public String formatReturnStringValue(String str) {
        String escaped = escapeJsString(str);
        try {
            return String.format("'%s'", escaped);
        } catch (Exception e) {
            e.printStackTrace();
            return "'" + escaped + "'";
        }
    }

    static String escapeJsString(String str) {
        if (str == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(str.length() + 16);
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '<': sb.append("\\u003c"); break;
                case '>': sb.append("\\u003e"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public String getMobileParams() {
        return AdUtils.buildMobileParams(MobileCore.getAppContext());
    }

    public double getScreenSize() {
        return AdUtils.getScreenSize(MobileCore.getAppContext());
    }

    public String getInstalledAppPackages() {
        return formatReturnStringValue(AdUtils.getInstalledPackages());
    }

    /**
     * commit writes synchronously, and its boolean result is ignored.
     */
    public void setSharedPref(String key, String value) {
        SharedPreferences.Editor editor = Analytics.getPreferences().edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * A missing key returns defaultValue, which is quoted the same way; a null default gives
     * 'null'.
     */
    public String getSharedPref(String key, String defaultValue) {
        return formatReturnStringValue(Analytics.getPreferences().getString(key, defaultValue));
    }

    public abstract void openReportOffers(final String result, final String offersJson);

    public abstract void reportFeedRequestError();

    /**
     * offersJson must be a JSON array; if parsing fails, an error report is sent instead of the
     * result report.
     */
    public void openReportOffersWithFlow(final String flow, final String flowType, final String result, String offersJson) {
        try {
            JSONArray jsonArray = new JSONArray(offersJson);
            ErrorReporter.report(ReportType.REPORT_TYPE_RES).setFlow(flow, flowType).setResult(result).setOffers(jsonArray).send();
        } catch (Exception e) {
            ErrorReporter.report(ReportType.REPORT_TYPE_ERROR).setException(e).send();
        }
    }

    /**
     * A non-empty additionalParams must be a JSON object, and each key is added as a string
     * parameter through optString, so {"n":5} adds n as "5". If parsing fails, the event is not
     * sent and an error report goes out instead.
     */
    public void openReportEventWithAction(String component, String event, String action, String additionalParams){
        try {
            ReportIntent builder = ErrorReporter.report(ReportType.REPORT_TYPE_EVENT);
            Logger.log(String.format("Event report c: %s e: %s a: %s addparams: %s",component,event,action,additionalParams), 55);
            builder.setComponentEventAction(component, event, action);
            if(!TextUtils.isEmpty(additionalParams)){
                JSONObject jsonObject = new JSONObject(additionalParams);
                Iterator<?> keys = jsonObject.keys();
                while( keys.hasNext() ){
                    String key = (String)keys.next();
                    builder.putParam(key, jsonObject.optString(key));
                }
            }
            builder.send();
        } catch (Exception e) {
            Logger.log(String.format("Exception on event report c: %s e: %s a: %s addparams: %s ex: %s",component,event,action,additionalParams, e.getMessage()), 55);
            ErrorReporter.report(ReportType.REPORT_TYPE_ERROR).setException(e).send();
        }
    }

}
