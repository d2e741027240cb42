/*
 * Runs an HTML flow inside a hidden WebView and opens offers through a pool of redirect WebViews.
 * initialize creates the flow view and the redirect views, then either loads the flow at once or
 * registers a connectivity receiver that loads it once the network returns. loadFlow lets the
 * subclass prepare, then fetches the flow file through a task whose FlowDownloadCallback sets
 * flowReady and fires onFlowLoaded and onFeedRefresh on success. The runFlow methods load the
 * cached flow file with an action, but only while flowReady is true. openOfferInWebView drives a
 * redirect WebView whose client decides, per offer type, when a redirect has reached its target.
 */
package com.ironsource.mobilcore;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.UrlQuerySanitizer;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;

import org.json.JSONObject;

import com.ironsource.mobilcore.ReportConstants.ReportType;

/**
 * Subclasses supply isEnabled, createFlowParams, prepareFlow, onFlowLoaded and onFeedRefresh.
 * Until initialize has run, refresh does nothing and the runFlow methods only report an error.
 * openOfferInWebView reads redirectWebViews, which only initialize creates.
 */
abstract class BaseFlowBasedAdUnit {

    /**
     * Set once in the constructor and never changed, since there are no setters. It holds the ad
     * unit, the flow name that also gives the HTML file name, the cache subdirectory, the key
     * tracked by the feed loader, the default action and the JS bridge callback.
     */
    protected static final class FlowParams {
        private String flowName;

        private String dirName;

        private String flowKey;

        private JsBridgeCallback bridge;

        private FlowAction action;

        private MobileCore.AD_UNITS adUnit;

        public FlowParams(MobileCore.AD_UNITS adUnit, String flowName, String dirName, String flowKey, FlowAction action,
                          JsBridgeCallback bridge) {
            this.flowName = flowName;
            this.dirName = dirName;
            this.flowKey = flowKey;
            this.action = action;
            this.bridge = bridge;
            this.adUnit = adUnit;
        }

        public final String getFlowName() {
            return flowName;
        }

        public final String getFlowKey() {
            return flowKey;
        }

        /**
         * For example, a flow name of feed gives feed.html. That name is used both when
         * downloading and when building run URLs.
         */
        public final String getHtmlFileName() {
            return flowName + ".html";
        }

        public final String getDirName() {
            return dirName;
        }

        public final JsBridgeCallback getBridge() {
            return bridge;
        }

        public final FlowAction getAction() {
            return action;
        }

        public final MobileCore.AD_UNITS getAdUnit() {
            return adUnit;
        }
    }

    /**
     * Supplies the action name put into the flow URL, both at download time and on each run.
     */
    public interface FlowAction {

        String getActionName();

    }

    /**
     * Receives the outcome of the download started by loadFlow.
     */
    protected final class FlowDownloadCallback extends AdUtils.FlowListener {

        @Override
        public final void onFileComplete(String fileName, boolean success) {
            // On success the subclass hooks run before flowReady is assigned, so a runFlow call
            // made inside onFlowLoaded or onFeedRefresh still sees the previous value.
            if (success) {
                onFlowLoaded();
                onFeedRefresh();
            }

            // A failed download clears flowReady, so later runFlow calls do nothing until a
            // download succeeds.
            flowReady = success;
        }

        /**
         * A status code callback is only reported as an error; flowReady is not changed here.
         */
        @Override
        public final void onStatusCode(String fileName, int statusCode) {
            String errorMessage = "fileName:" + fileName + " statusCode:" + statusCode;
            handleDownloadError(errorMessage);
        }

        @Override
        public final void onFileError(String fileName, Exception e) {
            String errorMessage = String.format("failed to get flow %s, %s", fileName, e.getMessage());
            handleDownloadError(errorMessage);
        }
    }

    /**
     * Redirect WebViews keyed by index. initWebViews creates index 0, which openOffer and
     * openOfferWithOptions always use.
     */
    protected SparseArray<WebView> redirectWebViews;

    protected String flowName;
    protected String flowId;
    protected String cacheDir;
    protected Context appContext;
    /**
     * True only after the last flow download succeeded; it gates both runFlow methods.
     */
    protected boolean flowReady = false;
    /**
     * Belongs to the unit, not to a client. It is reset by each openOfferInWebView and set once a
     * redirect reaches a handled target, which tells onPageFinished not to start the failure
     * timer.
     */
    boolean urlLoadingSuccessful = false;
    private FlowParams flowParams;
    private WebView flowWebView;

