/*
 * A singleton ad unit that, once its base class has loaded a flow, receives an ad feed through
 * JSFlowBridge and turns the first feed into the READY state. goToMarket picks the first unused
 * offer and runs the SHOW flow with its appId, and the bridge's show() then displays that offer.
 * mUsedOffers marks shown ad indices; when every index is used, the feed is refreshed and the
 * marks are cleared. mHandlingClick stops overlapping clicks until the offer page finishes or an
 * error occurs.
 */
package com.ironsource.mobilcore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.TextUtils;
import android.util.SparseArray;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DirectToMarketManager extends BaseFlowBasedAdUnit{
	
	private static final String DIRECT_FLOW_FILE = "directToMarket";
	private static final String DIRECT_RESOURCE_PATH = "direct";
	private static final String DIRECT_CACHED_FEED = "direct-feed";
	
	/**
	 * Singleton 
	 */
	private static DirectToMarketManager sInstance = null;

	/**
	 * One-shot listener, cleared after its first notification.
	 */
	private OnReadyListener mReadyListener;
	/**
	 * Null until initMembers runs, which is what canInit tests.
	 */
	private EDirectState mState;
	/**
	 * Ads of the last accepted feed; it is set only by processFeed, which READY requires.
	 */
	private JSONArray mAds;
	private JSONObject mFeed;
	
	/**
	 * Chosen in goToMarket and read later by show(); it is never reset to null.
	 */
	private JSONObject mActiveOffer;
	private Activity mCurActivity;
	/**
	 * Keyed by ad index; true once that ad was picked.
	 */
	private SparseArray<Boolean> mUsedOffers;
	
	/**
	 * Counts refreshes after empty feeds; it is reset only in initMembers, not after a good feed.
	 */
	private int mNumOfDtmRetries;
	private static final int MAX_DTM_RETRIES = 3;
	
	/**
	 * Guards goToMarket against re-entry until the offer page finishes plus one second, or an
	 * error state clears it; a goToMarket call that runs no flow releases it at once.
	 */
	private boolean mHandlingClick = false;
	
	public enum EDirectState {
		STATE_INIT,
		STATE_READY,
		STATE_ERROR
	}
	
	protected enum EFlowActions implements IFlowAction{
		INIT("init"), SHOW("show");
		
		private String mActionStr;

		private EFlowActions(String actionStr) {
			mActionStr = actionStr;
		}
		
		@Override
		public String getActionStr() {
			return mActionStr;
		}
	}
	
	private class JSFlowBridge extends BaseJSFlowBridge{
		
        
        /**
         * Pending release of the click guard; each page finish replaces it, so only the latest
         * one-second delay counts.
         */
        private Runnable mFinishHandlingClickRunnable;
        
        /**
         * Example: the first three empty feeds raise the count to 1, 2 and 3 and each refreshes;
         * the fourth makes it 4 and returns false.
         */
        private boolean retryIfPossible(){
			mNumOfDtmRetries = mNumOfDtmRetries + 1;
			logDebug("DirectToMarketManager | retryIfPossible", "mNumOfDtmRetries=" + mNumOfDtmRetries);
			if (mNumOfDtmRetries <= MAX_DTM_RETRIES) {
				DirectToMarketManager.this.refreshFeed();
				return true;
			}
			return false;
		}
		/**
		 * init(flow, flow_name);
		 */
		public void init(String flow, String flowName){
			logDebug("JSFlowBridge , init", "flow:" + flow + " , flowName:" + flowName);
			// Stores the flow identifiers in fields that show() and openReportOffers pass on.
			mFlowName = flowName;
			mFlowType = flow;
		}
		
		/**
		 * processFeed(feedJsonObjStr);
		 */
		public void processFeed(String feedStr){
			logDebug("JSFlowBridge , processFeed");
			try {
				
				JSONObject feedJson = new JSONObject(feedStr);
				
				JSONArray adsJson = feedJson.optJSONArray("ads");
				if (adsJson == null || adsJson.length() == 0){
					if (retryIfPossible()) return;
					throw new Exception("got feed with zero ads");
				}
				// Only a feed with at least one ad is cached.
				FeedManager.getInstance().cacheFeed(DIRECT_CACHED_FEED, feedStr);
				
				mFeed = feedJson;
				mAds = adsJson;
				// Clearing the marks makes selection restart at index 0 for the new ads.
				mUsedOffers.clear();
				// Only the first feed changes state; later feeds while READY just swap the data,
				// and an ERROR state stays ERROR.
				if (mState == EDirectState.STATE_INIT){
					setState(EDirectState.STATE_READY);
					stopTimeMeasurementForRefreshFeed();
					notifyReadyListener();
				} 
			} catch (Exception e){
				// Parse errors and feeds that stay empty after retries are reported; state is left
				// as it was.
				MobileCoreReportData.openReport(ReportingConsts.EReportType.REPORT_TYPE_ERROR).setError(e).send();
			} 
		}
		
		/**
		 * processNotAllowed();
		 */
		public void processNotAllowed(){
			logDebug("JSFlowBridge , processNotAllowed");
			// setState releases a pending click guard on ERROR.
			setState(EDirectState.STATE_ERROR);
		}
		
		public void show(){
			try {				
				// Shows the offer that goToMarket picked; without one, selects as pickOffer does.
				JSONObject offer = mActiveOffer;
				for(int i = 0 ; offer == null && i < mAds.length() ; i++){
					Boolean isUsed = mUsedOffers.get(i);
					if (isUsed == null || !isUsed){
						offer = mAds.getJSONObject(i);
						offer.put("index", i);
						mUsedOffers.put(i, true);
						break;
					}
				}
				if (offer == null){
					offer = mAds.getJSONObject(0);		
				}
								
				// The progress dialog is shown only when goToMarket stored an activity.
				if (mCurActivity != null) {
					AnimationUtils.showProgressInDialog(mCurActivity);
				}
				
				HandleTriggeredOfferOptions options = new HandleTriggeredOfferOptions();

				// When the page finishes, the guard is released 1000 ms later on the UI handler.
				options.listener = new ITriggeredOfferListener() {
					@Override
					public void onPageFinished() {
						if (mFinishHandlingClickRunnable != null){
							MobileCore.getUIHandler().removeCallbacks(mFinishHandlingClickRunnable);
						}
						
						mFinishHandlingClickRunnable = new Runnable() {
							@Override
							public void run() {
								mHandlingClick = false;
								mFinishHandlingClickRunnable = null;
							}
						};
						
						MobileCore.getUIHandler().postDelayed(mFinishHandlingClickRunnable, 1000);
					}
				};

				handleTriggeredOffer(mCurActivity, offer, getFlowName(),getFlowType(), options);
				
				// Runs after marking, so showing the last unused ad starts a refresh.
				refreshIfAllUsed();
				
			} catch (JSONException e) {
				e.printStackTrace();
				// No page will finish, so the guard is released here at once.
				mHandlingClick = false;
			}
				
		}
		
		@Override
		public void reportFeedRequestError() {
			// Only fatal before the first feed; after READY the current ads stay usable.
			if (mState == EDirectState.STATE_INIT){
				setState(EDirectState.STATE_ERROR);
				logNormal("reportFeedRequestError", "Unspecified Error.");				
			}
			
		}
		
		@Override
		public void openReportOffers(String res, String offersJson) {
			try {
				
				JSONArray offersArrJSON = new JSONArray(offersJson);
				
				MobileCoreReportData.openReport(ReportingConsts.EReportType.REPORT_TYPE_RES)
				.setFlow(mFlowType, mFlowName)
				.setResult(res)
				.setOffers(offersArrJSON)
				.send();
			} catch (Exception e) {
				MobileCoreReportData.openReport(ReportingConsts.EReportType.REPORT_TYPE_ERROR).setError(e).send();
			}
			
		}
	}
		
	/**
	 * Example: with 3 ads and indices 0 and 1 used, it returns at index 2; only when all three are
	 * marked does it refresh.
	 */
	private void refreshIfAllUsed(){
		for(int i = 0 ; i < mAds.length() ; i++){			
			Boolean isUsed = mUsedOffers.get(i);
			if (isUsed == null || !isUsed){
				return;
			}
		}
		refreshFeed();
	}
	
	
	@Override
	protected boolean canInit() {
		// initiating only if no state was set yet
		return mState == null;
	}

	@Override
	protected AdUnitConfig getAdUnitConfig() {
		return new AdUnitConfig(
				MobileCore.AD_UNITS.DIRECT_TO_MARKET, 
				DIRECT_FLOW_FILE, 
				DIRECT_RESOURCE_PATH, 
				DIRECT_CACHED_FEED, 
				EFlowActions.INIT, 
				new JSFlowBridge());
	}

	@SuppressLint("UseSparseArrays")
	@Override
	protected void initMembers() {
		super.initMembers();
		
		mNumOfDtmRetries = 0;
		setState(EDirectState.STATE_INIT);
		logDebug("DirectToMarket", "initMembers");
		mFeed = FeedManager.getInstance().getFeed(DIRECT_CACHED_FEED);
		mUsedOffers = new SparseArray<Boolean>();
	}

	@Override
	protected void downloadAndProcessFlow() {
		super.downloadAndProcessFlow();
	}

	@Override
	protected void handleFlowDownloadError(String errorString) {
		super.handleFlowDownloadError(errorString);
		// A failed flow download leaves the unit in ERROR, which also clears the click guard.
		setState(EDirectState.STATE_ERROR);
	}
	
	/**
	 * Created lazily on the first call.
	 */
	public static DirectToMarketManager getInstance() {
		if (sInstance == null){
			sInstance = new DirectToMarketManager();
		}
		return sInstance;
	}
	
	public synchronized void setReadyListener(OnReadyListener listener) {
		mReadyListener = listener;
	}
	
	public boolean isReady(){
		if (mState == EDirectState.STATE_READY){
			return true;
		}
		return false;
	}
	
	/**
	 * Ignored unless READY; the guard is set before any work so a second call returns early.
	 */
	public void goToMarket(Activity activity){
		if (mState != EDirectState.STATE_READY){
			logNormal("goToMarket", "Trying to go to market failed: not ready.");
			return;
		}
		
		if (mHandlingClick) return;
		mHandlingClick = true;
		
		setActivity(activity);
		
		try {
			mActiveOffer = pickOffer();	
			
			// optString yields an empty string for a missing appId; then no SHOW flow runs and
			// mHandlingClick is released at once.
			String appId = URLEncoder.encode(mActiveOffer.optString("appId").toString(), "UTF-8");
			
			if (!TextUtils.isEmpty(appId)){							
				// show() later displays mActiveOffer; the appId only goes into the flow's query
				// string.
				getInstance().runFlowWithAction(EFlowActions.SHOW, "appId=" + appId);	
			} else {
				mHandlingClick = false;
			}
			
		} catch (Exception e) {
			MobileCoreReportData.openReport(ReportingConsts.EReportType.REPORT_TYPE_ERROR).setError(e).send();
			mHandlingClick = false;
		}
	}

	private void setActivity(Activity activity) {
		mCurActivity = activity;
	}

	/**
	 * Marks the first unused index and writes it into the offer as "index". Example: with index 0
	 * used, ad 1 is returned with index 1; with all used, ad 0 is returned unmarked.
	 */
	private JSONObject pickOffer() throws JSONException {
		// returns the first non used offer in the feed
		JSONObject offer = null;
		for(int i = 0 ; i < mAds.length() ; i++){
			Boolean isUsed = mUsedOffers.get(i);
			if (isUsed == null || !isUsed){
				offer = mAds.getJSONObject(i);
				offer.put("index", i);
				mUsedOffers.put(i, true);
				break;
			}
		}
		
		if (offer == null){
			offer = mAds.getJSONObject(0);		
		}
		return offer;
	}

	private synchronized void setState(EDirectState newState){
		logDebug("setState", "from:" + mState + " , to:" + newState);
		mState = newState;
		
		// An error ends any click in progress, since no page finish will release it.
		if (mHandlingClick && newState == EDirectState.STATE_ERROR){
        	mHandlingClick = false;
		}
		
		// The ready event fires on each entry into READY, not only the first.
		if (newState == EDirectState.STATE_READY){
			MobileCore.notifyAdUnitEvent(MobileCore.AD_UNITS.DIRECT_TO_MARKET, AdUnitEventListener.EVENT_TYPE.AD_UNIT_READY);
		}
	}
	
	private void notifyReadyListener() {
		// Posted to the UI thread; since the listener is cleared after use, later calls do nothing
		// until a new one is set.
		MobileCore.getUIHandler().post(new Runnable() {
			@Override
			public void run() {
				if (mReadyListener != null) {
					mReadyListener.onReady(MobileCore.AD_UNITS.DIRECT_TO_MARKET);
					mReadyListener = null;
				}
			}
		});
	}

	@Override
	protected void startTimeMeasurementForFlowDownload() {
		ReportHelper.startTimeMeasurement(EventReportingConsts.ETimeMeasurementItem.DIRECT_TO_MARKET_FLOW_TIME_TO_READY);
	}

	@Override
	protected void stopTimeMeasurementForFlowDownload() {
		// Times the flow download until the unit is ready.
		ReportHelper.stopTimeMeasurementAndReport(EventReportingConsts.ETimeMeasurementItem.DIRECT_TO_MARKET_FLOW_TIME_TO_READY);
	}

	@Override
	protected void startTimeMeasurementForRefreshFeed() {
		ReportHelper.startTimeMeasurement(EventReportingConsts.ETimeMeasurementItem.DIRECT_TO_MARKET_FEED_REFRESH_TIME_TO_READY);
		
	}

	@Override
	protected void stopTimeMeasurementForRefreshFeed() {
		// Called only when the first feed moves the unit from INIT to READY.
		ReportHelper.stopTimeMeasurementAndReport(EventReportingConsts.ETimeMeasurementItem.DIRECT_TO_MARKET_FEED_REFRESH_TIME_TO_READY);
	}
}
