package com.ironsource.mobilcore;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.BaseAdapter;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native ads ad unit, one per process through getInstance(). A JS flow hands over a feed, its
 * config resources and assets are downloaded, and only then is it swapped in as the available
 * feed.
 */
class NativeAdsManager extends BaseFlowBasedAdUnit {

    private static final String FLOW_FILE_NAME = "nativeAds";
    private static final String ASSETS_FILE_DIR_NAME = "nativeAds";
    private static final String CACHED_FEED_ID = "nativeAds-feed";
    private static final String PREF_FLOW_NAME = "prefNativeAdsFlowName";
    private static final String PREF_FLOW_TYPE = "prefNativeAdsFlowType";
    private static final String NATIVE_ADS_CONFIG_OBJECT = "nativeads_data";
    private static final boolean DEFAULT_IS_SUPPORTING_BANNER_RESOURCES = false;

    private static BitmapCache mBitmapCache;

    private enum EFlowActions implements BaseFlowBasedAdUnit.IFlowAction {
        INIT("init"), VISIBLE("visible");

        private String mActionStr;

        private EFlowActions(String actionStr) {
            mActionStr = actionStr;
        }

        public String getActionStr() {
            return mActionStr;
        }
    }

    private boolean mIsSupportingBannerResources = DEFAULT_IS_SUPPORTING_BANNER_RESOURCES;

    /**
     * Created lazily under the class lock in getInstance().
     */
    private static NativeAdsManager sInstance;

    private String mPendingFlowName;
    private String mPendingFlowType;
    /**
     * Non-null while a feed is being downloaded. It is cleared on the UI handler once the assets
     * finish, whether or not they succeeded.
     */
    private JSONObject mFeedBeingProcessed;
    /**
     * The feed served to adapters. It is replaced only after all of its assets are ready, so
     * adapters never see a half-loaded feed.
     */
    private JSONObject mAvailableFeed;
    private boolean mWasInit;

    private NativeAdsManager() {
        mWasInit = false;
    }

    public static synchronized NativeAdsManager getInstance() {
        if (null == sInstance) {
            sInstance = new NativeAdsManager();
        }
        return sInstance;
    }

    @Override
    protected boolean canInit() {
        // Init runs at most once per instance, because initMembers sets mWasInit and nothing
        // resets it.
        return !mWasInit;
    }

    @Override
    protected AdUnitConfig getAdUnitConfig() {
        return new AdUnitConfig(MobileCore.AD_UNITS.NATIVE_ADS, FLOW_FILE_NAME, ASSETS_FILE_DIR_NAME, CACHED_FEED_ID, EFlowActions.INIT,
                new JSFlowBridge());
    }

    @Override
    protected void initMembers() {
        super.initMembers();
        // Marks that a ready event is owed. FeedReadyListener clears the mark right before it
        // sends AD_UNIT_READY.
        MCUtils.setReadyEventNeeded(MobileCore.AD_UNITS.NATIVE_ADS, true);
        mWasInit = true;

        // Restores the last fully loaded feed and its flow name and type from the previous
        // session. The values stay null if nothing was ever committed.
        mAvailableFeed = FeedManager.getInstance().getFeed(CACHED_FEED_ID);
        SharedPreferences sharedPrefs = MCUtils.getSharedPrefs(mAppContext);
        mFlowName = sharedPrefs.getString(PREF_FLOW_NAME, null);
        mFlowType = sharedPrefs.getString(PREF_FLOW_TYPE, null);
    }

    @Override
    protected void startTimeMeasurementForFlowDownload() {
    }

    @Override
    protected void stopTimeMeasurementForFlowDownload() {
    }

    @Override
    protected void startTimeMeasurementForRefreshFeed() {
    }

    @Override
    protected void stopTimeMeasurementForRefreshFeed() {
    }

    @Override
    protected void refreshFeed() {
        // avoid concurrent feed refreshes
        if (null != mFeedBeingProcessed) {
            logDebug("refreshFeed", "already processing feed. do not refresh");
            return;
        }

        super.refreshFeed();
    }

    public NativeAdsAdapter buildNativeAdsAdapter(Activity activity, BaseAdapter originalAdapter, int nativeAdViewLayoutId) {
        NativeAdsAdapter nativeAdsAdapter = new NativeAdsAdapter(activity, originalAdapter, nativeAdViewLayoutId, new NativeAdsConnector());
        return nativeAdsAdapter;
    }

