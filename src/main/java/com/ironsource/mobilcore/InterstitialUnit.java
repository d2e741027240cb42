/*
 * Drives the offerwall. The flow bridge receives the feed, caches it and loads the offerwall page
 * into the unit's web view. The page's bridge then calls ready, which marks the unit ready, stops
 * the refresh timer and notifies listeners. show wraps the web view in an InterstitialSession
 * whose listener, on hide, tears the session down, clears readiness and requests a fresh feed.
 * Page errors, feed request errors and empty feeds all go through retryIfPossible, which allows
 * three refreshes per initWebViews. Frequency caps gate show, isReady and the ready notification.
 */
package com.ironsource.mobilcore;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A singleton ad unit that shows the offerwall page over an activity. The flow delivers the feed,
 * the offerwall page is loaded off-screen with it, and the unit is ready once the page says so.
 */
final class InterstitialUnit extends BaseFlowBasedAdUnit implements FeedWebView.FeedWebViewListener {

    /**
     * The flow's single action; createFlowParams passes it to the flow, and getActionName gives
     * its name.
     */
    private enum Action implements FlowAction {
        INIT("init");

        private String actionName;

        private Action(String actionName) {
            this.actionName = actionName;
        }

        public final String getActionName() {
            return actionName;
        }
    }

    /**
     * Created lazily on the first getInstance, which takes no lock.
     */
    private static InterstitialUnit instance;

    private StickeezWebView webView;
    private InterstitialSession session;
    private JSONObject feed;
    private JSONObject cachedFeed;
    /**
     * True only between the page's ready and the next hide or retry; show and isReady both require
     * it.
     */
    private boolean feedReady;
    /**
     * Counts retries since the last initWebViews and is not reset on success, so the three retries
     * cover the whole run after init.
     */
    private int retryCount;

    /**
     * Cleared after its one call; the posted task in ready reads it on the UI thread.
     */
    OnReadyListener readyListener;

    /**
     * Hands out the live session field, so the page's bridge always sees the show in progress, or
     * null.
     */
    private InterstitialJsBridge.SessionProvider sessionProvider = new InterstitialJsBridge.SessionProvider() {
        @Override
        public InterstitialSession getSession() {
            return session;
        }
    };

    private InterstitialSession.SessionListener sessionListener = new InterstitialSession.SessionListener() {
        @Override
        public void onShow() {
            logCall("onSessionShow");
        }

        @Override
        public void onImpressionReport(String report) {
            logCall("onSessionImpressionReport");
            ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_RES).setFlow(getFlowName(), getFlowId())
                    .setResult(ReportConstants.ReportAction.REPORT_ACTION_IMPRESSION).setOffersJson(report).send();
        }

        // The session is cleared before the feed is refreshed, so the next ready can count.
        @Override
        public void onHide() {
            logCall("onSessionHide");
            // Removes the view before the field is cleared; after this, show and isReady accept a
            // new session once the page is ready again.
            session.close();
            session = null;
            feedReady = false;
            refreshFeed();
            MobileCore.notifyAdUnitEvent(MobileCore.AD_UNITS.INTERSTITIAL, AdUnitEventListener.EVENT_TYPE.AD_UNIT_DISMISSED);
            // A dismissal that reaches the cap announces not ready and marks the unit pending, so
            // the next uncapped ready sends READY again.
            if (FrequencyCaps.isFrequencyCapped(MobileCore.AD_UNITS.INTERSTITIAL, false)) {
                MobileCore.notifyAdUnitEvent(MobileCore.AD_UNITS.INTERSTITIAL, AdUnitEventListener.EVENT_TYPE.AD_UNIT_NOT_READY);
                Analytics.setPending(MobileCore.AD_UNITS.INTERSTITIAL, true);
            }
        }

