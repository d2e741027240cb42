package com.ironsource.mobilcore;

class SwitchingAnimationsState extends StateHandler {
	public static final String LOG_TAG = "SwitchingAnimationsState";
	
	/**
	 * Constructor
	 * @param callback The manager's StateCallbacks
	 */
	public SwitchingAnimationsState(StickeezManager.StateCallbacks callback) {
		super(callback);
		initialize();
	}
	
	/**
	 * State initializations
	 */
	private void initialize() {
		tag = LOG_TAG;
	}
	
	/**
	 * Performs animation assets swapping and manage the state machine based on the results
	 */
	protected void doSwitch() {
		// Stays false if onShowReady throws, so only the fallback condition in finally can move
		// the state on.
		boolean switched = false;
		StickeezManager manager = StickeezManager.getInstance();
		Logger.log(LOG_TAG + " | doSwitch | setStateTo, positionUpdated=" + manager.positionUpdated + " | animationsLoaded=" + manager.animationsLoaded, 55);
		
		try {
			// When this returns false, the state moves to init and returns; the finally block
			// still runs but leaves the init state in place, since this state is no longer current.
			switched = callback.onShowReady();
			if (!switched) {
				Logger.log(LOG_TAG + " | doSwitch | there was an error while trying to switch animation moving to state init", 55);
				enterInitState();
				return;
			}
			// Runs only after the assets switched successfully.
			manager.feedJson = manager.activeConfig;
			FeedLoader.getInstance().cacheFeed("stickeez-feed", manager.activeConfig.toString());
		} catch (Exception e) {
			// Errors are reported, not rethrown, so the state decision is still made in finally.
			ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(e).send();
		} finally {
			Logger.log(LOG_TAG + " | doSwitch | setStateTo, mSwitchSucc=" + switched, 55);
			// While this state is still current, moves to ready-to-show on success, or after an error
			// when no setup is pending and the first switch has passed. Otherwise the state is left
			// unchanged.
			if (manager.state == this && (switched || (!manager.positionUpdated && manager.animationsLoaded))) {			
				callback.onPositionApplied();				
				//Reset isFeedReady
				callback.onFeedReset(false);
				
				// Both ready flags are cleared so the next swap must wait for fresh assets and a
				// fresh feed.
				callback.onAssetsReset(false); //after swapping the assets isAssetsReady is false...
				callback.onLayoutReady(true);
				
				//After switching we can assume that there are new assets ready to be shown
				enterReadyToShow();
			}
		}
	}
	
	/**
	 * Switches to InitState and instructs the StickeezManager to retry downloading feeds, OR initializing (if assets are missing) if possible
	 */
	public void enterInitState() {
		super.enterInitState();

		Logger.log(LOG_TAG + " | setStateTo, switching to InitState", 55);
		// Installs a new InitState on every call; nothing is kept from this state.
		callback.onStateChanged(new InitState(callback));
		// The retry starts after the init state is installed, so its results reach init rather
		// than this state.
		StickeezManager.getInstance().retryIfPossible();
	}

	/**
	 * Switches to CooldownState
	 */
	public void enterReadyToShow() {
		super.enterReadyToShow();
		Logger.log(LOG_TAG + " | setStateTo, switching to CooldownState", 55);
		// Ready-to-show is entered as a new CooldownState.
		callback.onStateChanged(new CooldownState(callback));
	}
}
