/*
 * A stickeez state whose one transition of its own is to switching animations; every other
 * transition keeps the base StateHandler behavior.
 */
package com.ironsource.mobilcore;

import com.ironsource.mobilcore.StickeezManager.StateCallbacks;

class InitState extends StateHandler {
    public static final String LOG_TAG = "InitState";

    public InitState(StateCallbacks callback) {
        super(callback);

        initialize();
    }

    private void initialize() {
    	tag = LOG_TAG;
    }
    
    @Override
    public void enterSwitchingAnimations() {
    	super.enterSwitchingAnimations();
    	
    	Logger.log(LOG_TAG + " | setStateTo, switching to SwitchingAnimationsState", 55);

    	// The new state is handed to the manager before doSwitch runs, so the manager already
    	// holds it as the current state during the switch.
    	SwitchingAnimationsState state = new SwitchingAnimationsState(callback);
        callback.onStateChanged(state);
        state.doSwitch();
    }
}
