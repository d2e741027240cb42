package com.ironsource.mobilcore;

/**
 * A flow page's bridge: its public methods are what the page may call through JsBridge.
 */
interface JsBridgeCallback {

    /**
     * Implemented by each bridge. JsBridge itself never calls it.
     */
    String formatReturnStringValue(String value);

}
