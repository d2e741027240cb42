package com.ironsource.mobilcore;

// Callback that triggers the owning Utils instance's update with true.
final class Utils$3 implements CallbackHost.Callback {
    final Utils this$0;

    Utils$3(Utils utils) {
        this.this$0 = utils;
    }

    public final boolean onCallback() {
        this.this$0.update(true);
        // Returns false on every call once update has returned.
        return false;
    }
}
