package com.ironsource.mobilcore;

import android.content.Intent;

final class ServiceTypes {

    /**
     * What a MobileCoreReport intent asks the service to do; it travels as the constant's name.
     */
    enum ServiceType {
        SERVICE_TYPE_REPORT;

        void putInto(String key, Intent intent) {
            intent.putExtra(key, name());
        }

        static ServiceType from(Intent intent, String key) {
            String name = intent.getStringExtra(key);
            // valueOf throws IllegalArgumentException for a name that is not a constant here; only
            // a missing extra gives null.
            return name != null ? valueOf(name) : null;
        }
    }

    /**
     * The offer's "type" field; an unknown or missing type is a market offer.
     */
    enum OfferType {
        OFFER_TYPE_DEEPLINK("deeplink"), OFFER_TYPE_CPC("cpc"), OFFER_TYPE_MARKET("market"), OFFER_TYPE_APK_DOWNLOAD("apk_download");

        private final String value;

        OfferType(String value) {
            this.value = value;
        }

        static OfferType fromString(String value) {
            for (OfferType type : values()) {
                // A null or unknown value matches no constant and falls through to the market
                // default rather than throwing.
                if (type.value.equals(value)) {
                    return type;
                }
            }
            return OFFER_TYPE_MARKET;
        }
    }
}
