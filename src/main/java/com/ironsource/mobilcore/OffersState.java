package com.ironsource.mobilcore;

class OffersState extends StateHandler {
	
	public static final String LOG_TAG = "OffersState";
	
	/**
	 * Constructor.
	 * @param callback The manager's StateCallbacks
	 */
	public OffersState(StickeezManager.StateCallbacks callback) {
		super(callback);
		// tag is assigned after super returns, so from construction on it reads OffersState.
		initialize();
	}

	private void initialize() {
		tag = LOG_TAG;
	}
	
	/**
	 * Switches to DismissedState and tells the callbacks
	 * to hide the entire stickeez
	 */
	public void enterHiding() {
		super.enterHiding();
		
		Logger.log(LOG_TAG + " | setStateTo, switching to DismissedState", 55);
		// The new state is set before onHideAll is called.
		callback.onStateChanged(new DismissedState(callback));		
		// Passing null hides the whole stickeez rather than only the handle.
		callback.onHideAll(null);
	}
}
