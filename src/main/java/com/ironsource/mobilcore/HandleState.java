package com.ironsource.mobilcore;

/**
 * Stickeez state while only the handle is shown. It leaves to OffersState or DismissedState.
 */
class HandleState extends StateHandler {

	public static final String LOG_TAG = "HandleState";
	
	/**
	 * Constructor
	 * @param callback The manager's StateCallbacks
	 */
	public HandleState(StickeezManager.StateCallbacks callback) {
		// Super runs before initialize, so tag is only set once the base constructor has
		// finished.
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
	 * Switches to OffersState
	 */
	public void enterShowingOffers() {
		super.enterShowingOffers();

		Logger.log(LOG_TAG + " | setStateTo, switching to OffersState", 55);
		// The new state shares this state's callbacks, so the manager keeps a single shared
		// context.
		callback.onStateChanged(new OffersState(callback));
	}
	
	/**
	 * Switches to DismissedState, instructs the callbacks to hide handle portion of stickeez
	 */
	public void enterHiding() {
		super.enterHiding();
		
		Logger.log(LOG_TAG + " | setStateTo, switching to DismissedState", 55);
		// The dismissed state is installed before the hide is asked for. The hide therefore runs
		// with the new state current.
		callback.onStateChanged(new DismissedState(callback));	
		// Only the handle portion is hidden here, because no offers are showing in this state.
		callback.onHideAll("handle");
	}

}
