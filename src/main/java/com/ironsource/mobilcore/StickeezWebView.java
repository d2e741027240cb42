package com.ironsource.mobilcore;

import android.content.Context;

/**
 * Tracks content state as NOT_READY, LOADING, READY or ERROR; a page load moves it to LOADING, and
 * READY or ERROR is set from outside.
 */
class StickeezWebView extends FeedWebView {
	/**
	 * Set to NOT_READY in init, before any load can start.
	 */
	private ELoadState mState;
	private String mLoadUrl;
	private String mFlowType;
	private String mFlowName;

	/** status enum for the current state of the web view content */
	private enum ELoadState {
		NOT_READY, LOADING, READY, ERROR,
	}

	/**
	 * webview constructor
	 */
	public StickeezWebView(Context context) {
		super(context);

	}

	public boolean isReady() {
		if (ELoadState.READY == mState) {
			return true;
		}
		return false;
	}

	/**
	 * True only after setError, until the next load or readiness call changes the state.
	 */
	public boolean isInterstitialError() {
		if (ELoadState.ERROR == mState) {
			return true;
		}

		return false;
	}

	/**
	 * false moves the state to NOT_READY even from LOADING or ERROR, which also lifts the loading
	 * guard.
	 */
	public void setReadinessState(boolean ready) {
		setState(ready ? ELoadState.READY : ELoadState.NOT_READY);
	}

	@Override
	public void setError() {
		Logger.log(
				"WebView " + StickeezWebView.this.getId()
						+ " move to state error", 55);
		// Leaving LOADING lets the next loadUrl or loadMraid call start.
		setState(ELoadState.ERROR);

	}

	public String getLoadUrl() {
		return mLoadUrl;
	}

	public String getFlowName() {
		return mFlowName;
	}

	public String getFlowType() {
		return mFlowType;
	}

	/**
	 * Returns whether a load was started.
	 */
	public boolean loadUrl(String url, String flowType, String flowName) {

		// Calls made while a load is in progress are rejected and return false, so the stored url
		// and flow fields keep describing the load already running.
		if (mState != ELoadState.LOADING) {
			setHwAccelerationFix(true);
			setState(ELoadState.LOADING);
			Logger.log("StickeezWebView , id:"+getId()+" , loadUrl | set mState to "+mState, 55);
			
			// These fields are set before loadUrl so callbacks fired by the load can read the url
			// and flow that started it.
			mLoadUrl = url;
			mFlowType = flowType;
			mFlowName = flowName;

			super.loadUrl(url);
			return true;
		} else {
			return false;
		}

	}

	public boolean isLoading() {
		if (ELoadState.LOADING == mState) {
			return true;
		}
		return false;
	}

	/**
	 * Wraps the super class's loadDataWithBaseURL with our ELoadState
	 * status set; does nothing while content is already loading
	 */
	public boolean loadMraid(String baseUrl, String data,
			String mimeType, String encoding, String historyUrl) {

		// The same LOADING guard as loadUrl applies, but mLoadUrl and the flow fields are left
		// unchanged, so their getters still return the previous url load.
		if (mState != ELoadState.LOADING) {
			
			setHwAccelerationFix(true);
			
			setState(ELoadState.LOADING);
			Logger.log("StickeezWebView , id:"+getId()+" , loadDataWithBaseURL | set mState to "+mState, 55);

			super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding,
					historyUrl);
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void init() {
		// The state is set before super.init() so mState is never null when init code calls
		// setState, which logs the old state.
		setState(ELoadState.NOT_READY);
		super.init();

	}

	/**
	 * set the current content state
	 */
	private synchronized void setState(ELoadState newState) {
		Logger.log("StickeezWebView , id:"+getId()+" , setState | from:"+mState + " , to:"+newState, 55);
		mState = newState;
	}

}
