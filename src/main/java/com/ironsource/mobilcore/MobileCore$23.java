package com.ironsource.mobilcore;

import android.content.SharedPreferences;

import java.util.Iterator;

/**
 * Listener created by initInternal. It sends the first-run report once AppIdentity dispatches,
 * then clears both flags.
 */
final class MobileCore$23 implements AppIdentity.DispatcherListener {
    final String val$currentFirstRunNewFormat;
    final String val$currentFirstRun;
    
    MobileCore$23(final String val$currentFirstRunNewFormat, final String val$currentFirstRun) {
        this.val$currentFirstRunNewFormat = val$currentFirstRunNewFormat;
        this.val$currentFirstRun = val$currentFirstRun;
    }
    
    public final void reportFirstRun() {
        // A value other than "true", in any case, skips the report. After the first report both
        // flags are "false", so later runs never report again.
        if (Boolean.valueOf(this.val$currentFirstRunNewFormat)) {
            // FirstRun carries the old-format flag as read at init, not the new-format flag that
            // gated this report.
            final ReportIntent putFlatString = ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_INIT).setResult(ReportConstants.ReportAction.REPORT_ACTION_IMPRESSION).putFlatString("FirstRun", this.val$currentFirstRun);
            if (MobileCore.userProperties != null) {
                try {
                    final Iterator<String> iterator = MobileCore.userProperties.getParams().keys();
                    while (iterator.hasNext()) {
                        final String s = iterator.next();
                        // Every user property is sent as a string. A null value from opt throws,
                        // and the catch below ends the loop for the remaining keys.
                        putFlatString.putParam(s, MobileCore.userProperties.getParams().opt(s).toString());
                    }
                }
                catch (Exception ex) {
                    // A failure while copying properties is reported separately. The first-run
                    // report is still sent with the properties copied so far.
                    ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(ex, "sUserProperties").send();
                }
            }
            putFlatString.send();
            final SharedPreferences.Editor edit = Analytics.getPreferences().edit();
            edit.putString("prefs_first_run", "false");
            // Both flags are cleared in one commit, and only after the report is handed to send.
            edit.putString("prefs_first_run1.0", "false").commit();
        }
    }
}
