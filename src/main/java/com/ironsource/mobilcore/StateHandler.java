/*
 * A base state handler whose enter methods only log the named transition, prefixed with tag. It
 * keeps the StickeezManager callbacks for subclasses, which can override the methods.
 */
package com.ironsource.mobilcore;

/**
 * Base handler for state changes; logs each transition.
 */
class StateHandler {

    protected StickeezManager.StateCallbacks callback;
    /**
     * Nothing here assigns tag, so log lines start with "null |" unless a subclass sets it.
     */
    protected String tag;

    public StateHandler(StickeezManager.StateCallbacks callback) {
        this.callback = callback;
    }

    public void enterInitState() {
        Logger.log(this.tag + " | setStateToInit", 55);
    }

    public void enterReadyToShow() {
        Logger.log(this.tag + " | setStateToReadyToShow", 55);
    }

    public void enterShowingHandle() {
        Logger.log(this.tag + " | setStateToShowingHandle", 55);
    }

    public void enterShowingOffers() {
        Logger.log(this.tag + " | setStateToShowingOffers", 55);
    }

    public void enterHiding() {
        Logger.log(this.tag + " | setStateToHiding", 55);
    }

    public void enterSwitchingAnimations() {
        Logger.log(this.tag + " | setStateToSwitchingAnimations", 55);
    }

    public void enterWaitingForLayout() {
        Logger.log(this.tag + " | setStateToWaitingForLayout", 55);
    }
}