    /**
     * Registered by initialize when the device is offline. It unregisters itself on the first
     * broadcast that finds a connection, so loadFlow runs once per registration.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                final boolean hasInternetConnection = NetworkUtils.isConnected(appContext);
                logDebug("onReceive", "mobileCore connectivity, hasInternetConnection:" + hasInternetConnection);

                // A broadcast that still finds no connection leaves the receiver registered to
                // wait for the next change.
                if (hasInternetConnection) {
                    appContext.unregisterReceiver(connectivityReceiver);

                    loadFlow();
                }
            } catch (Exception e) {
                // Any failure, including one thrown by loadFlow, is reported instead of escaping
                // onReceive.
                ErrorReporter.report(ReportType.REPORT_TYPE_ERROR).setException(e).send();
            }
        }
    };

    public BaseFlowBasedAdUnit() {
    }

    protected abstract boolean isEnabled();

    protected abstract FlowParams createFlowParams();

    public final void initialize(final Context context) {
        // When the unit is disabled, flowParams stays null, so refresh also does nothing.
        if (!isEnabled()) {
            return;
        }

        // Keeping the application context means the receiver and the WebViews do not hold on to a
        // passed activity.
        appContext = context.getApplicationContext();

        // flowParams must exist before initWebViews, which reads the directory name, flow key and
        // bridge from it.
        flowParams = createFlowParams();

        initWebViews();

        boolean hasInternetConnection = NetworkUtils.isConnected(appContext);
        logVerbose("downloadFlowOrWaitForConnection", "hasInternetConnection:" + hasInternetConnection);

        if (hasInternetConnection) {
            loadFlow();
        } else {
            // The receiver is registered against the application context, the same context it
            // later unregisters from.
            appContext.registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        }
    }

    /**
     * Re-runs the flow only when the feed loader no longer tracks this flow key; initWebViews
     * starts tracking it at setup.
     */
    public final void refresh() {
        if (null == flowParams) {
            return;
        }

        if (!FeedLoader.getInstance().isTracked(flowParams.getFlowKey())) {
            refreshFeed();
        }
    }

    protected String getFlowId() {
        return flowId;
    }

    protected final String getFlowName() {
        return flowName;
    }

    protected void initWebViews() {
        logCall("initMembers");

        // The cache directory lives under the app files directory and is named by the flow's
        // directory name.
        File directory = new File(appContext.getFilesDir().getPath(), flowParams.getDirName());
        if (!directory.exists()) {
            directory.mkdirs();
        }

        cacheDir = directory.getAbsolutePath();

        // Marks the key as tracked, which makes refresh skip refreshFeed for as long as the feed
        // loader keeps it tracked.
        FeedLoader.getInstance().track(flowParams.getFlowKey());

        flowWebView = new WebView(appContext);
        // setOverScrollMode exists only from API 9, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            flowWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        // Only the flow view gets the JS bridge; the redirect views never run page script
        // callbacks into this class.
        AdUtils.addJavascriptBridge(flowWebView, new JsBridge(flowWebView, flowParams.getBridge()));

        WebView redirectWebView = new WebView(appContext);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            redirectWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        AdUtils.setChromeClient(redirectWebView, (WebChromeClient) null);

        redirectWebViews = new SparseArray<WebView>();
        redirectWebViews.put(0, redirectWebView);

        AdUtils.configureWebView(flowWebView);
    }

