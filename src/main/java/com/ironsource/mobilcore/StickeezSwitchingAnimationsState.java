package com.ironsource.mobilcore;

class StickeezSwitchingAnimationsState extends StickeezBaseState {
	public static final String LOG_TAG = "StickeezSwitchingAnimationsState";
	
	/**
	 * Constructor
	 * @param stateConnector An implementation of StickeezManagerStateConnector
	 */
	public StickeezSwitchingAnimationsState(StickeezManager.StickeezManagerStateConnector stateConnector) {
		super(stateConnector);
		initialize();
	}
	
	/**
	 * State initializations
	 */
	private void initialize() {
		mName = "StickeezSwitchingAnimationsState";
	}
	
	/**
	 * Performs animation assets swapping and manage the state machine based on the results
	 */
	protected void doSwitch() {
		boolean mSwitchSucc = false;
		Logger.log(LOG_TAG + " | doSwitch | setStateTo, mNeedToSetupAnimations=" + mStateConnector.needToSetupAnimation() + " | mStateConnector.didPassFirstInit()=" + mStateConnector.didPassFirstInit(), 55);
		
		try {
			// When this returns false, the state moves to init and returns; the finally block
			// still runs but leaves the state unchanged because mSwitchSucc is false.
			mSwitchSucc = mStateConnector.switchAnimationAssets();
			if (!mSwitchSucc) {
				Logger.log(LOG_TAG + " | doSwitch | there was an error while trying to switch animation moving to state init", 55);
				setStateToInit();
				return;
			}
			// Runs only after the assets switched successfully.
			mStateConnector.cacheAndSwitchFeed();
		} catch (Exception e) {
			// Errors are reported, not rethrown, so the state decision is still made in finally.
			MobileCoreReportData.openReport(ReportingConsts.EReportType.REPORT_TYPE_ERROR).setError(e).send();
		} finally {
			Logger.log(LOG_TAG + " | doSwitch | setStateTo, mSwitchSucc=" + mSwitchSucc, 55);
			// Moves to ready-to-show on success, or after a failure when no setup is pending and
			// first init has passed. Otherwise the state is left unchanged.
			if (mSwitchSucc || (!mStateConnector.needToSetupAnimation() && mStateConnector.didPassFirstInit())) {			
				mStateConnector.resetSetupAnimationsFlag();				
				//Reset isFeedReady
				mStateConnector.setFeedReady(false);
				
				// Both ready flags are cleared so the next swap must wait for fresh assets and a
				// fresh feed.
				mStateConnector.setAssetsReady(false); //after swapping the assets isAssetsReady is false...
				mStateConnector.setPassedFirstInit(true);
				
				//After switching we can assume that there are new assets ready to be shown
				setStateToReadyToShow();
			}
		}
	}
	
	/**
	 * Switches to StickeezInitState and instructs the StickeezManager to retry downloading feeds, OR initializing (if assets are missing) if possible
	 */
	public void setStateToInit() {
		super.setStateToInit();

		Logger.log(LOG_TAG + " | setStateTo, switching to StickeezInitState", 55);
		mStateConnector.setStickeezState(new StickeezInitState(mStateConnector));
		// The retry starts after the init state is installed, so its results reach init rather
		// than this state.
		mStateConnector.retryDownloadIfPossible();
	}

	/**
	 * Switches to StickeezReadyToShowState
	 */
	public void setStateToReadyToShow() {
		super.setStateToReadyToShow();
		Logger.log(LOG_TAG + " | setStateTo, switching to StickeezReadyToShowState", 55);
		mStateConnector.setStickeezState(new StickeezReadyToShowState(mStateConnector));
	}
}