    public synchronized void setNativeAdsBannerSupport(boolean supportBanners) {
        mIsSupportingBannerResources = supportBanners;
    }

    protected synchronized boolean isNativeAdsBannerSupportEnabled() {
        return mIsSupportingBannerResources;
    }

    /**
     * Returns null when findId has no resource entry, or when decoding fails. Decode failures are
     * reported, not thrown.
     */
    private Bitmap getBitmapFromResourceJson(Context context, JSONObject nativeAdsConfig, String findId) throws JSONException {
        JSONObject resData = ResourceManager.getResourceJsonData(nativeAdsConfig, findId);
        if (null == resData) {
            return null;
        }

        try {
            String filePath = String.format("%s/%s", mAdUnitFilesPath, resData.getString("filename"));
            
            // Read only the image bounds first
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and
            // returns no bitmap. The sample size can then be chosen before any pixels are
            // allocated.
            BitmapFactory.decodeFile(filePath, options);
            
            // Pick a sample size matching the screen density
            MCAndroidGraphicsUtils.calculateInSampleSizeToDensity(MobileCore.getAppContext(), options);
            
            // Must be reset, or the second decodeFile would again return null.
            options.inJustDecodeBounds = false;
            
            return BitmapFactory.decodeFile(filePath, options);
            
        } catch (Exception ex) {
            MobileCoreReportData.openReport(ReportingConsts.EReportType.REPORT_TYPE_ERROR).setError(ex).send();
            return null;
        }
    }

