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
     * Readable field name, then the extra it is read from (as ReportIntent writes it).
     */
    private static final String[][] FIELDS = {
            { "token", "1%dns#ge1%dk1%do1%dt" },
            { "unique_id", "s#gds#gis#g_s#ge1%du1%dqs#gi1%dn1%dus#g_s#ga1%dr1%dt1%dxs#ge" },
            { "flow", "com.ironsource.mobilecore.MobileCoreReport_extra_flow" },
            { "flow_type", "com.ironsource.mobilcore.MobileCoreReport_extra_flow_type" },
            { "result", "com.ironsource.mobilecore.MobileCoreReport_extra_result" },
            { "component", "com.ironsource.mobilcore.MobileCoreReport_extra_component" },
            { "event", "com.ironsource.mobilcore.MobileCoreReport_extra_event" },
            { "action", "com.ironsource.mobilcore.MobileCoreReport_extra_action" },
            { "exception", "com.ironsource.mobilcore.MobileCoreReport_extra_ex" },
            { "offers", "com.ironsource.mobilcore.MobileCoreReport_extra_offers" } };

    public MobileCoreReport() {
        super("MobileCoreReport");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ServiceTypes.ServiceType.from(intent, "extra_service_type") != ServiceTypes.ServiceType.SERVICE_TYPE_REPORT) {
            return;
        }
        try {
            ReportType type = ReportType.fromOrdinal(intent.getIntExtra("s#ge1%dp1%dys#gT1%dt1%dr1%do1%dps#ge1%dr", -1));
            JSONObject report = new JSONObject();
            report.put("type", type.name());
            for (String[] field : FIELDS) {
                report.put(field[0], intent.getStringExtra(field[1]));
            }
            String params = intent.getStringExtra("com.ironsource.mobilcore.MobileCoreReport_extra_additional_params");
            if (params != null) {
                report.put("additional_params", new JSONObject(params));
            }
            String flatParams = intent.getStringExtra("com.ironsource.mobilcore.MobileCoreReport_extra_flat_additional_params");
            if (flatParams != null) {
                JSONObject flat = new JSONObject(flatParams);
                for (Iterator<String> keys = flat.keys(); keys.hasNext();) {
                    String key = keys.next();
                    report.put(key, flat.get(key));
                }
            }
            report.put("device", new JSONObject(AdUtils.buildMobileParams(this)));

            // A report from a process where init did not run reads the address itself.
            String server = AdUtils.getServerUrl() != null ? AdUtils.getServerUrl()
                    : getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData
                            .getString("com.ironsource.mobilcore.SERVER_URL").replaceFirst("/?$", "/");
            HttpURLConnection connection = (HttpURLConnection) new URL(server + "report").openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(report.toString().getBytes("UTF-8"));
            out.close();
            Logger.log("MobileCoreReport | " + type + " sent, status " + connection.getResponseCode(), 55);
            connection.disconnect();
        } catch (Exception e) {
            Logger.log("MobileCoreReport | report not sent: " + e, 55);
        }
    }
}
