/*
 * Holds one shared debug logger that records the line numbers of integration calls and writes
 * them, with the caller frame, package name and developer hash, to the log at level 3. initialize
 * sets the enabled flag only for LOG_TYPE.DEBUG, but the logging methods never read it, so
 * isEnabled is what callers can check. storeLineNumber must run before logInit or storeDevHash for
 * them to report a real line instead of -1.
 */
package com.ironsource.mobilcore;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The integration debug logger: enabled only when init gets LOG_TYPE.DEBUG; it logs the caller
 * line numbers, stack trace and dev hash MobileCore hands it for the publisher.
 */
final class DebugTools {

    private static final DebugTools instance = new DebugTools();

    private boolean enabled;
    /**
     * Stays -1 until storeLineNumber has been called, and previousLine stays -1 until the second
     * call.
     */
    private int previousLine = -1;
    private int currentLine = -1;

    static DebugTools getInstance() {
        return instance;
    }

    void initialize(Context context, MobileCore.LOG_TYPE logType) {
        enabled = logType == MobileCore.LOG_TYPE.DEBUG;
    }

    boolean isEnabled() {
        return enabled;
    }

    void storeLineNumber(int line) {
        previousLine = currentLine;
        currentLine = line;
        Logger.log("Debug | MobileCore API called at line " + line + " (previous call at line " + previousLine + ")", 3);
    }

    void storeStackTrace(StackTraceElement[] trace) {
        Logger.log("Debug | called from " + trace[3], 3);
    }

    void logInit() {
        Logger.log("Debug | MobileCore.init called at line " + currentLine, 3);
    }

    void initReporting() {
        Logger.log("Debug | debug logging is on: do not release with LOG_TYPE.DEBUG", 3);
    }

    void loadSettings(Context context) {
        Logger.log("Debug | host package " + context.getPackageName(), 3);
    }

    void storeDevHash(String devHash, Context context, SharedPreferences.Editor editor) {
        editor.putInt("debug_init_line", currentLine);
        Logger.log("Debug | developer hash " + devHash + " (init at line " + currentLine + ")", 3);
    }
}