    private class FeedReadyListener extends MCUtils.ResourcesLoadedListenerAdapter {
        @Override
        public void allComplete(boolean success) {
            logDebug("FeedReadyListener , allComplete", "success:" + success);
            // The feed is written to the cache and prefs before the in-memory swap. If the process
            // dies in between, the next initMembers still loads a complete feed.
            if (success && null != mFeedBeingProcessed) {
                FeedManager.getInstance().cacheFeed(CACHED_FEED_ID, mFeedBeingProcessed.toString());
                SharedPreferences.Editor edit = MCUtils.getSharedPrefs(mAppContext).edit();
                edit.putString(PREF_FLOW_NAME, mPendingFlowName);
                edit.putString(PREF_FLOW_TYPE, mPendingFlowType);
                edit.commit();

                // The swap runs on the UI handler so adapters reading mAvailableFeed on the UI
                // thread see all four fields change together.
                MobileCore.getUIHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // switch values
                        mFlowName = mPendingFlowName;
                        mFlowType = mPendingFlowType;
                        mAvailableFeed = mFeedBeingProcessed;

                        mFeedBeingProcessed = null;

                        MCUtils.setReadyEventNeeded(MobileCore.AD_UNITS.NATIVE_ADS, false);
                        MobileCore.notifyAdUnitEvent(MobileCore.AD_UNITS.NATIVE_ADS, AdUnitEventListener.EVENT_TYPE.AD_UNIT_READY);
                    }
                });
            } else {
                // On failure the old available feed stays. Clearing the in-flight marker lets the
                // next refreshFeed go ahead.
                MobileCore.getUIHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        mFeedBeingProcessed = null;
                    }
                });
            }
        }
    }

    /**
     * One connector per adapter, so the first-request, click and show flags belong to that
     * adapter.
     */
    final class NativeAdsConnector {

        private boolean mIsFirstFeedRequest = true;

        private NativeAdsConfig mNativeAdsConfig;

        private boolean mProcessingClick = false;
        private boolean mReportedShow = false;

        private NativeAdsConnector() {
        }

        public JSONObject getAvailableFeed() {
            logDebug("NativeAdsConnector , getAvailableFeed", "mIsFirstFeedRequest:" + mIsFirstFeedRequest);

            // The config is parsed and a refresh triggered only on this adapter's first request,
            // and only if a cached feed exists. With no cached feed, the config stays null and no
            // refresh starts here.
            if (mIsFirstFeedRequest) {
                mIsFirstFeedRequest = false;

                if (null != mAvailableFeed) {
                    try {
                        // optJSONObject returns null when the key is missing, so the constructor's
                        // first call on configJson would fail. That is not a JSONException, so the
                        // catch below does not take it.
                        JSONObject configJson = mAvailableFeed.optJSONObject(NATIVE_ADS_CONFIG_OBJECT);
                        mNativeAdsConfig = new NativeAdsConfig(configJson);
                    } catch (JSONException e) {
                    }

                    logDebug("NativeAdsConnector , getAvailableFeed", "first time requesting feed for this adapter. asking to refresh feed");
                    refreshFeed();
                }
            }

            return mAvailableFeed;
        }

        public void reportItemImpression(JSONObject offer) {
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // notify server
                    ReportHelper.reportImpression(offer);

                    return null;
                }

                @Override
                protected void onPostExecute(Void nevermind) {
                    try {
                        // optString gives "" when appId is missing, so the encoded value is empty
                        // and no VISIBLE action is run.
                        String appId = URLEncoder.encode(offer.optString("appId").toString(), "UTF-8");
                        if (!TextUtils.isEmpty(appId)) {
                            getInstance().runFlowWithAction(EFlowActions.VISIBLE, "appId=" + appId);
                        }

                    } catch (Exception e) {
                        MobileCoreReportData.openReport(ReportingConsts.EReportType.REPORT_TYPE_ERROR).setError(e).send();
                    }

                    // notify external
                    MobileCoreReportData.openReport(ReportingConsts.EReportType.REPORT_TYPE_RES).setFlow(mFlowType, mFlowName)
                            .setResult(ReportingConsts.EReportResult.REPORT_ACTION_IMPRESSION).setOffers(offer).send();
                }
            };
            MCUtils.executeAsyncTask(task);
        }

        public void handleOfferClick(Activity activity, JSONObject offerJson, AnimationUtils.IProgressEffectSupplier progressEffectSupplier) {
            // Extra taps are ignored until onPageFinished, so one offer cannot be opened twice at
            // once. If onPageFinished never comes, later clicks stay blocked.
            if (mProcessingClick) {
                // previous click is still processing
                return;
            }

            mProcessingClick = true;
            HandleTriggeredOfferOptions options = new HandleTriggeredOfferOptions();
            options.progressEffectSupplier = progressEffectSupplier;
            options.listener = new ITriggeredOfferListener() {
                @Override
                public void onPageFinished() {
                    mProcessingClick = false;
                }
            };

            handleTriggeredOffer(activity, offerJson, getFlowName(), getFlowType(), options);
        }

        public void reportShowIfFirstTime(JSONObject feedJson) {
            if (mReportedShow) {
                return;
            }

            try {
                if (null != feedJson) {
                    JSONArray offersArr = feedJson.getJSONArray("ads");
                    // With an empty "ads" array nothing is reported, and a later call tries again.
                    if (offersArr.length() > 0) {
                        String transactionId = feedJson.getString("id");
                        String affId = offersArr.getJSONObject(0).getString("aff");
                        ReportHelper.reportShow(mFlowType, mFlowName, transactionId, affId, null);
                        mReportedShow = true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public NativeAdsConfig getNativeAdsConfig() {
            return mNativeAdsConfig;
        }
    }

    public final class NativeAdsConfig {
        private static final int DEFAULT_SPACE_BETWEEN_ADS_MIN = 3;
        private static final int DEFAULT_SPACE_BETWEEN_ADS_MAX = 6;

        private int mMinSpaceBetweenItems;
        private int mMaxSpaceBetweenItems;
        private ComplianceData mComplianceData;
        private Bitmap mDefaultImageIconBitmap;
        private Bitmap mDefaultImageBannerBitmap;

        public NativeAdsConfig(JSONObject configJson) throws JSONException {
            // Without the keys the spacing falls back to 3 and 6. Nothing here checks that min is
            // at most max.
            mMinSpaceBetweenItems = configJson.optInt("min_space", DEFAULT_SPACE_BETWEEN_ADS_MIN);
            mMaxSpaceBetweenItems = configJson.optInt("max_space", DEFAULT_SPACE_BETWEEN_ADS_MAX);
            mComplianceData = new ComplianceData(configJson);

            // load default images
            mDefaultImageIconBitmap = getBitmapFromResourceJson(mAppContext, configJson, "default_image_icon");
            mDefaultImageBannerBitmap = getBitmapFromResourceJson(mAppContext, configJson, "default_image_banner");
        }

        /**
         * Signify that the data was parsed successfully and the NativeAdsConfig can be used safely
         */
        public boolean isValid() {
            // The icon default is always required. The banner default is required only when banner
            // support is on, read at the time of this call.
            if (null == mComplianceData || null == mDefaultImageIconBitmap
                    || (null == mDefaultImageBannerBitmap && mIsSupportingBannerResources)) {
                return false;
            }

            return true;
        }

        public int getMinSpaceBetweenItems() {
            return mMinSpaceBetweenItems;
        }

        public int getMaxSpaceBetweenItems() {
            return mMaxSpaceBetweenItems;
        }

        public ComplianceData getComplianceData() {
            return mComplianceData;
        }

        public Bitmap getDefaultImageBitmap() {
            return mDefaultImageIconBitmap;
        }

        public Bitmap getDefaultImageBannerBitmap() {
            return mDefaultImageBannerBitmap;
        }
    }

    public final class ComplianceData {

        private String mText;
        private int mTextColor;
        private int mBackgroundColor;
        private Bitmap mComplianceBadgeBitmap;

        public ComplianceData(JSONObject configJson) throws JSONException {
            mText = configJson.getString("sponsored_text");
            // Color.parseColor throws IllegalArgumentException on an unknown color string, for
            // example "#RRGGBB", "#AARRGGBB" or a named color. That is not a JSONException.
            mTextColor = Color.parseColor(configJson.getString("sponsored_text_color"));
            mBackgroundColor = Color.parseColor(configJson.getString("sponsored_background_color"));
            mComplianceBadgeBitmap = getBitmapFromResourceJson(mAppContext, configJson, "compliance_badge");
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

    private class JSFlowBridge extends BaseJSFlowBridge {
        private static final String IMAGETYPE_BANNER = "banner";

        public JSFlowBridge() {
        }

        public void init(String flowType, String flowName) {
            logDebug("JSFlowBridge , init", "flow:" + flowType + " , flowName:" + flowName);
            mPendingFlowType = flowType;
            mPendingFlowName = flowName;
        }

        public void processFeed(String feedStr) {
            try {
                logDebug("JSFlowBridge , processFeed");

                mFeedBeingProcessed = new JSONObject(feedStr);

                JSONObject resourcesJson = mFeedBeingProcessed.getJSONObject(NATIVE_ADS_CONFIG_OBJECT);

                // Kept in a final local for the async callback. By the time the callback runs, the
                // field may already have been cleared.
                final JSONObject processedFeed = mFeedBeingProcessed;

                // Config images such as the defaults and the compliance badge are fetched first.
                // Feed assets start only after that, whatever the success flag.
                ResourceManager.downloadResources(resourcesJson, mAdUnitFilesPath, mAdUnitFilesPath, new MCUtils.ResourcesLoadedListenerAdapter() {
                    @Override
                    public void allComplete(boolean success) {
                        // config resources done, now load the feed assets
                        if (mIsSupportingBannerResources) {
                            // Do not explicitly define which types to download, so that all types are fetched.
                            FeedManager.getInstance().loadFeedAssets(processedFeed, new FeedReadyListener());
                            
                        } else {
                            // Do not download banners if there is no support in them.
                            FeedManager.getInstance().loadFeedAssets(processedFeed, new FeedReadyListener(), IMAGETYPE_BANNER);
                        }
                    }
                });

            } catch (Exception e) {
                MobileCoreReportData.openReport(ReportingConsts.EReportType.REPORT_TYPE_ERROR).setError(e).send();
            }
        }

        @Override
        public void openReportOffers(String res, String offers) {
            try {
                JSONArray offersArrJSON = new JSONArray(offers);
                MobileCoreReportData.openReport(ReportingConsts.EReportType.REPORT_TYPE_RES).setFlow(getFlowType(), getFlowName()).setResult(res)
                        .setOffers(offersArrJSON).send();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void reportFeedRequestError() {
            MobileCoreReportData.openReport(ReportingConsts.EReportType.REPORT_TYPE_ERROR).setError("Failed to get nativeads feed").send();
        }
    }

    /** @return Global cache for all Native Ads */
    protected BitmapCache getBitmapCache() {
        if (null == mBitmapCache) {
            mBitmapCache = new BitmapCache();
        }
        return mBitmapCache;
    }
}
