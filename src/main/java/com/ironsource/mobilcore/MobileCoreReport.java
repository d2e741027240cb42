/*
 * Handles report intents in an IntentService, one at a time, turning each into a JSON POST.
 * onHandleIntent skips intents whose service type extra is not SERVICE_TYPE_REPORT. It copies the
 * extras into one JSONObject according to each key's suffix, adds the device parameters, resolves
 * the server address and writes the body. The response code is only logged, and any exception is
 * logged and that report is dropped.
 */
package com.ironsource.mobilcore;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONObject;

import com.ironsource.mobilcore.ReportConstants.ReportType;

/**
 * Sends each ReportIntent to the ad server: its extras become one JSON object, POSTed to the
 * server address + "report".
 */
public final class MobileCoreReport extends IntentService {

    /**
     * Extra key under which the report type travels as an ordinal; in the JSON, its value is
     * replaced by the type's name.
     */
    private static final String TYPE_KEY = "s#ge1%dp1%dys#gT1%dt1%dr1%do1%dps#ge1%dr";

    public MobileCoreReport() {
        super("MobileCoreReport");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent without the service type extra yields null and is skipped like any other type.
        if (intent == null || ServiceTypes.ServiceType.from(intent, "extra_service_type") != ServiceTypes.ServiceType.SERVICE_TYPE_REPORT) {
            return;
        }
        try {
            ReportType type = ReportType.fromOrdinal(intent.getIntExtra(TYPE_KEY, -1));
            JSONObject report = new JSONObject();
            // Each extra goes under its key as written; "<P>.MobileCoreReport_extra_x" keys under "x",
            // the parameter objects parsed, the flat ones merged at the top level.
            for (String key : intent.getExtras().keySet()) {
                Object value = intent.getExtras().get(key);
                // This check must come before the _additional_params one, since a key ending in
                // _flat_additional_params also ends in _additional_params.
                if (key.endsWith("_flat_additional_params")) {
                    // Flat keys go to the top level and overwrite any entry of the same name put
                    // earlier, so the result depends on the order in which the extras are
                    // iterated.
                    JSONObject flat = new JSONObject((String) value);
                    for (Iterator<String> keys = flat.keys(); keys.hasNext();) {
                        String flatKey = keys.next();
                        report.put(flatKey, flat.get(flatKey));
                    }
                } else if (key.endsWith("_additional_params")) {
                    report.put("additional_params", new JSONObject((String) value));
                } else if (key.contains("_extra_")) {
                    // indexOf finds the first "_extra_", so a key that contains it twice keeps
                    // everything after the first occurrence.
                    report.put(key.substring(key.indexOf("_extra_") + 7), value);
                } else if (!key.equals("extra_service_type")) {
                    report.put(key, key.equals(TYPE_KEY) ? type.name() : value);
                }
            }
            // Put after the loop, so it replaces any extra that was stored under "device".
            report.put("device", new JSONObject(AdUtils.buildMobileParams(this)));

            // A report from a process where init did not run reads the address itself.
            String server = AdUtils.getServerUrl() != null ? AdUtils.getServerUrl()
                    : getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData
                            .getString("com.ironsource.mobilcore.SERVER_URL").replaceFirst("/?$", "/");
            // The meta-data address gets exactly one trailing slash from replaceFirst("/?$", "/"),
            // so both "host/api" and "host/api/" become "host/api/" before "report" is appended.
            HttpURLConnection connection = (HttpURLConnection) new URL(server + "report").openConnection();
            // Thirty-second connect and read limits; a timeout throws into the catch, which only
            // logs it.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            // Opening the output stream connects, so every request property must be set before
            // this line.
            OutputStream out = connection.getOutputStream();
            out.write(report.toString().getBytes("UTF-8"));
            out.close();
            // Reading the response code waits for the server's reply; the response body is never
            // read.
            Logger.log("MobileCoreReport | " + type + " sent, status " + connection.getResponseCode(), 55);
            connection.disconnect();
        } catch (Exception e) {
            Logger.log("MobileCoreReport | report not sent: " + e, 55);
        }
    }
}
