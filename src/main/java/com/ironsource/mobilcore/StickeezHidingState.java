package com.ironsource.mobilcore;

import com.ironsource.mobilcore.StickeezManager.StickeezManagerStateConnector;

class StickeezHidingState extends StickeezBaseState {
    public static final String LOG_TAG = "StickeezHidingState";

    public StickeezHidingState(StickeezManagerStateConnector stateConnector) {
        super(stateConnector);

        initialize();
    }

    private void initialize() {
    	mName = LOG_TAG;
    }
    
    /**
     * Switches to the animation setup state first when the connector says animations need to be
     * set up, otherwise goes straight to ready to show.
     */
    @Override
    public void setStateToReadyToShow() {
    	super.setStateToReadyToShow();
    	
    	Logger.log(LOG_TAG + " | setStateTo, switching to StickeezReadyToShowState", 55);
    	
    	if (mStateConnector.needToSetupAnimation()) {
        	Logger.log(LOG_TAG + " | mNeedToSetupAnimations=" + mStateConnector.needToSetupAnimation() + " | switching to StickeezSwitchingAnimationsState instead", 55);
        	StickeezSwitchingAnimationsState state = new StickeezSwitchingAnimationsState(mStateConnector);
        	mStateConnector.setStickeezState(state);
        	// The state is installed before doSwitch runs, so transitions made during the switch
        	// act on the new state.
        	state.doSwitch();
    	}
    	else {
        	mStateConnector.setStickeezState(new StickeezReadyToShowState(mStateConnector));        	
    	}
    }
}
