package com.ironsource.mobilcore;

// Callback that triggers the owning Utils instance's update with true.
final class UtilsUpdateCallback implements CallbackHost.Callback {
    /**
     * Held for the callback's lifetime, which keeps this Utils instance reachable.
     */
    final Utils utils;

    UtilsUpdateCallback(Utils utils) {
        this.utils = utils;
    }

    public final boolean onCallback() {
        this.utils.update(true);
        // Returns false on every call once update has returned.
        return false;
    }
}
