package com.ironsource.mobilcore;

class StickeezShowingHandleState extends StickeezBaseState {

	public static final String LOG_TAG = "StickeezShowingHandleState";
	
	/**
	 * Constructor
	 * @param stateConnector An implementation of StickeezManagerStateConnector
	 */
	public StickeezShowingHandleState(StickeezManager.StickeezManagerStateConnector stateConnector) {
		// Super runs before initialize, so mName is only set once the base constructor has
		// finished.
		super(stateConnector);
		initialize();
	}
	
	/**
	 * State initializations
	 */
	private void initialize() {
		mName = "StickeezShowingHandleState";
	}

	/**
	 * Switches to StickeezShowingOffersState
	 */
	public void setStateToShowingOffers() {
		super.setStateToShowingOffers();

		Logger.log(LOG_TAG + " | setStateTo, switching to StickeezShowingOffersState", 55);
		// The new state shares this state's connector, so the manager keeps a single shared
		// context.
		mStateConnector.setStickeezState(new StickeezShowingOffersState(mStateConnector));
	}
	
	/**
	 * Switches to StickeezHidingState, instructs StateConnector to hide handle portion of stickeez
	 */
	public void setStateToHiding() {
		super.setStateToHiding();
		
		Logger.log(LOG_TAG + " | setStateTo, switching to StickeezHidingState", 55);
		mStateConnector.setStickeezState(new StickeezHidingState(mStateConnector));	
		// Only the handle portion is hidden here, because no offers are showing in this state.
		mStateConnector.doHide("handle");
	}

}
