/*
 * Holds string constants for event reporting: component names, event names, other keys, actions
 * and extra-parameter keys. TimerEvent pairs one component with one action for timed measurements,
 * and its two getters return the pair fixed at declaration.
 */
package com.ironsource.mobilcore;

/**
 * Constants used for event reporting.
 */

class TimerEvents {
    /**
     * The interstitial component reports under the value offerwall, so reports read offerwall
     * rather than interstitial.
     */
    protected static final String COMPONENT_INTERSTITIAL = "offerwall";
    protected static final String COMPONENT_STICKEEZ = "stickeez";
    protected static final String COMPONENT_DTM = "direct_to_market";
    /**
     * This value and EVENT_UNIQUE_ID_FETCH_AD_ID contain spaces, unlike the underscore-joined
     * values around them.
     */
    protected static final String COMPONENT_UNIQUE_ID = "unique id";
    protected static final String COMPONENT_USER_PROPERTIES = "user_prop";

    protected static final String EVENT_COMMON_TIME_MEASUREMENT = "time_measurement";
    protected static final String EVENT_UNIQUE_ID_FETCH_AD_ID = "fetch ad id";
    protected static final String EVENT_PRE_REDIRECTION = "pre_redirection";
    protected static final String EVENT_NOT_READY = "not_ready";
    protected static final String EVENT_API_CALL = "api_call";
    /**
     * This holds the same string as COMPONENT_USER_PROPERTIES, so a report's component and event
     * can both read user_prop.
     */
    protected static final String EVENT_USER_PROPERTIES = "user_prop";

    protected static final String IS_UNIT_ENABLED = "is_unit_enabled";
    protected static final String DEPRECATED = "deprecated";
    protected static final String AD_UNITS_ARRAY = "ad_units";
    protected static final String AD_UNIT_GENERAL = "ad_unit_general";
    protected static final String AD_UNIT_INTERSTITIAL = "ad_unit_interstitial";
    /**
     * AD_UNIT_DTM's value is ad_unit_direct, matching neither COMPONENT_DTM's direct_to_market nor
     * the DTM spelling.
     */
    protected static final String AD_UNIT_DTM = "ad_unit_direct";
    protected static final String AD_UNIT_STICKEEZ = "ad_unit_stickeez";
    protected static final String AD_UNIT_NATIVE_ADS = "ad_unit_native_ads";

    protected static final String LOG_LEVEL = "log_level";


    protected static final String CALLBACK_RESPONSE_PRESENT = "callback_response_present";
    protected static final String TRIGGER = "trigger";
    protected static final String FORCE_SHOW = "force_show";
    protected static final String INTERNAL = "internal";
    protected static final String STICKEEZ_POSITION = "stickeez_position";
    protected static final String NATIVE_ADS_SUPPORT_BANNERS = "support_banners";

    //======= ACTIONS ===========
    //Common for all components
    protected static final String ACTION_COMMON_CLICK = "click";
    protected static final String ACTION_COMMON_SEARCH_PERFORMED = "search_performed";
    protected static final String ACTION_COMMON_OPENED = "opened";
    protected static final String ACTION_COMMON_CLOSED = "closed";
    protected static final String ACTION_COMMON_SUCCESS = "success";
    protected static final String ACTION_COMMON_FAILURE = "failure";

    // =====  EVENT NOT READY =====
    protected static final String ACTION_NOT_READY_COZ_OF_COOLDOWN = "cooldown";
    protected static final String ACTION_NOT_READY_COZ_OF_LAST_SHOW = "last_show";
    protected static final String ACTION_NOT_READY_COZ_OF_MAX_NUM_SHOWS = "max_shows";

    // ===== ACTION COMMON TIME MEASURMENTS ======
    protected static final String ACTION_TIME_TO_READY = "time_to_ready";
    protected static final String ACTION_FLOW_TIME_TO_READY = "flow_time_to_ready";
    protected static final String ACTION_FEED_TIME_TO_READY = "feed_time_to_ready";
    //====== ADDITIONAL PARAMS ADDITIONAL ======

    protected static final String ADDITIONAL_PARAM_KEY_TYPE = "type";
    protected static final String ADDITIONAL_PARAM_KEY_POSITION = "position";
    protected static final String ADDITIONAL_PARAM_MAIN_WIDGET_TEXT = "mainText";
    protected static final String ADDITIONAL_PARAM_DURATION = "duration";
    protected static final String ADDITIONAL_PARAM_OFFER = "offer";
    protected static final String ADDITIONAL_PARAM_LIMIT_AD_ID_ENABLED = "limit_ad_id_enabled"; // true/false



    //============Enums==============================
    public enum TimerEvent {
        // ======= COMPONENT + ACTION ========
        // INTERSTITIAL
        INTERSTITIAL_FLOW_TIME_TO_READY(COMPONENT_INTERSTITIAL, ACTION_FLOW_TIME_TO_READY),
        /**
         * Each of the three components gets a flow and a feed-refresh time-to-ready pair sharing
         * the same two action values.
         */
        INTERSTITIAL_FEED_REFRESH_TIME_TO_READY(COMPONENT_INTERSTITIAL, ACTION_FEED_TIME_TO_READY),
        // STICKEEZ
        STICKEEZ_FLOW_TIME_TO_READY(COMPONENT_STICKEEZ, ACTION_FLOW_TIME_TO_READY),
        STICKEEZ_FEED_REFRESH_TIME_TO_READY(COMPONENT_STICKEEZ, ACTION_FEED_TIME_TO_READY),
        // DTM
        DIRECT_TO_MARKET_FLOW_TIME_TO_READY(COMPONENT_DTM, ACTION_FLOW_TIME_TO_READY),
        DIRECT_TO_MARKET_FEED_REFRESH_TIME_TO_READY(COMPONENT_DTM, ACTION_FEED_TIME_TO_READY),

        // INTERSTITIAL
        INTERSTITIAL_IMPRESSION_TO_CLICK(COMPONENT_INTERSTITIAL, "impression_to_click"),
        /**
         * This and the constant above use inline action strings rather than ACTION_ constants.
         */
        INTERSTITIAL_CLICK_TO_START(COMPONENT_INTERSTITIAL, "click_to_start"),
        /**
         * The semicolon ends the constant list; the trailing comma before it is legal Java.
         */
        ;

        /**
         * Set only by the constructor, so each constant keeps the component and action it was
         * declared with.
         */
        private String mReportComponent;
        private String mReportAction;

        TimerEvent(final String reportComponent, final String reportAction) {
            mReportComponent = reportComponent;
            mReportAction = reportAction;
        }

        /**
         * Returns one of the COMPONENT_ values, for example offerwall for
         * INTERSTITIAL_CLICK_TO_START.
         */
        public String getReportComponent() {
            return mReportComponent;
        }

        /**
         * Returns the action, for example flow_time_to_ready for STICKEEZ_FLOW_TIME_TO_READY or
         * click_to_start for INTERSTITIAL_CLICK_TO_START.
         */
        public String getReportAction() {
            return mReportAction;
        }
    }
}
