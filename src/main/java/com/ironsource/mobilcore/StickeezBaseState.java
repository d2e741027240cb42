/*
 * Base of a state scheme in which each setStateTo... request by default only logs the request
 * name, prefixed by mName, and changes nothing. Subclasses override the requests they accept and
 * install the next state through the shared connector.
 */
package com.ironsource.mobilcore;

import com.ironsource.mobilcore.StickeezManager.StickeezManagerStateConnector;

class StickeezBaseState {
    protected StickeezManagerStateConnector mStateConnector;
    /**
     * Subclasses assign this. It stays null here, so base logs print "null" as the prefix unless a
     * subclass sets it.
     */
    protected String mName;

    public StickeezBaseState(StickeezManagerStateConnector stateConnector) {
        mStateConnector = stateConnector;
    }

    public void setStateToNotInit() {
    	Logger.log(mName + " | setStateToNotInit", 55);
    }

    public void setStateToInit() {
    	Logger.log(mName + " | setStateToInit", 55);
    }

    public void setStateToReadyToShow() {
    	Logger.log(mName + " | setStateToReadyToShow", 55);
    }

    public void setStateToShowingHandle() {
    	Logger.log(mName + " | setStateToShowingHandle", 55);
    }

    public void setStateToShowingOffers() {
    	Logger.log(mName + " | setStateToShowingOffers", 55);
    }
    

    public void setStateToHiding() {
    	Logger.log(mName + " | setStateToHiding", 55);
    }

    public void setStateToSwitchingAnimations() {
    	Logger.log(mName + " | setStateToSwitchingAnimations", 55);
    }
    
    public void setStateToWaitingForLayout() {
    	Logger.log(mName + " | setStateToWaitingForLayout", 55);
    }
}
