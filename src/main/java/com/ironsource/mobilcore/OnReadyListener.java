package com.ironsource.mobilcore;

/**
 * Called once the ad unit it was set on is ready to show.
 */
public interface OnReadyListener {

    /**
     * adUnit names the ad unit that has become ready.
     */
    void onReady(MobileCore.AD_UNITS adUnit);
}
