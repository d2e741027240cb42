/*
 * Static helpers shared across the SDK. They hold the init state (application context, ad server
 * URL from the manifest, plugin and mediation types), gate and report public API calls, open URLs,
 * configure WebViews, and build the device parameter JSON that flow pages receive. initContext
 * must run first: isMethodAllowed treats a null context as "not initialised", and resolveUrl
 * builds on the server URL that initContext reads. FlowListener turns Analytics.DownloadCallbacks
 * into three overridable hooks.
 */
package com.ironsource.mobilcore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final class AdUtils {

    /**
     * Set by initContext during MobileCore's init, so it is also the init state the public APIs
     * check.
     */
    private static Context appContext;

    /**
     * When set, this always ends with "/", so resolveUrl can append "flows/" directly. It stays
     * null if the meta-data could not be read.
     */
    private static String serverUrl;

    private static String pluginType;

    private static String mediationType;

    /**
     * This set is wrapped for synchronized access. isMethodReported and markMethodReported read
     * and write it, keyed by the reflected public method.
     */
    private static final Set<Method> reportedMethods = Collections.synchronizedSet(new HashSet<Method>());

    /**
     * Downloads report their progress here; a flow download subclass overrides the three on* hooks.
     */
    abstract static class FlowListener implements Analytics.DownloadCallbacks {

        /**
         * All three hooks do nothing by default. A subclass overrides only the ones it needs.
         */
        void onFileComplete(String fileName, boolean ok) {
        }

        void onStatusCode(String fileName, int code) {
        }

        void onFileError(String fileName, Exception e) {
        }

        public void addItem(JSONObject item) throws JSONException {
        }

        public void processComplete(String fileName, boolean ok) {
            onFileComplete(fileName, ok);
        }

        /**
         * This reports the same way as processComplete. The item is not used.
         */
        public void processCompleteFrom(JSONObject item, String fileName, boolean ok) {
            onFileComplete(fileName, ok);
        }

        public void processStatusCode(String fileName, int code) {
            onStatusCode(fileName, code);
        }

        public void processException(String fileName, Exception e) {
            onFileError(fileName, e);
        }

        /**
         * Does nothing here. Files are never put back into a pending state by this listener.
         */
        public void resetToPending(String fileName) {
        }
    }

    static boolean isMethodAllowed(Method method) {
        // A null appContext means initContext has not run. The call is logged at level 2 and
        // refused.
        if (appContext == null) {
            Logger.log("MobileCore." + method.getName() + "() was called before MobileCore.init() and does nothing", 2);
            return false;
        }
        return true;
    }

    static boolean isMethodReported(Method method) {
        return reportedMethods.contains(method);
    }

    static void markMethodReported(Method method) {
        reportedMethods.add(method);
    }

    static ReportIntent newApiReport(String adUnitTag, Method method) {
        // The event carries the unit tag, the API-call event and the method's simple name.
        // Overloads of the same name therefore report alike.
        ReportIntent report = ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_EVENT)
                .setComponentEventAction(adUnitTag, TimerEvents.EVENT_API_CALL, method.getName());
        if (method.isAnnotationPresent(Deprecated.class)) {
            report.putParam(TimerEvents.DEPRECATED, true);
        }
        return report;
    }

    /**
     * Returns null for null. A show trigger uses its own report value. Any other enum uses its
     * constant name, for example LOG_TYPE.DEBUG gives "DEBUG".
     */
    static String toReportValue(Enum<?> value) {
        if (value == null) {
            return null;
        }
        if (value instanceof MobileCore.AD_UNIT_SHOW_TRIGGER) {
            return ((MobileCore.AD_UNIT_SHOW_TRIGGER) value).getReportValue();
        }
        return value.name();
    }

    /**
     * Keeps the application context and reads the ad server's address from the host app's
     * manifest meta-data com.ironsource.mobilcore.SERVER_URL.
     */
    static void initContext(Context context) {
        // This is set before the try block, so the SDK counts as initialised even when the server
        // URL cannot be read.
        appContext = context.getApplicationContext();
        try {
            Bundle metaData = appContext.getPackageManager()
                    .getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String url = metaData.getString("com.ironsource.mobilcore.SERVER_URL");
            // A missing key gives a null url, and a missing meta-data Bundle gives a null
            // metaData. Either one throws here and lands in the catch. Example: "host/api" becomes
            // "host/api/", while "host/api/" is kept as it is.
            serverUrl = url.endsWith("/") ? url : url + "/";
        } catch (Exception e) {
            // On any failure, serverUrl keeps whatever value it had before.
            Logger.log("The meta-data com.ironsource.mobilcore.SERVER_URL is missing from the app's manifest", 2);
        }
    }

    static String getServerUrl() {
        return serverUrl;
    }

    static SharedPreferences getPreferences(Context context, String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    static void openUrl(Activity activity, String url, boolean internal) {
        // The in-app view needs an Activity to show over. With internal set but no Activity, the
        // code falls through to the external intent.
        if (internal && activity != null) {
            MCInAppWebView webView = new MCInAppWebView(activity, activity);
            webView.loadUrl(url);
            webView.show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK is required when startActivity is called from a non-Activity context, such as
        // the application context used when activity is null.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        (activity != null ? activity : MobileCore.getAppContext()).startActivity(intent);
    }

    static String formatException(Exception e, String where) {
        StringWriter stack = new StringWriter();
        e.printStackTrace(new PrintWriter(stack));
        // The four parts are joined by " ### ": class, message, full stack trace text, and the
        // caller-given location.
        return e.getClass().getName() + " ### " + e.getMessage() + " ### " + stack + " ### " + where;
    }

    @SuppressLint("NewApi")
    static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        // From API 11, a plain execute() runs tasks one at a time. The thread pool executor lets
        // tasks run in parallel on every API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            task.execute(params);
        }
    }

    static void setPluginType(String type) {
        pluginType = type;
    }

    static void setMediationType(String type) {
        mediationType = type;
    }

    /**
     * The device and app parameters as JSON object text (the flow page gets it as a literal).
     */
    static String buildMobileParams(Context context) {
        // Keys put before an exception stay in the object. A failure partway therefore returns a
        // partial JSON object, and at worst "{}", never an exception.
        JSONObject params = new JSONObject();
        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            params.put("os", "android").put("osVersion", Build.VERSION.RELEASE).put("apiLevel", Build.VERSION.SDK_INT)
                    .put("manufacturer", Build.MANUFACTURER).put("model", Build.MODEL)
                    .put("locale", Locale.getDefault().toString())
                    .put("screenWidth", metrics.widthPixels).put("screenHeight", metrics.heightPixels)
                    .put("density", metrics.densityDpi).put("screenSize", getScreenSize(context))
                    .put("packageName", context.getPackageName()).put("appVersion", info.versionName)
                    .put("devHash", MobileCore.getDevHash(context))
                    .put("uniqueId", AppIdentity.getInstance(context).getIdentifier())
                    .put("plugin", pluginType).put("mediation", mediationType)
                    .put("userProperties", MobileCore.getUserParams());
        } catch (Exception e) {
            Logger.log("AdUtils | buildMobileParams | " + e, 55);
        }
        return params.toString();
    }

    /**
     * The screen diagonal in inches.
     */
    static double getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Pixels divided by dots per inch gives inches on each axis. For example, 1080x1920 at 440
        // dpi on both axes gives 2.45 and 4.36, and sqrt(6.02 + 19.04) is about 5.0 inches.
        double width = metrics.widthPixels / metrics.xdpi;
        double height = metrics.heightPixels / metrics.ydpi;
        return Math.sqrt(width * width + height * height);
    }

    /**
     * The installed packages, comma separated.
     */
    static String getInstalledPackages() {
        ArrayList<String> names = new ArrayList<String>();
        // This uses the stored appContext, so it works only after initContext has run.
        for (PackageInfo info : appContext.getPackageManager().getInstalledPackages(0)) {
            names.add(info.packageName);
        }
        return TextUtils.join(",", names);
    }

    @SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
    static void addJavascriptBridge(WebView webView, JsBridge bridge) {
        webView.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach the bridge under the global name JsBridge.INTERFACE_NAME.
        webView.addJavascriptInterface(bridge, JsBridge.INTERFACE_NAME);
    }

    static void setChromeClient(WebView webView, WebChromeClient client) {
        webView.setWebChromeClient(client);
    }

    /**
     * Turns JavaScript on and lets the file:// flow page fetch its feed from the ad server.
     */
    @SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
    static void configureWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        // setAllowUniversalAccessFromFileURLs exists only from API 16, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowUniversalAccessFromFileURLs(true);
        }
    }

    static String resolveUrl(String flowName) {
        // For example, "stickeez" becomes serverUrl + "flows/stickeez.html".
        return getServerUrl() + "flows/" + flowName + ".html";
    }

    /**
     * Turns a web link to a store page into its market:// form; other URLs are returned as they
     * are.
     */
    static String normalizeUrl(String url) {
        String[] prefixes = { "https://play.google.com/store/apps/", "http://play.google.com/store/apps/",
                "https://market.android.com/", "http://market.android.com/" };
        for (String prefix : prefixes) {
            if (url.startsWith(prefix)) {
                return "market://" + url.substring(prefix.length());
            }
        }
        return url;
    }
}
