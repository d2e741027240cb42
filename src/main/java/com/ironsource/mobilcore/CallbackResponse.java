package com.ironsource.mobilcore;

/**
 * Tells the caller of showInterstitial how the interstitial ended.
 */
public interface CallbackResponse {

    /**
     * Passed to onConfirmation; callers switching on it must handle all four values.
     */
    public enum TYPE {
        INTERSTITIAL_NO_CONNECTION, INTERSTITIAL_SHOW_ERROR, INTERSTITIAL_BACK, INTERSTITIAL_QUIT
    }

    void onConfirmation(TYPE type);
}
