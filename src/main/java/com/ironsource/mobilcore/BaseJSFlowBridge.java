/*
 * An abstract bridge whose public methods hand device data and stored preferences back as values
 * and send reports built from JSON strings. Each string it returns passes through
 * formatReturnStringValue, so it comes back as a single-quoted literal. Subclasses supply
 * openReportOffers and reportFeedRequestError.
 */
package com.ironsource.mobilcore;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class BaseJSFlowBridge implements MCWebChromeClientWithJSAccess.IJSBridge{
	
	/**
	 * If we need to return str value we wrap it with this function to be surely recognized by Webview as string...
	 */
	@Override
	public String formatReturnStringValue(String src){
		String escaped = JsBridgeBase.escapeJsString(src);
		try {
			// Wraps in single quotes after escaping quotes, backslashes and line breaks. Example: it's
			// becomes 'it\'s'.
			return String.format("'%s'", escaped);
		} catch (Exception e) {
			e.printStackTrace();
			// Fallback gives the same result if formatting throws.
			return new StringBuilder().append("'").append(escaped).append("'").toString();
		}
	}
	
	public abstract void openReportOffers(String reason, String offersJsonArr);
	
	public abstract void reportFeedRequestError();
	
	public String getMobileParams(){
		// Delegates to MCUtils with the application context; unlike the string getters below, the
		// result is not quoted.
		return MCUtils.getMobileParams(MobileCore.getAppContext());
	}
	
	public String getInstalledAppPackages(){
		// The package list is quoted like every other string return.
		return formatReturnStringValue(MCUtils.getFormattedInstalledAppPackages());
	}
	
	public double getScreenSize(){
		return MCUtils.getDeviceScreenSize(MobileCore.getAppContext());
	}
	
	public void setSharedPref(String key, String val){
		SharedPreferences.Editor prefsEditor = MCUtils.sharedPrefs().edit();
		prefsEditor.putString(key, val);
		// commit writes synchronously; its boolean result is ignored.
		prefsEditor.commit();
	}
	
	public String getSharedPref(String key, String defVal){
		SharedPreferences prefs = MCUtils.sharedPrefs();
		// defVal is returned when the key is absent, and then quoted like a stored value.
		String value = prefs.getString(key, defVal);
		return formatReturnStringValue(value);
	}
	
	public void openReportOffersWithFlow(String flow, String flowName, String reason, String offersJsonArr){
		try {
			
			// A string that does not parse as a JSON array throws here, so an error report is sent
			// instead of the result report.
			JSONArray offersArrJSON = new JSONArray(offersJsonArr);
			
			MobileCoreReportData.openReport(ReportingConsts.EReportType.REPORT_TYPE_RES)
			.setFlow(flow, flowName)
			.setResult(reason)
			.setOffers(offersArrJSON)
			.send();
		} catch (Exception e) {
			MobileCoreReportData.openReport(ReportingConsts.EReportType.REPORT_TYPE_ERROR).setError(e).send();
		}
			
	}
	
	public void openReportEventWithAction(String component, String event, String action, String additionalParamsJsonStr){
		try {
			MobileCoreReportIntent intent = MobileCoreReportData.openReport(ReportingConsts.EReportType.REPORT_TYPE_EVENT);
			Logger.log(String.format("Event report c: %s e: %s a: %s addparams: %s", component, event, action, additionalParamsJsonStr), 55);
			intent.setEventData(component, event, action);
			
			// Null or empty strings skip parsing, and the event is sent without extra params.
			if (!TextUtils.isEmpty(additionalParamsJsonStr)){
				JSONObject additionalParams = new JSONObject(additionalParamsJsonStr);
				Iterator<String> it = additionalParams.keys();
				while (it.hasNext()) {
					String key = it.next();
					// optString turns each value into a string, so nested objects or numbers are
					// passed as their text form.
					String val = additionalParams.optString(key);
					intent.setAdditionalParam(key, val);
				}
			}
			
			intent.send();
		} catch (Exception ex){
			Logger.log(String.format("Exception on event report c: %s e: %s a: %s addparams: %s ex: %s", component, event, action, additionalParamsJsonStr, ex.getMessage()), 55);
			MobileCoreReportData.openReport(ReportingConsts.EReportType.REPORT_TYPE_ERROR).setError(ex).send();
		}
	}

}