    // Fills the redirect web view pool up to two entries.
    protected final void ensureRedirectWebViews(int min) {
        if (null == redirectWebViews) {
            return;
        }

        // The loop starts at the current size, so existing entries are kept. With only index 0
        // present it adds index 1, and a pool that already holds two or more entries is left
        // untouched.
        for (int i = redirectWebViews.size(); i < 2; ++i) {
            WebView webView = new WebView(appContext);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            }
            AdUtils.setChromeClient(webView, (WebChromeClient) null);
            redirectWebViews.put(i, webView);
        }
    }

    /**
     * Only logs and reports the error. flowReady is left as it was, so an earlier successful
     * download stays usable.
     */
    protected void handleDownloadError(String errorMessage) {
        logDebug("handleFlowDownloadError", errorMessage);
        ErrorReporter.report(ReportType.REPORT_TYPE_ERROR)
                .setExceptionDetail(errorMessage)
                .send();
    }

    protected abstract void prepareFlow();

    protected void loadFlow() {
        // prepareFlow runs first so the subclass can set up its state before the request goes out.
        prepareFlow();

        final String flowFileUrl = AdUtils.resolveUrl(flowParams.getFlowName());

        logVerbose("downloadAndProcessFlow", "flowUrl:" + flowFileUrl);

        // The task receives cacheDir and the HTML file name, the same pair runFlowWithAction later
        // builds its URL from, and FlowDownloadCallback receives the result.
        FlowRequest.Task flowTask = new FlowRequest.Task(
                flowWebView,
                cacheDir,
                flowParams.getHtmlFileName(),
                flowParams.getAction().getActionName(),
                new FlowDownloadCallback());

        ResourceManager.getAndProcessFile(flowFileUrl, flowTask);
    }

    /**
     * Reports an error and returns false when initialize has not created the flow WebView.
     */
    private boolean isFlowWebViewReady() {
        if (null == flowWebView) {
            String exceptionDetails = "error: mFlowRunningWebView is null";
            logVerbose("isFlowRunningWebViewReady", exceptionDetails);
            ErrorReporter.report(ReportType.REPORT_TYPE_ERROR)
                    .setExceptionDetail(exceptionDetails)
                    .send();
            return false;
        } else {
            return true;
        }
    }

    protected final void runFlowWithAction(final FlowAction action) {
        logVerbose("runFlowWithAction", "action:" + action);

        if (!isFlowWebViewReady()) {
            return;
        }

        String fileName = flowParams.getHtmlFileName();

        // Before a successful download the call is dropped; nothing is queued to run later.
        if (flowReady) {
            String flowFileUrl = FlowRequest.Task.buildUrl(cacheDir, fileName, action.getActionName());
            flowWebView.loadUrl(flowFileUrl);
        }
    }

    protected final void runFlowWithActionAndExtras(final FlowAction action, String extras) {
        logVerbose("runFlowWithAction", "action:" + action + " extras: " + extras);

        if (!isFlowWebViewReady()) {
            return;
        }

        String fileName = flowParams.getHtmlFileName();

        if (flowReady) {
            String flowFileUrl = FlowRequest.Task.buildUrl(cacheDir, fileName, action.getActionName());
            // extras is appended after an ampersand without encoding, so it must already be in
            // query form, such as a=1&b=2.
            flowWebView.loadUrl(flowFileUrl + "&" + extras);
        }
    }

    protected abstract void onFlowLoaded();

    protected void refreshFeed() {
        logDebug("refreshFeed", "called");

        final Handler uiHandler = MobileCore.getUiHandler();
        // Without a UI handler only the error report happens; onFeedRefresh is not called either.
        if (null == uiHandler) {
            String exceptionDetails = "error: MobileCore.getUIHandler() is null";
            logVerbose("refreshFeed", exceptionDetails);
            ErrorReporter.report(ReportType.REPORT_TYPE_ERROR)
                    .setExceptionDetail(exceptionDetails)
                    .send();

            return;
        }

        // onFeedRefresh runs on the calling thread before the flow run is posted.
        onFeedRefresh();

        // The flow run with the default action is posted to the UI handler, because a WebView must
        // be used from the UI thread.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                runFlowWithAction(flowParams.getAction());
            }
        });

    }

    protected abstract void onFeedRefresh();

    /**
     * Pulls aff, appid and campaign_id from the query of the offer's aff URL for error reports.
     * For example, ?aff=x&appid=y gives aff=x | appid=y | campaign_id=null, because a missing key
     * appends as null.
     */
    private String prepareOriginalOfferInfo(JSONObject offerInfo) {
        String result = "";

        try {
            String affiliateUrl = offerInfo.optString("aff");
            StringBuilder sb = new StringBuilder();
            UrlQuerySanitizer us = new UrlQuerySanitizer(affiliateUrl);
            sb.append("aff=").append(us.getValue("aff"));
            sb.append(" | appid=").append(us.getValue("appid"));
            sb.append(" | campaign_id=").append(us.getValue("campaign_id"));
            result = sb.toString();
        } catch (Exception e) {
            ErrorReporter.report(ReportType.REPORT_TYPE_ERROR)
                    .setException(e, "prepareOriginalOfferInfo exception")
                    .send();
        }

        logVerbose("prepareOriginalOfferInfo", "result=" + result);

        return result;
    }

    /**
     * Opens in redirect view 0 with default TriggerOptions.
     */
    protected final void openOffer(final Activity activity, final JSONObject offerInfo, final String flowId, final String flowName) {
        openOfferInWebView(0, activity, offerInfo, flowId, flowName, null);
    }

    /**
     * onlyPrepareUrl hands the final URL to urlListener instead of opening it. shownListener is
     * hidden when the open ends, showTrigger is passed on to OfferHandler, and onFinish is called
     * when a handled redirect or page load ends.
     */
    public static final class TriggerOptions {
        public Boolean reuseWebView = false;
        public Boolean onlyPrepareUrl = false;
        public AnimationLoader.OverlayCallback shownListener;
        public MobileCore.AD_UNIT_SHOW_TRIGGER showTrigger;
        public CompletionListener onFinish;
        public UrlListener urlListener;
    }

    protected final void openOfferWithOptions(Activity activity, JSONObject offerInfo, String flowId, String flowName, TriggerOptions options) {
        openOfferInWebView(0, activity, offerInfo, flowId, flowName, options);
    }

    /**
     * Installs a fresh client on the chosen redirect view. The first URL that matches the offer
     * type ends the open, either by acting on that URL or by handing it to urlListener when
     * onlyPrepareUrl is set.
     */
    protected final void openOfferInWebView(final int redirectingWebViewId, final Activity activity,
                                            final JSONObject offerInfo, final String flowId,
                                            final String flowName, final TriggerOptions options) {

        WebView redirectingWebView = redirectWebViews.get(redirectingWebViewId);

        redirectingWebView.stopLoading();

        // With null options, defaults are used: no listeners, and onlyPrepareUrl false.
        final TriggerOptions triggerOptions = null != options ? options : new TriggerOptions();

        logCall("handleTriggeredOffer | redirectingWebViewId=" + redirectingWebViewId + " | options.onlyPrepareUrl=" + triggerOptions.onlyPrepareUrl);

        // The show count is updated only for real opens, not for onlyPrepareUrl, and only when
        // selective show is on for this ad unit.
        if (!triggerOptions.onlyPrepareUrl && FrequencyCaps.isSelectiveShowEnabled(flowParams.getAdUnit())) {
            FrequencyCaps.updateShowCount(flowParams.getAdUnit());
        }

        logCall("BaseFlowBasedAdUnit | prepareTriggeredOffer | redirectingWebViewId:" + redirectingWebViewId);
        logCall("BaseFlowBasedAdUnit | prepareTriggeredOffer | options.onlyPrepareUrl:" + triggerOptions.onlyPrepareUrl);

        // Read from the offer's type field, this decides which redirect URL counts as the target
        // in shouldOverrideUrlLoading.
        final ServiceTypes.OfferType offerType = ServiceTypes.OfferType.fromString(offerInfo.optString("type"));

        urlLoadingSuccessful = false;

        final WebViewClient wvc = new WebViewClient() {
            @Override
            public final boolean shouldOverrideUrlLoading(WebView webview, String url) {
                logVerbose("BaseFlowBasedAdUnit | shouldOverrideUrlLoading", "url:" + url);
                boolean overrideUrl = false;

                switch (offerType) {
                    case OFFER_TYPE_DEEPLINK:
                        // Deep link offers let ordinary redirects pass until a URL that
                        // OfferHandler recognizes as a deep link appears.
                        if (!OfferHandler.isDeeplink(url)) {
                            break;
                        }
                        logVerbose("BaseFlowBasedAdUnit | shouldOverrideUrlLoading | deeplink", "url:" + url);

                        AnimationLoader.startAnimation(activity);

                        boolean opened = OfferHandler.openDeeplink(url, flowId, flowName, offerInfo, triggerOptions.showTrigger);
                        // A failed open goes through onReceivedError, which reports, may show a
                        // toast and hides the ad; the URL is still marked as handled.
                        if (!opened) {
                            onReceivedError(redirectWebViews.get(redirectingWebViewId), 0, "Failed to open url", url);
                        }

                        urlLoadingSuccessful = true;
                        overrideUrl = true;

                        break;

                    // CPC offers treat the very first redirect as the target: the ad is hidden at
                    // once and that URL is opened or given to urlListener.
                    case OFFER_TYPE_CPC:
                        finishAdUnit();

                        if (triggerOptions.onlyPrepareUrl) {
                            if (triggerOptions.urlListener != null) {
                                triggerOptions.urlListener.onUrl(url);
                            }
                        } else {
                            AdUtils.openUrl(activity, url, true);
                        }

                        urlLoadingSuccessful = true;

                        overrideUrl = true;

                        break;

                    case OFFER_TYPE_MARKET:
                        url = AdUtils.normalizeUrl(url);

                        if (!url.startsWith("market://")) {
                            break;
                        }

                        urlLoadingSuccessful = true;

                        // A pending failure timer from an earlier page finish is cancelled, since
                        // the target has now been reached.
                        if (null != mRedirectTimer) {
                            logCall("BaseFlowBasedAdUnit | canceling mRedirectTimer");
                            MobileCore.getUiHandler().removeCallbacks(mRedirectTimer);
                            mRedirectTimer = null;
                        }

                        if (triggerOptions.onlyPrepareUrl) {
                            if (triggerOptions.urlListener != null) {
                                triggerOptions.urlListener.onUrl(url);
                            }
                        } else {
                            OfferHandler.openMarketOffer(activity, url, flowId, flowName, offerInfo, triggerOptions.showTrigger);

                            if (triggerOptions.shownListener != null) {
                                triggerOptions.shownListener.hide();
                            }
                        }

                        overrideUrl = true;

                        break;

                    // APK offers wait for a URL that OfferHandler recognizes as an APK download.
                    // The download uses the unit's getFlowId and getFlowName rather than the
                    // parameters.
                    case OFFER_TYPE_APK_DOWNLOAD:
                        if (OfferHandler.isApkDownload(url)) {
                            urlLoadingSuccessful = true;

                            if (null != mRedirectTimer) {
                                MobileCore.getUiHandler().removeCallbacks(mRedirectTimer);
                            }

                            if (triggerOptions.onlyPrepareUrl) {
                                if (triggerOptions.urlListener != null) {
                                    triggerOptions.urlListener.onUrl(url);
                                }
                            } else {
                                finishAdUnit();
                                OfferHandler.downloadApk(url, getFlowId(), getFlowName(), offerInfo);
                            }


                            overrideUrl = true;
                        }

                        break;

                }

                // onFinish is called here for each URL this client handles.
                if (overrideUrl && triggerOptions.onFinish != null) {
                    triggerOptions.onFinish.onComplete();
                }

                return overrideUrl;
            }

            // The delayed failure check. onPageFinished posts it, and it is cancelled when a new
            // page starts, a market target is reached or an error arrives.
            private Runnable mRedirectTimer;
            // Set when the current page hits a load error; onPageStarted clears it.
            boolean mReceivedError = false;
            // Set once the timer has shown its toast, so a later onReceivedError does not show a
            // second one.
            boolean mErrorNotified = false;

            @Override
            public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                logCall("BaseFlowBasedAdUnit | onReceivedError");

                ErrorReporter.report(ReportType.REPORT_TYPE_ERROR)
                        .setExceptionDetail(
                                "Redirection error" +
                                        " | " + description +
                                        " | " + errorCode +
                                        " | " + failingUrl +
                                        " | " + prepareOriginalOfferInfo(offerInfo))
                        .send();

                // If a timer is pending, it is cancelled instead of showing a toast; otherwise the
                // toast is shown here. Either way one failure yields one toast.
                if (null != activity && !triggerOptions.onlyPrepareUrl && !mErrorNotified) {
                    mReceivedError = true;

                    if (null != mRedirectTimer) {
                        logCall("BaseFlowBasedAdUnit | canceling mRedirectTimer");
                        MobileCore.getUiHandler().removeCallbacks(mRedirectTimer);
                        mRedirectTimer = null;
                    } else {
                        logCall("BaseFlowBasedAdUnit | onReceivedError | Showing Toast");
                        Toast.makeText(activity, "Failed to open url", Toast.LENGTH_LONG).show();
                    }
                }

                // The ad is hidden on every error, even when only preparing the URL.
                finishAdUnit();
                logDebug("handleTriggeredOffer", "Error handling triggered offer");
            }

            // Hides the overlay through shownListener, if one is set, and stops the loading
            // animation; every ending path calls it.
            final void finishAdUnit() {
                if (triggerOptions.shownListener != null) {
                    triggerOptions.shownListener.hide();
                }
                AnimationLoader.stopAnimation();
            }

            @Override
            public final void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                logCall("BaseFlowBasedAdUnit | onPageStarted | " + url);

                // Each new page in the redirect chain clears the error flags and cancels a pending
                // timer, so only the last page's finish can end the open as failed.
                mReceivedError = false;
                mErrorNotified = false;

                if (null != mRedirectTimer) {
                    logCall("BaseFlowBasedAdUnit | canceling mRedirectTimer");
                    MobileCore.getUiHandler().removeCallbacks(mRedirectTimer);
                    mRedirectTimer = null;
                }
            }

            @Override
            public final void onPageFinished(WebView view, final String url) {
                logCall("BaseFlowBasedAdUnit | onPageFinished | " + url + "| mUrlLoadingSuccessful: " + urlLoadingSuccessful + " mReceivedError " + mReceivedError);
                super.onPageFinished(view, url);

                // A page that finished without a target and without an error may just be an
                // intermediate redirect. Failure is reported only if no new page starts within
                // 1000 ms; otherwise the ad is finished and onFinish is called at once.
                if (!urlLoadingSuccessful && !mReceivedError) {
                    logCall("BaseFlowBasedAdUnit | waitToNotifyError");

                    // Make sure there was no other timer prior to this one that hasn't fired yet.
                    if (null != mRedirectTimer) {
                        MobileCore.getUiHandler().removeCallbacks(mRedirectTimer);
                    }

                    mRedirectTimer = new Runnable() {
                        @Override
                        public final void run() {
                            logVerbose("BaseFlowBasedAdUnit | waitToNotifyError", "Error handling triggered offer" + " mReceivedError " + mReceivedError);
                            // The toast is skipped if mReceivedError was set in the meantime; the
                            // report, the hiding and onFinish run regardless.
                            if (null != activity && !mReceivedError) {
                                mErrorNotified = true;

                                logVerbose("BaseFlowBasedAdUnit | waitToNotifyError", "showing toast");

                                Toast
                                        .makeText(activity, "Failed to open url", Toast.LENGTH_LONG)
                                        .show();
                            }
                            ErrorReporter.report(ReportType.REPORT_TYPE_ERROR)
                                    .setExceptionDetail(
                                            "Redirection webview error" +
                                                    " | offerInfo: " + prepareOriginalOfferInfo(offerInfo))
                                    .send();

                            finishAdUnit();

                            if (triggerOptions.onFinish != null) {
                                triggerOptions.onFinish.onComplete();
                            }
                        }
                    };

                    MobileCore.getUiHandler().postDelayed(mRedirectTimer, 1000);
                } else {
                    finishAdUnit();

                    if (triggerOptions.onFinish != null) {
                        triggerOptions.onFinish.onComplete();
                    }
                }
            }

            @Override
            public final void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);

                logDebug("onLoadResource", url);
            }
        };

        // Below API 11 a DownloadListener catches downloads the redirect reaches. An APK offer
        // starts its download there, and any download marks loading as successful, so a later
        // onPageFinished does not start the timer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            redirectingWebView.setDownloadListener(new DownloadListener() {
                @Override
                public final void onDownloadStart(String url, String userAgent,
                                                  String contentDisposition, String mimetype,
                                                  long contentLength) {
                    logVerbose("DownloadListener | onDownloadStart", "url=" + url);

                    if (offerType == ServiceTypes.OfferType.OFFER_TYPE_APK_DOWNLOAD) {
                        OfferHandler.downloadApk(url, getFlowId(), getFlowName(), offerInfo);
                    }

                    urlLoadingSuccessful = true;
                }
            });
        }

        redirectingWebView.setWebViewClient(wvc);

        // The client is set before the view is handed to OfferHandler, so any load it starts goes
        // through this client.
        OfferHandler.handleOfferView(activity, redirectingWebView, offerInfo, flowId, flowName, triggerOptions);
    }

    /**
     * The message fills the function-name slot, so the output reads as the message followed by |
     * called.
     */
    protected final void logCall(String message) {
        logVerbose(message, "called");
    }

    protected final void logVerbose(String funcName, String message) {
        // Each line is prefixed with the concrete subclass name and the function name, for example
        // FeedUnit , refreshFeed | called.
        Logger.log(getClass().getSimpleName() + " , " + funcName + " | " + message, 55);
    }

    protected final void logDebug(String funcName, String message) {
        Logger.log(getClass().getSimpleName() + " , " + funcName + " | " + message, Log.DEBUG);
    }

    /**
     * Receives the final target URL when TriggerOptions.onlyPrepareUrl is set.
     */
    public interface UrlListener {
        public void onUrl(String content);
    }

    /**
     * Called when an offer open ends, whether through a handled URL, a finished page or the
     * failure timer.
     */
    public interface CompletionListener {
        void onComplete();
    }
}
