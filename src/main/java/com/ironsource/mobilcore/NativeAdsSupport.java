/*
 * Singleton native-ads unit that takes a processed feed from a flow bridge, downloads its
 * resources and publishes it to ad adapters. JSFlowBridge.init stores a pending flow type and
 * name, and processFeed parks the feed in mFeedBeingProcessed. It then downloads the config
 * resources and the feed images. FeedReadyListener caches the feed and writes the pending names to
 * preferences, then swaps them into flowId, flowName and mAvailableFeed on the UI thread and
 * announces readiness. NativeAdsAdapterFactory serves that feed, builds AdPlacementConfig and
 * Style from its config object, and reports shows, impressions and clicks.
 */
package com.ironsource.mobilcore;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class NativeAdsSupport extends BaseFlowBasedAdUnit {

    private static final String FLOW_FILE_NAME = "nativeAds";
    private static final String ASSETS_FILE_DIR_NAME = "nativeAds";
    private static final String CACHED_FEED_ID = "nativeAds-feed";
    private static final String PREF_FLOW_NAME = "prefNativeAdsFlowName";
    private static final String PREF_FLOW_TYPE = "prefNativeAdsFlowType";
    /**
     * Key of the config object inside a feed. processFeed requires it, and getAdsConfig parses it
     * into AdPlacementConfig.
     */
    private static final String NATIVE_ADS_CONFIG_OBJECT = "nativeads_data";
    /**
     * With false, banner images are skipped at download and AdPlacementConfig.isValid does not
     * demand a banner placeholder.
     */
    private static final boolean DEFAULT_IS_SUPPORTING_BANNER_RESOURCES = false;

    /**
     * Static, so one cache serves every instance; getBitmapCache creates it on first use.
     */
    private static BitmapCache mBitmapCache;

    /**
     * The only flow action is INIT, handed to the base class through createFlowParams.
     */
    private enum Action implements BaseFlowBasedAdUnit.FlowAction {
        INIT("init");

        private String mActionStr;

        private Action(String actionStr) {
            mActionStr = actionStr;
        }

        public String getActionName() {
            return mActionStr;
        }
    }

    private boolean mIsSupportingBannerResources = DEFAULT_IS_SUPPORTING_BANNER_RESOURCES;

    private static NativeAdsSupport sInstance;

    /**
     * Set by JSFlowBridge.init and copied into flowId and flowName only after a feed finishes
     * downloading, so the live names never run ahead of the live feed.
     */
    private String mPendingFlowName;
    private String mPendingFlowType;
    /**
     * Non-null from the moment processFeed finds a config object until FeedReadyListener clears it
     * on the UI thread. refreshFeed uses it as a busy flag.
     */
    private JSONObject mFeedBeingProcessed;
    /**
     * Last complete feed. It is null until initWebViews finds a cached feed or a processed feed
     * finishes.
     */
    private JSONObject mAvailableFeed;
    private boolean mWasInit;

    private NativeAdsSupport() {
        mWasInit = false;
    }

    /**
     * Lazy creation under the class lock, so concurrent first calls still get a single instance.
     */
    public static synchronized NativeAdsSupport getInstance() {
        if (null == sInstance) {
            sInstance = new NativeAdsSupport();
        }
        return sInstance;
    }

    @Override
    protected boolean isEnabled() {
        // Init runs at most once per instance, because initWebViews sets mWasInit and nothing
        // resets it.
        return !mWasInit;
    }

    @Override
    protected FlowParams createFlowParams() {
        // Bundles the ad unit, file and directory names, cache id, INIT action and a fresh
        // JSFlowBridge for the base class.
        return new FlowParams(MobileCore.AD_UNITS.NATIVE_ADS, FLOW_FILE_NAME, ASSETS_FILE_DIR_NAME, CACHED_FEED_ID, Action.INIT,
                new JSFlowBridge());
    }

    @Override
    protected void initWebViews() {
        super.initWebViews();
        // Marks the unit pending until a new feed is swapped in by FeedReadyListener.
        Analytics.setPending(MobileCore.AD_UNITS.NATIVE_ADS, true);
        mWasInit = true;

        mAvailableFeed = FeedLoader.getInstance().getCachedFeed(CACHED_FEED_ID);
        SharedPreferences sharedPrefs = Analytics.getPreferences();
        // The flow-name preference is read into flowId and the flow-type preference into flowName.
        // This mirrors how FeedReadyListener writes them.
        flowId = sharedPrefs.getString(PREF_FLOW_NAME, null);
        flowName = sharedPrefs.getString(PREF_FLOW_TYPE, null);
    }

    @Override
    protected void prepareFlow() {
    }

    @Override
    protected void onFlowLoaded() {
    }

    @Override
    protected void onFeedRefresh() {
    }

    @Override
    protected void refreshFeed() {
        // avoid concurrent feed refreshes
        if (null != mFeedBeingProcessed) {
            logDebug("refreshFeed", "already processing feed. do not refresh");
            return;
        }

        // Reached only when no feed is in flight. The guard lifts after FeedReadyListener clears
        // mFeedBeingProcessed in either outcome.
        super.refreshFeed();
    }

    /**
     * Also read by processFeed to choose which images to download and by isValid. A change affects
     * feeds processed afterwards and the validity of configs already built.
     */
    public synchronized void setBannerSupport(boolean supportBanners) {
        mIsSupportingBannerResources = supportBanners;
    }

    protected synchronized boolean isBannerSupportEnabled() {
        return mIsSupportingBannerResources;
    }

    /**
     * Returns null when resourceId has no resource entry, or when decoding fails. Decode failures are
     * reported, not thrown.
     */
    private Bitmap getBitmapFromResourceJson(Context context, JSONObject nativeAdsConfig, String resourceId) throws JSONException {
        // If the entry has no "filename", getString throws inside the try. The catch reports it
        // and returns null.
        JSONObject resData = ResourceManager.findDataById(nativeAdsConfig, resourceId);
        if (null == resData) {
            return null;
        }

        try {
            String filePath = String.format("%s/%s", cacheDir, resData.getString("filename"));
            
            // Read only the image bounds first
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // This first pass allocates no pixels; it only fills in the width and height that
            // setSampleSize uses.
            BitmapFactory.decodeFile(filePath, options);
            
            // Pick a sample size matching the screen density
            DisplayUtils.setSampleSize(MobileCore.getAppContext(), options);
            
            // Must be reset, or the second decode would again return no bitmap.
            options.inJustDecodeBounds = false;
            
            return BitmapFactory.decodeFile(filePath, options);
            
        } catch (Exception ex) {
            ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(ex).send();
            return null;
        }
    }

    /**
     * Called once the feed images are downloaded; success decides whether the feed is published or
     * dropped.
     */
    private class FeedReadyListener extends Analytics.ResourceListenerAdapter {
        @Override
        public void onResourcesReady(boolean success) {
            logDebug("FeedReadyListener , onResourcesReady", "success:" + success);
            // The feed is written to the cache and prefs before the in-memory swap. If the process
            // dies in between, the next initWebViews still loads a complete feed.
            if (success && null != mFeedBeingProcessed) {
                FeedLoader.getInstance().cacheFeed(CACHED_FEED_ID, mFeedBeingProcessed.toString());
                SharedPreferences.Editor edit = Analytics.getPreferences().edit();
                edit.putString(PREF_FLOW_NAME, mPendingFlowName);
                edit.putString(PREF_FLOW_TYPE, mPendingFlowType);
                edit.commit();

                // The swap is posted to the UI thread so that flowId, flowName and mAvailableFeed
                // change together with the guard.
                MobileCore.getUiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // switch values
                        flowId = mPendingFlowName;
                        flowName = mPendingFlowType;
                        mAvailableFeed = mFeedBeingProcessed;

                        mFeedBeingProcessed = null;

                        // Clears pending and fires AD_UNIT_READY only after the new feed is in
                        // place.
                        Analytics.setPending(MobileCore.AD_UNITS.NATIVE_ADS, false);
                        MobileCore.notifyAdUnitEvent(MobileCore.AD_UNITS.NATIVE_ADS, AdUnitEventListener.EVENT_TYPE.AD_UNIT_READY);
                    }
                });
            } else {
                // On failure only the guard is cleared. The previous feed and flow names stay
                // live, and a later refreshFeed can retry.
                MobileCore.getUiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        mFeedBeingProcessed = null;
                    }
                });
            }
        }
    }

    /**
     * Per-adapter state over the shared outer feed: whether the first request has happened, the
     * parsed config, and guards against double clicks and repeated show reports.
     */
    class NativeAdsAdapterFactory {

        final NativeAdsSupport owner = NativeAdsSupport.this;

        private boolean mIsFirstFeedRequest = true;

        private AdPlacementConfig mNativeAdsConfig;

        private boolean mProcessingClick = false;
        private boolean mReportedShow = false;

        private NativeAdsAdapterFactory() {
        }

        public JSONObject getAdsConfig() {
            logDebug("NativeAdsAdapterFactory , getAdsConfig", "mIsFirstFeedRequest:" + mIsFirstFeedRequest);

            // The config is parsed whenever it is still missing and a feed exists, so an adapter
            // built before the first feed gets one later. A refresh is triggered only on this
            // adapter's first request, and only if a feed exists.
            if (null == mNativeAdsConfig && null != mAvailableFeed) {
                try {
                    // A missing config object or a bad color makes the constructor throw; the
                    // config then stays null.
                    JSONObject configJson = mAvailableFeed.optJSONObject(NATIVE_ADS_CONFIG_OBJECT);
                    // A feed without the config object passes null here. The resulting exception
                    // is swallowed, so parsing is retried on the next call.
                    mNativeAdsConfig = new AdPlacementConfig(configJson);
                } catch (Exception e) {
                }
            }

            if (mIsFirstFeedRequest) {
                mIsFirstFeedRequest = false;

                if (null != mAvailableFeed) {
                    logDebug("NativeAdsAdapterFactory , getAdsConfig", "first time requesting feed for this adapter. asking to refresh feed");
                    // Goes through the outer refreshFeed, so it is skipped while another feed is
                    // being processed.
                    refreshFeed();
                }
            }

            // The feed is returned even when no config could be parsed; getPlacementConfig then
            // returns null.
            return mAvailableFeed;
        }

        public void reportImpression(JSONObject offer) {
            AdUtils.execute(new ImpressionReportTask(this, offer));
        }

        public void handleClick(Activity activity, JSONObject offerJson, AnimationLoader.OverlayCallback progressEffectSupplier) {
            if (mProcessingClick) {
                // previous click is still processing
                return;
            }

            // Cleared only by onFinish below. Until that runs, further clicks on this adapter are
            // ignored.
            mProcessingClick = true;
            TriggerOptions options = new TriggerOptions();
            options.shownListener = progressEffectSupplier;
            options.onFinish = new CompletionListener() {
                @Override
                public void onComplete() {
                    mProcessingClick = false;
                }
            };

            // Uses the flow names live at click time, which may differ from those in effect when
            // the list was shown.
            openOfferWithOptions(activity, offerJson, getFlowId(), getFlowName(), options);
        }

        public void onAdsListShown(JSONObject feedJson) {
            // Reported at most once per adapter.
            if (mReportedShow) {
                return;
            }

            try {
                if (null != feedJson) {
                    // Expects {"id":…, "ads":[{"aff":…},…]}. For id "t1" with a first ad whose aff
                    // is "a9", the show is reported with "t1" and "a9". An empty ads array reports
                    // nothing and leaves the flag unset, so a later call can still report.
                    JSONArray offersArr = feedJson.getJSONArray("ads");
                    if (offersArr.length() > 0) {
                        String transactionId = feedJson.getString("id");
                        String affId = offersArr.getJSONObject(0).getString("aff");
                        OfferHandler.reportShow(flowName, flowId, transactionId, affId);
                        mReportedShow = true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public AdPlacementConfig getPlacementConfig() {
            return mNativeAdsConfig;
        }
    }

    /**
     * Static, so it reaches the flow names through factory.owner instead of an implicit outer
     * reference.
     */
    static final class ImpressionReportTask extends AsyncTask<Void, Void, Void> {

        final JSONObject impression;
        final NativeAdsAdapterFactory factory;

        ImpressionReportTask(final NativeAdsAdapterFactory factory, final JSONObject impression) {
            this.factory = factory;
            this.impression = impression;
        }

        private Void sendImpression() {
            // Runs on the AsyncTask background thread, so the network report does not block the
            // caller.
            OfferHandler.reportImpression(impression);
            return null;
        }

        @Override
        protected final void onPostExecute(Void result)
        {
            // Runs on the UI thread after the background report finishes. It records the impression
            // locally against the owner's flow name and flow id.
            ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_RES).setFlow(factory.owner.getFlowName(), factory.owner.getFlowId()).setResult(ReportConstants.ReportAction.REPORT_ACTION_IMPRESSION).setOffer(impression).send();
        }

        @Override
        protected final Void doInBackground(Void... params)
        {
            return sendImpression();
        }
    }

    /**
     * Adds no members; it is the factory type under another name.
     */
    final class AdsProvider extends NativeAdsAdapterFactory {
    }

    public final class AdPlacementConfig {
        private static final int DEFAULT_SPACE_BETWEEN_ADS_MIN = 3;
        private static final int DEFAULT_SPACE_BETWEEN_ADS_MAX = 6;

        private int mMinSpaceBetweenItems;
        private int mMaxSpaceBetweenItems;
        private Style mComplianceData;
        private Bitmap mDefaultImageIconBitmap;
        private Bitmap mDefaultImageBannerBitmap;

        public AdPlacementConfig(JSONObject configJson) throws JSONException {
            // Missing keys fall back to 3 and 6. For example, a config with only "min_space":2
            // gives an interval of 2 to 6.
            mMinSpaceBetweenItems = configJson.optInt("min_space", DEFAULT_SPACE_BETWEEN_ADS_MIN);
            mMaxSpaceBetweenItems = configJson.optInt("max_space", DEFAULT_SPACE_BETWEEN_ADS_MAX);
            // Style throws on a missing text or color key, which aborts the whole config.
            mComplianceData = new Style(configJson);

            // load default images
            mDefaultImageIconBitmap = getBitmapFromResourceJson(appContext, configJson, "default_image_icon");
            // Both placeholders may be null when the resource is absent or fails to decode;
            // isValid checks them.
            mDefaultImageBannerBitmap = getBitmapFromResourceJson(appContext, configJson, "default_image_banner");
        }

        /**
         * Signify that the data was parsed successfully and the AdPlacementConfig can be used safely
         */
        public boolean isValid() {
            // Reads the current banner flag. With banner support off, a null banner placeholder is
            // still valid; turning support on later makes the same config invalid.
            if (null == mComplianceData || null == mDefaultImageIconBitmap
                    || (null == mDefaultImageBannerBitmap && mIsSupportingBannerResources)) {
                return false;
            }

            return true;
        }

        public int getMinInterval() {
            return mMinSpaceBetweenItems;
        }

        public int getMaxInterval() {
            return mMaxSpaceBetweenItems;
        }

        public Style getComplianceSettings() {
            return mComplianceData;
        }

        public Bitmap getIconPlaceholder() {
            return mDefaultImageIconBitmap;
        }

        public Bitmap getBannerPlaceholder() {
            return mDefaultImageBannerBitmap;
        }
    }

    public final class Style {

        private String mText;
        private int mTextColor;
        private int mBackgroundColor;
        private Bitmap mComplianceBadgeBitmap;

        public Style(JSONObject configJson) throws JSONException {
            // getString throws JSONException when the key is absent, so all three keys are
            // required.
            mText = configJson.getString("sponsored_text");
            // Color.parseColor throws IllegalArgumentException on an unknown color string, for
            // example "#RRGGBB", "#AARRGGBB" or a named color. getAdsConfig catches it.
            mTextColor = Color.parseColor(configJson.getString("sponsored_text_color"));
            mBackgroundColor = Color.parseColor(configJson.getString("sponsored_background_color"));
            // May be null, and isValid does not check the badge, so callers must handle a missing
            // badge.
            mComplianceBadgeBitmap = getBitmapFromResourceJson(appContext, configJson, "compliance_badge");
        }

        public String getText() {
            return mText;
        }

        public int getTextColor() {
            return mTextColor;
        }

        public int getBackgroundColor() {
            return mBackgroundColor;
        }

        public Bitmap getBadgeBitmap() {
            return mComplianceBadgeBitmap;
        }
    }

    /**
     * Callback object passed to the base class in createFlowParams. Its methods feed the pending
     * state and reports of the outer instance.
     */
    class JSFlowBridge extends JsBridgeBase {
        private static final String IMAGETYPE_BANNER = "banner";

        public JSFlowBridge() {
        }

        public void init(String flowType, String flowName) {
            logDebug("JSFlowBridge , init", "flow:" + flowType + " , flowName:" + flowName);
            // Only staged here; these values become live in FeedReadyListener once the matching
            // feed is ready.
            mPendingFlowType = flowType;
            mPendingFlowName = flowName;
        }

        public void processFeed(String feedStr) {
            try {
                logCall("JSFlowBridge , processFeed");

                final JSONObject processedFeed = new JSONObject(feedStr);

                // Throws before the guard is set when the object is missing, so the catch reports
                // it and refreshFeed stays unblocked.
                JSONObject resourcesJson = processedFeed.getJSONObject(NATIVE_ADS_CONFIG_OBJECT);

                // Kept in a final local for the async callback. By the time the callback runs, the
                // field may already have been cleared. The field is set only once the config object
                // is found, so a feed without one does not block refreshFeed.
                mFeedBeingProcessed = processedFeed;

                // Config resources are downloaded into cacheDir, the same directory
                // getBitmapFromResourceJson later reads from.
                ResourceManager.downloadMissingResources(resourcesJson, cacheDir, cacheDir, new Analytics.ResourceListenerAdapter() {
                    @Override
                    public void onResourcesReady(boolean success) {
                        // config resources done, now load the feed assets
                        if (mIsSupportingBannerResources) {
                            // Do not explicitly define which types to download, so that all types are fetched.
                            FeedLoader.getInstance().loadBanners(processedFeed, new FeedReadyListener());
                            
                        } else {
                            // Do not download banners if there is no support in them.
                            FeedLoader.getInstance().loadBanners(processedFeed, new FeedReadyListener(), IMAGETYPE_BANNER);
                        }
                    }
                });

            } catch (Exception e) {
                ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(e).send();
            }
        }

        @Override
        public void openReportOffers(String res, String offers) {
            try {
                // Invalid offers JSON is reported as an error instead of a result.
                JSONArray offersArrJSON = new JSONArray(offers);
                ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_RES).setFlow(getFlowName(), getFlowId()).setResult(res)
                        .setOffers(offersArrJSON).send();
            } catch (Exception ex) {
                ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(ex).send();
            }
        }

        @Override
        public void reportFeedRequestError() {
            ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR).setExceptionDetail("Failed to get nativeads feed").send();
        }
    }

    /** @return Global cache for all Native Ads */
    protected BitmapCache getBitmapCache() {
        // Created lazily without locking; the field is static, so all callers share the instance.
        if (null == mBitmapCache) {
            mBitmapCache = new BitmapCache();
        }
        return mBitmapCache;
    }
}
