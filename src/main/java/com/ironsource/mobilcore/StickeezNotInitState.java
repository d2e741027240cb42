/*
 * Starting state: only an initialize request does anything, logging and then switching state.
 * Every other request keeps the base log-only behaviour.
 */
package com.ironsource.mobilcore;

import com.ironsource.mobilcore.StickeezManager.StickeezManagerStateConnector;

class StickeezNotInitState extends StickeezBaseState {
    public static final String LOG_TAG = "StickeezNotInitState";

    public StickeezNotInitState(StickeezManagerStateConnector stateConnector) {
        super(stateConnector);

        initialize();
    }

    private void initialize() {
    	mName = LOG_TAG;
    }
    
    @Override
    public void setStateToInit() {
    	super.setStateToInit();
    	
    	Logger.log(LOG_TAG + " | setStateTo, switching to StickeezInitState", 55);
    	
        // The new state receives the same connector, so later transitions go through it.
        mStateConnector.setStickeezState(new StickeezInitState(mStateConnector));
    }
}
