package com.ironsource.mobilcore;

/**
 * Animations are in place; the stickee can be shown once the cooldown ends (the manager checks it).
 */
class CooldownState extends StateHandler {

    public CooldownState(StickeezManager.StateCallbacks callback) {
        super(callback);
        tag = "CooldownState";
    }

    /**
     * Installs the handle state, then asks the flow to show; the page answers with showStickee.
     */
    @Override
    public void enterShowingHandle() {
        super.enterShowingHandle();
        callback.onStateChanged(new HandleState(callback));
        StickeezManager.getInstance().showWhenReady();
    }

    @Override
    public void enterSwitchingAnimations() {
        super.enterSwitchingAnimations();
        SwitchingAnimationsState state = new SwitchingAnimationsState(callback);
        callback.onStateChanged(state);
        state.doSwitch();
    }
}
