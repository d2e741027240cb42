package com.ironsource.mobilcore;

/**
 * Animations are in place; the stickee can be shown once the cooldown ends (the manager checks it).
 */
class CooldownState extends StateHandler {

	public static final String LOG_TAG = "CooldownState";

	/**
	 * Constructor
	 * @param callback The manager's StateCallbacks
	 */
	public CooldownState(StickeezManager.StateCallbacks callback) {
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
	 * Installs the handle state, then asks the flow to show; the page answers with showStickee.
	 */
	@Override
	public void enterShowingHandle() {
		super.enterShowingHandle();

		Logger.log(LOG_TAG + " | setStateTo, switching to HandleState", 55);
		// HandleState is installed before showWhenReady, so the page's showStickee reply reaches
		// it rather than this state.
		callback.onStateChanged(new HandleState(callback));
		StickeezManager.getInstance().showWhenReady();
	}

	/**
	 * Switches to SwitchingAnimationsState; the new state is installed before doSwitch runs.
	 */
	@Override
	public void enterSwitchingAnimations() {
		super.enterSwitchingAnimations();

		Logger.log(LOG_TAG + " | setStateTo, switching to SwitchingAnimationsState", 55);
		SwitchingAnimationsState state = new SwitchingAnimationsState(callback);
		callback.onStateChanged(state);
		// Any transition doSwitch triggers acts on the new state, not on this one.
		state.doSwitch();
	}
}
