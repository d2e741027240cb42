package com.ironsource.mobilcore;

import android.util.Log;

/**
 * The SDK's one log: every message goes to android.util.Log under one tag. Levels are the SDK's
 * own: 55 internal trace (shown only with LOG_TYPE.DEBUG), 2 publisher error, 3 publisher info,
 * 4 hint.
 */
final class Logger {

    private static final String TAG = "MobileCore";

    private static MobileCore.LOG_TYPE logType = MobileCore.LOG_TYPE.PRODUCTION;

    static void setLogType(MobileCore.LOG_TYPE type) {
        // A null type falls back to PRODUCTION, which keeps trace messages hidden.
        logType = type != null ? type : MobileCore.LOG_TYPE.PRODUCTION;
    }

    static void log(String msg, int level) {
        // Level 55 is dropped unless the type is DEBUG. Every other level is always written.
        if (level == 55 && logType != MobileCore.LOG_TYPE.DEBUG) {
            return;
        }
        switch (level) {
            case 2:
                Log.e(TAG, msg);
                break;
            case 3:
                Log.i(TAG, msg);
                break;
            case 4:
                Log.w(TAG, msg);
                break;
            // Level 55 and any unknown level go to Log.d.
            default:
                Log.d(TAG, msg);
        }
    }
}
