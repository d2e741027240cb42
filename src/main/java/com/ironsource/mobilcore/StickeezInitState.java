package com.ironsource.mobilcore;

import com.ironsource.mobilcore.StickeezManager.StickeezManagerStateConnector;

class StickeezInitState extends StickeezBaseState {
    public static final String LOG_TAG = "StickeezInitState";

    public StickeezInitState(StickeezManagerStateConnector stateConnector) {
        super(stateConnector);

        initialize();
    }

    private void initialize() {
    	mName = LOG_TAG;
    }
    
    /**
     * The only transition this state handles; the new state is installed before doSwitch runs.
     */
    @Override
    public void setStateToSwitchingAnimations() {
    	super.setStateToSwitchingAnimations();
    	
    	Logger.log(LOG_TAG + " | setStateTo, switching to StickeezSwitchingAnimationsState", 55);

    	StickeezSwitchingAnimationsState state = new StickeezSwitchingAnimationsState(mStateConnector);
        mStateConnector.setStickeezState(state);
        state.doSwitch();
    }
}
