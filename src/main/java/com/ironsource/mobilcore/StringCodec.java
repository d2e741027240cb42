package com.ironsource.mobilcore;

import android.util.Base64;

/**
 * Plain reversible encoding (Base64 of the UTF-8 bytes) of the stored developer hash.
 */
final class StringCodec {

    static String encode(String value) {
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        return Base64.encodeToString(value.getBytes(), Base64.NO_WRAP);
    }

    static String decode(String value) {
        return new String(Base64.decode(value, Base64.NO_WRAP));
    }
}
