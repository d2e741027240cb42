package com.ironsource.mobilcore;

import com.ironsource.mobilcore.StickeezManager.StateCallbacks;

/**
 * The state after dismissal; enterReadyToShow leaves it through SwitchingAnimationsState or
 * CooldownState.
 */
class DismissedState extends StateHandler {
    public static final String LOG_TAG = "DismissedState";

    public DismissedState(StateCallbacks callback) {
        super(callback);

        initialize();
    }

    private void initialize() {
    	tag = LOG_TAG;
    }
    
    /**
     * Switches to the animation setup state first when the manager says animations need to be
     * set up, otherwise goes straight to ready to show.
     */
    @Override
    public void enterReadyToShow() {
    	super.enterReadyToShow();
    	
    	// Logged before the branch; the next log line records when SwitchingAnimationsState is
    	// taken instead.
    	Logger.log(LOG_TAG + " | setStateTo, switching to CooldownState", 55);
    	
    	// Read again at the next log line, from the manager's current field.
    	if (StickeezManager.getInstance().positionUpdated) {
        	Logger.log(LOG_TAG + " | positionUpdated=" + StickeezManager.getInstance().positionUpdated + " | switching to SwitchingAnimationsState instead", 55);
        	SwitchingAnimationsState state = new SwitchingAnimationsState(callback);
        	callback.onStateChanged(state);
        	// The state is installed before doSwitch runs, so transitions made during the switch
        	// act on the new state.
        	state.doSwitch();
    	}
    	else {
        	callback.onStateChanged(new CooldownState(callback));        	
    	}
    }
}
