package com.ironsource.mobilcore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.TextUtils;
import android.util.SparseArray;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.ironsource.mobilcore.EventParams.EventParam;
import com.ironsource.mobilcore.ReportConstants.ReportType;
import com.ironsource.mobilcore.TimerEvents.TimerEvent;

/**
 * A singleton ad unit that walks through a feed of offers in order, marking each one used once
 * picked. State starts at STATE_INIT in initWebViews and moves to STATE_READY on the first
 * non-empty feed, or to STATE_ERROR.
 */
final class DirectToMarketUnit extends BaseFlowBasedAdUnit {

    protected enum Action implements FlowAction {
        INIT("init"), SHOW("show");

        private String actionName;

        private Action(String actionName) {
            this.actionName = actionName;
        }

        public final String getActionName() {
            return actionName;
        }
    }


    public enum State {
        STATE_INIT, STATE_READY, STATE_ERROR
    }

    private static DirectToMarketUnit instance;

    private JSONObject directFeed;
    private State state;
    private SparseArray<Boolean> usedOffers;
    private JSONArray offers;
    private JSONObject selectedOffer;
    private Activity activity;
    private int retryCount;

    private boolean inProgress = false;

    OnReadyListener readyListener;

    final class DirectToMarketJsBridge extends JsBridgeBase {

        private Runnable pendingRunnable;

        public DirectToMarketJsBridge() {
        }

        /**
         * DirectToMarketLifeCycle
         */
        public final void init(final String flowName, final String flowId) {
            logVerbose("JSFlowBridge , init", "flow:" + flowName +
                    " , flowName:" + flowId);

            DirectToMarketUnit.this.flowName = flowName;
            DirectToMarketUnit.this.flowId = flowId;
        }