        @Override
        public void openOffer(int index, Activity activity, JSONObject offer, String flowId, String flowName,
                              TriggerOptions options) {
            openOfferWithOptions(activity, offer, flowId, flowName, options);
        }
    };

    private InterstitialUnit() {
    }

    /**
     * Gets the instance of the InterstitialUnit singleton. Creating it makes no web view.
     */
    public static InterstitialUnit getInstance() {
        if (instance == null) {
            instance = new InterstitialUnit();
        }
        return instance;
    }

    @Override
    protected final boolean isEnabled() {
        // True only before initWebViews has created the web view.
        return webView == null;
    }

    @Override
    protected final FlowParams createFlowParams() {
        return new FlowParams(MobileCore.AD_UNITS.INTERSTITIAL, "offerwall", "offerwall", "offerwall-feed",
                Action.INIT, new FlowBridge());
    }

    @Override
    protected final void initWebViews() {
        super.initWebViews();
        // Each init restarts the retry budget.
        retryCount = 0;
        // Marks the unit pending so the first uncapped ready after init announces READY.
        Analytics.setPending(MobileCore.AD_UNITS.INTERSTITIAL, true);
        // The feed cached by an earlier run serves as the page's fallback feed.
        cachedFeed = FeedLoader.getInstance().getCachedFeed("offerwall-feed");
        webView = new StickeezWebView(appContext);
        // A load error reaches onRetry through the web view's own client.
        webView.setBridge(new OfferwallBridge());
        webView.setListener(this);
        ensureRedirectWebViews(2);
    }

    /**
     * Shows the offerwall over the activity. Every outcome reaches the callback, when there is
     * one: a show error when the unit cannot show, otherwise the way the user closes it.
     */
    public final synchronized void show(Activity activity, CallbackResponse callback,
                                        MobileCore.AD_UNIT_SHOW_TRIGGER trigger) {
        // Refused when a show is already in progress, no page is ready, or a frequency cap
        // applies.
        if (session != null || !feedReady || FrequencyCaps.isFrequencyCapped(MobileCore.AD_UNITS.INTERSTITIAL, true)) {
            logDebug("show", "Interstitial is not ready.");
            if (callback != null) {
                callback.onConfirmation(CallbackResponse.TYPE.INTERSTITIAL_SHOW_ERROR);
            }
            return;
        }
        // The session is stored before the error check so that closeWith's hide listener finds it,
        // closes it, clears it and refreshes the feed.
        session = new InterstitialSession(activity, webView, getFlowId(), getFlowName(), callback, sessionListener, trigger);
        if (webView.isInterstitialError()) {
            session.closeWith(CallbackResponse.TYPE.INTERSTITIAL_SHOW_ERROR);
            return;
        }
        session.show();
        // The show is counted only when the page is actually displayed; the error path above
        // records nothing.
        FrequencyCaps.recordShow(MobileCore.AD_UNITS.INTERSTITIAL);
    }

    public final boolean isReady() {
        // Same gates as show, read without taking the lock.
        return feedReady && session == null && !webView.isInterstitialError()
                && !FrequencyCaps.isFrequencyCapped(MobileCore.AD_UNITS.INTERSTITIAL, false);
    }

    /**
     * The listener is invoked once, on the UI thread, and then released.
     */
    public final synchronized void setReadyListener(OnReadyListener readyListener) {
        this.readyListener = readyListener;
    }

    public final boolean isShowing() {
        return session != null;
    }

    /**
     * No retry while showing. Up to 3 retries are allowed per start.
     */
    private boolean retryIfPossible() {
        if (session != null) {
            return false;
        }
        // Example: after init the first three failures refresh with counts 1, 2 and 3; the fourth
        // makes the count 4 and returns false, leaving feedReady as it was.
        retryCount++;
        logVerbose("retryIfPossible", "retryCount=" + retryCount);
        if (retryCount <= 3) {
            // Readiness is dropped before the refresh so the unit cannot be shown while its page
            // is reloading.
            feedReady = false;
            refreshFeed();
            return true;
        }
        return false;
    }

    @Override
    public final void onRetry(String reason) {
        logVerbose("onRetry", "reason:" + reason);
        // The result is ignored; once retries are used up the unit just stays as it is.
        retryIfPossible();
    }

    @Override
    protected final void prepareFlow() {
        // Paired with the stop in onFlowLoaded.
        FlowTimer.start(TimerEvents.TimerEvent.INTERSTITIAL_FLOW_TIME_TO_READY);
    }

    @Override
    protected final void onFlowLoaded() {
        FlowTimer.stop(TimerEvents.TimerEvent.INTERSTITIAL_FLOW_TIME_TO_READY, new EventParams.EventParam[0]);
    }

    @Override
    protected final void onFeedRefresh() {
        // The matching stop is in the offerwall page's ready.
        FlowTimer.start(TimerEvents.TimerEvent.INTERSTITIAL_FEED_REFRESH_TIME_TO_READY);
    }

    final class FlowBridge extends JsBridgeBase {

        /**
         * Keeps a feed with ads and loads the offerwall page with it. A feed with no ads triggers
         * a retry.
         */
        public final void processFeed(final String flowType, final String flowName, String feedStr) {
            logVerbose("FlowBridge , processFeed", "flowType:" + flowType + " , flowName:" + flowName);
            try {
                JSONObject json = new JSONObject(feedStr);
                JSONArray ads = json.optJSONArray("ads");
                if (ads == null || ads.length() == 0) {
                    if (retryIfPossible()) {
                        return;
                    }
                    // Reached only after retries are used up, so the empty feed is reported as an
                    // error by the catch below.
                    throw new Exception("got feed with zero ads");
                }
                InterstitialUnit.this.flowName = flowType;
                InterstitialUnit.this.flowId = flowName;
                // Stored for the next initWebViews, where it becomes the fallback feed.
                FeedLoader.getInstance().cacheFeed("offerwall-feed", feedStr);
                feed = json;
                // Without offerwall_url the page is taken from the SDK server's offerwall.html.
                final String url = json.optString("offerwall_url", AdUtils.getServerUrl() + "offerwall.html");
                // Posted because WebView calls belong on the UI thread, while this bridge method
                // runs on the script's thread.
                MobileCore.getUiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(url, flowType, flowName);
                    }
                });
            } catch (Exception e) {
                ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(e).send();
            }
        }

        public final void setNotReadyParams(long secondsBetweenShows, int maxNumberOfShows, Double daysCooldown,
                                            boolean selectiveShow) {
            Logger.log("InterstitialUnit | frequency control | setNotReadyParams | secondsBetweenShows=" + secondsBetweenShows
                    + " , maxNumberOfShows=" + maxNumberOfShows + " , daysCooldown=" + daysCooldown
                    + " , selectiveShow=" + selectiveShow, 55);
            FrequencyCaps.setSecondsBetweenShows(MobileCore.AD_UNITS.INTERSTITIAL, secondsBetweenShows);
            FrequencyCaps.setMaxShows(MobileCore.AD_UNITS.INTERSTITIAL, maxNumberOfShows);
            FrequencyCaps.setDaysCooldown(MobileCore.AD_UNITS.INTERSTITIAL, daysCooldown.floatValue());
            FrequencyCaps.setSelectiveShow(MobileCore.AD_UNITS.INTERSTITIAL, selectiveShow);
            // A new cap lower than the count so far resets the count instead of leaving the unit
            // capped.
            if (maxNumberOfShows < FrequencyCaps.getShowCount(MobileCore.AD_UNITS.INTERSTITIAL)) {
                FrequencyCaps.setShowCount(MobileCore.AD_UNITS.INTERSTITIAL, 0);
            }
        }

        @Override
        public final void openReportOffers(String result, String offersJson) {
            try {
                ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_RES).setFlow(getFlowName(), getFlowId())
                        .setResult(result).setOffers(new JSONArray(offersJson)).send();
            } catch (Exception e) {
                ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(e).send();
            }
        }

        @Override
        public final void reportFeedRequestError() {
            logDebug("reportFeedRequestError", "feed request failed");
            ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR)
                    .setExceptionDetail("offerwall feed request error").send();
            // A failed feed request spends one retry, the same as a page error.
            retryIfPossible();
        }
    }

    final class OfferwallBridge extends InterstitialJsBridge {

        /**
         * Empty until an offer's URL arrives through the listener set up in prepareLinkForOffer.
         */
        private String clickUrl = "";

        OfferwallBridge() {
            super(InterstitialUnit.this.sessionProvider);
        }

        /**
         * The page is loaded with the feed: the unit is ready. The READY event is owed only once
         * per start or per capped dismissal, and only when not capped.
         */
        @Override
        public final void ready(boolean isFallback) {
            logVerbose("OfferwallBridge , ready", "isFallback:" + isFallback);
            // Readiness is set before the cap check, so a capped unit still counts as loaded and
            // becomes showable when the cap lifts.
            feedReady = true;
            webView.setReadinessState(true);
            FlowTimer.stop(TimerEvents.TimerEvent.INTERSTITIAL_FEED_REFRESH_TIME_TO_READY, new EventParams.EventParam[0]);
            // While the unit is capped, neither the READY event nor the ready listener fires; the
            // listener stays set for a later ready.
            if (FrequencyCaps.isFrequencyCapped(MobileCore.AD_UNITS.INTERSTITIAL, false)) {
                return;
            }
            // Example: after init, pending is true, so the first ready sends READY and clears it;
            // refreshes after ordinary dismissals find it false and send nothing.
            if (Analytics.isPending(MobileCore.AD_UNITS.INTERSTITIAL)) {
                Analytics.setPending(MobileCore.AD_UNITS.INTERSTITIAL, false);
                MobileCore.notifyAdUnitEvent(MobileCore.AD_UNITS.INTERSTITIAL, AdUnitEventListener.EVENT_TYPE.AD_UNIT_READY);
            }
            MobileCore.getUiHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (readyListener != null) {
                        readyListener.onReady(MobileCore.AD_UNITS.INTERSTITIAL);
                        // Cleared after one call so a later refresh does not call it again; a
                        // listener set afterwards fires on the next uncapped ready.
                        readyListener = null;
                    }
                }
            });
        }

        @Override
        public final void handleErrorState() {
            logVerbose("OfferwallBridge , handleErrorState", "we are about to retry");
            retryIfPossible();
        }

        @Override
        public final String getOfferwallJson() {
            // String.valueOf turns a missing feed into the text "null" instead of throwing.
            return String.valueOf(feed);
        }

        @Override
        public final String getFallbackOfferwallJson() {
            return String.valueOf(cachedFeed);
        }

        public final void prepareLinkForOffer(String offerJsonStr) {
            logCall("OfferwallBridge , prepareLinkForOffer");
            // Cleared first so getClickUrl cannot return a previous offer's URL while this one is
            // being prepared.
            clickUrl = "";
            try {
                final JSONObject offer = new JSONObject(offerJsonStr);
                final TriggerOptions options = new TriggerOptions();
                options.urlListener = new UrlListener() {
                    @Override
                    public void onUrl(String url) {
                        logCall("OfferwallBridge | setClickUrl | url=" + url);
                        clickUrl = url;
                    }
                };
                // With onlyPrepareUrl set, the URL is delivered through urlListener.
                options.onlyPrepareUrl = true;
                MobileCore.getUiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Passes index 0 and no activity, flow id or flow name.
                        openOfferInWebView(0, null, offer, null, null, options);
                    }
                });
            } catch (Exception e) {
                ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR)
                        .setException(e, "OfferwallBridge | prepareLinkForOffer | failed").send();
            }
        }

        /**
         * Returned as a quoted string literal for the script; empty when no URL was prepared.
         */
        public final String getClickUrl() {
            logCall("OfferwallBridge , getClickUrl | clickUrl=" + clickUrl);
            ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_EVENT)
                    .setComponentEventAction("offerwall", "pre_redirection", String.valueOf(clickUrl.length() > 0)).send();
            // Example: an empty clickUrl returns '' and a prepared URL u returns 'u'.
            return "'" + clickUrl + "'";
        }
    }
}
