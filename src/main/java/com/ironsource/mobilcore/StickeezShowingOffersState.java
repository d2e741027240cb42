package com.ironsource.mobilcore;

class StickeezShowingOffersState extends StickeezBaseState {
	
	public static final String LOG_TAG = "StickeezShowingOffersState";
	
	/**
	 * Constructor.
	 * @param stateConnector An implementation of StickeezManagerStateConnector
	 */
	public StickeezShowingOffersState(StickeezManager.StickeezManagerStateConnector stateConnector) {
		super(stateConnector);
		initialize();
	}

	private void initialize() {
		mName = "StickeezShowingOffersState";
	}
	
	/**
	 * Switches to StickeezHidingState and tells the StateConnector
	 * to hide the entire stickeez
	 */
	public void setStateToHiding() {
		super.setStateToHiding();
		
		Logger.log(LOG_TAG + " | setStateTo, switching to StickeezHidingState", 55);
		mStateConnector.setStickeezState(new StickeezHidingState(mStateConnector));		
		// Passing null hides the whole stickeez rather than only the handle.
		mStateConnector.doHide(null);
	}
}