        /**
         * Handles a feed pushed from the flow. An empty or missing "ads" array triggers a refresh
         * instead of replacing the current offers.
         */
        public final void processFeed(final String feedStr) {
            logCall("JSFlowBridge , processFeed");
            try {
                JSONObject json = new JSONObject(feedStr);
                JSONArray ads = json.optJSONArray("ads");
                if (ads == null || ads.length() == 0) {

                    // Increment current number of retries
                    retryCount++;
                    logVerbose("DirectToMarketManager | retryIfPossible", "mNumOfDtmRetries=" +
                            retryCount);

                    boolean retry = false;

                    // if retry count doesn't exceed limit
                    if (retryCount <= 3) {
                        // Do a retry
                        refreshFeed();

                        retry = true;
                    }

                    // if we did a retry no need to continue
                    if (retry) {
                        return;
                    } else {
                        // No more retries available
                        throw new Exception("got feed with zero ads");
                    }
                }
                // The raw feed is stored so that initWebViews can reload it under the same key.
                FeedLoader.getInstance().cacheFeed("direct-feed", feedStr);
                directFeed = json;

                offers = ads;
                // A new feed makes every offer eligible again, because the used marks refer to
                // positions in the old array.
                usedOffers.clear();
                // Only the first good feed leaves STATE_INIT. Later refreshes in STATE_READY swap
                // the offers silently.
                if (state == State.STATE_INIT) {
                    setState(State.STATE_READY);
                    FlowTimer.stop(
                            TimerEvent.DIRECT_TO_MARKET_FEED_REFRESH_TIME_TO_READY, new EventParam[] {});
                    // The listener runs on the UI thread and is cleared afterwards, so it fires at
                    // most once per setReadyListener call.
                    MobileCore.getUiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (readyListener != null) {
                                readyListener.onReady(MobileCore.AD_UNITS.DIRECT_TO_MARKET);
                                readyListener = null;
                            }
                        }
                    });
                }
            } catch (Exception e) {
                ErrorReporter.report(ReportType.REPORT_TYPE_ERROR).setException(e).send();
            }

        }

        public final void processNotAllowed() {
            logCall("JSFlowBridge , processNotAllowed");

            setState(State.STATE_ERROR);
        }

        /**
         * Opens the offer that show(Activity) picked; without one, picks the lowest-index offer
         * that is not yet marked used, marks it, and tags it with its "index".
         */
        public final void show() {
            try {

                JSONObject offer = DirectToMarketUnit.this.selectedOffer;
                for (int i = 0; offer == null && i < offers.length(); i++) {

                    Boolean isUsed = usedOffers.get(i);
                    if (isUsed == null || !isUsed) // haven't tried to use this offer yet
                    {
                        offer = offers.getJSONObject(i);
                        offer.put("index", i);
                        usedOffers.put(i, true);
                        break;
                    }
                }

                // Once every offer is used, offer 0 is reused without being marked again.
                if (offer == null) // all offers have been tried
                {
                    offer = offers.getJSONObject(0); // just reset back to the first one
                }


                if (activity != null) {
                    AnimationLoader.startAnimation(activity);
                }

                TriggerOptions triggerOptions = new TriggerOptions();
                triggerOptions.onFinish = new CompletionListener() {

                    @Override
                    public void onComplete() {
                        // Repeated completions cancel the pending release, so inProgress clears
                        // one second after the last finish rather than the first.
                        if (pendingRunnable != null) {
                            MobileCore.getUiHandler().removeCallbacks(pendingRunnable);
                        }

                        pendingRunnable = new Runnable() {
                            @Override
                            public void run() {
                                inProgress = false;
                                pendingRunnable = null;
                            }
                        };

                        // inProgress stays true for 1000 ms after the offer finishes, which keeps
                        // goToMarket from reopening an offer at once.
                        MobileCore.getUiHandler().postDelayed(pendingRunnable, 1000);
                    }
                };

                openOfferWithOptions(activity, offer, getFlowId(), getFlowName(),
                        triggerOptions);

                // check if final offer
                boolean isFinalOffer = true;
                for (int i = 0; i < offers.length(); i++) {

                    Boolean isUsed = usedOffers.get(i);
                    if (isUsed == null || !isUsed) {
                        isFinalOffer = false;
                    }
                }

                // if used all offers, refresh feed
                if (isFinalOffer) {
                    // Fetches a fresh feed so the next selection starts over with new offers.
                    refreshFeed();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // A JSON failure releases the lock so later goToMarket calls are not blocked.
                inProgress = false;
            }
        }

        @Override
        public final void reportFeedRequestError() {
            // Only a failure during the initial load moves the unit to STATE_ERROR. A ready unit
            // keeps its current offers.
            if (state == State.STATE_INIT) {
                setState(State.STATE_ERROR);
                logDebug("reportFeedRequestError", "Unspecified Error.");
            }
        }

        @Override
        public final void openReportOffers(String originMethod, String offersJson) {
            try {

                JSONArray reportOffers = new JSONArray(offersJson);

                ErrorReporter.report(ReportType.REPORT_TYPE_RES).setFlow(flowName, flowId)
                        .setResult(originMethod)
                        .setOffers(reportOffers).send();


            } catch (Exception e) {
                ErrorReporter.report(ReportType.REPORT_TYPE_ERROR).setException(e).send();
            }
        }

    } // JsBridge


    @Override
    protected final boolean isEnabled() {
        return (state == null);
    }


    /**
     * Gets the instance of the DirectToMarketUnit singleton
     * 
     * @return The instance of the singleton
     */
    public static DirectToMarketUnit getInstance() {
        // The instance is created lazily on first call, with no synchronization.
        if (instance == null) {
            instance = new DirectToMarketUnit();
        }
        return instance;
    }

    @Override
    protected final FlowParams createFlowParams() {
        return new FlowParams(MobileCore.AD_UNITS.DIRECT_TO_MARKET, "directToMarket", "direct",
                "direct-feed", Action.INIT, new DirectToMarketJsBridge());
    }

    @Override
    @SuppressLint("UseSparseArrays")
    protected final void initWebViews() {
        super.initWebViews();

        // Each web view init restarts the retry budget and returns the unit to STATE_INIT. Used
        // marks start empty, while the stored feed is reloaded.
        retryCount = 0;
        setState(State.STATE_INIT);
        logVerbose("DirectToMarket", "initMembers");

        directFeed = FeedLoader.getInstance().getCachedFeed("direct-feed");
        usedOffers = new SparseArray<Boolean>();
    }

    @Override
    protected final void loadFlow() {
        super.loadFlow();
    }

    @Override
    protected final void handleDownloadError(String url) {
        super.handleDownloadError(url);
        setState(State.STATE_ERROR);
    }

    /**
     * Set a listener to be invoked when direct to market offer becomes ready. Listener will be
     * invoked only once, and after that it is automatically released.
     * 
     * @param readyListener - Callback listener
     */
    public final synchronized void setReadyListener(OnReadyListener readyListener) {
        this.readyListener = readyListener;
    }

    /**
     * Whether direct to market offer ready to be used.
     * 
     * @return <code>true</code> if offer ready, <code>false</code> otherwise.
     */
    public final boolean isReady() {
        if (state == State.STATE_READY) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Takes the user to a market offer.
     * 
     * @param activity The owner activity
     */
    public final void show(Activity activity) {
        // Calls are ignored unless the unit is ready and no offer is already open. inProgress is
        // cleared by the delayed release, by a JSON error in show, by a switch to STATE_ERROR, or
        // here when no flow is run.
        if (state != State.STATE_READY) {
            logDebug("goToMarket", "Trying to go to market failed: not ready.");
            return;
        }
        if (inProgress) {
            return;
        }

        inProgress = true;
        this.activity = activity;
        try {

            // Selection here follows the same rules as in show: the first unused offer, falling
            // back to offer 0.
            JSONObject offer = null;
            for (int i = 0; i < offers.length(); i++) {

                Boolean isUsed = usedOffers.get(i);
                if (isUsed == null || !isUsed) // haven't tried to use this offer yet
                {
                    offer = offers.getJSONObject(i);
                    offer.put("index", i);
                    usedOffers.put(i, true);
                    break;
                }
            }

            if (offer == null) // all offers have been tried
            {
                offer = offers.getJSONObject(0); // just reset back to the first one
            }
            selectedOffer = offer;

            // The appId is URL-encoded because it is passed as a query-style extra. A missing
            // appId gives an empty string, and then no flow is run and inProgress is released.
            String appId = selectedOffer.optString("appId").toString();
            String cleanedAppId = URLEncoder.encode(appId, "UTF-8");

            if (!TextUtils.isEmpty(cleanedAppId)) {

                getInstance().runFlowWithActionAndExtras(
                        Action.SHOW, "appId=" + cleanedAppId);
            } else {
                inProgress = false;
            }

        } catch (Exception e) {
            ErrorReporter.report(ReportType.REPORT_TYPE_ERROR).setException(e).send();
            inProgress = false;
        }
    }


    private synchronized void setState(final State newState) {
        logVerbose("setState", "from:" + this.state + " , to:" + newState);
        this.state = newState;
        // An error while an offer is open releases the lock so it cannot stay set.
        if (inProgress && newState == State.STATE_ERROR) {
            inProgress = false;
        }
        // Every switch to STATE_READY notifies listeners, including a repeated one.
        if (newState == State.STATE_READY) {
            MobileCore.notifyAdUnitEvent(MobileCore.AD_UNITS.DIRECT_TO_MARKET,
                    AdUnitEventListener.EVENT_TYPE.AD_UNIT_READY);
        }
    }

    @Override
    protected final void prepareFlow() {
        // Starts timing from flow preparation; onFlowLoaded stops this timer.
        FlowTimer.start(TimerEvent.DIRECT_TO_MARKET_FLOW_TIME_TO_READY);
    }

    @Override
    protected final void onFlowLoaded() {
        FlowTimer.stop(TimerEvent.DIRECT_TO_MARKET_FLOW_TIME_TO_READY, new EventParam[0]);
    }


    @Override
    protected final void onFeedRefresh() {
        // The matching stop is in processFeed, and it only happens when the unit first becomes
        // ready.
        FlowTimer.start(TimerEvent.DIRECT_TO_MARKET_FEED_REFRESH_TIME_TO_READY);
    }


}
