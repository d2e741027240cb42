package com.ironsource.mobilcore;

/**
 * Receives the ad unit events of the units enabled at init.
 */
public interface AdUnitEventListener {

    public enum EVENT_TYPE {
        AD_UNIT_READY, AD_UNIT_NOT_READY, AD_UNIT_DISMISSED
    }

    /**
     * Called for the units passed to init; Analytics.isPending tracks which units still owe
     * AD_UNIT_READY.
     */
    void onAdUnitEvent(MobileCore.AD_UNITS adUnit, EVENT_TYPE eventType);
}
