/*
 * Sends one init impression report carrying the stored first-run value and any user property
 * params, then marks both first-run preference flags "false". MobileCore's init reads both flags
 * and registers this object as an AppIdentity listener.
 */
package com.ironsource.mobilcore;

import android.content.SharedPreferences;

import java.util.Iterator;

final class FirstRunReporter implements AppIdentity.DispatcherListener {
    final String currentFirstRunNewFormat;
    final String currentFirstRun;
    
    FirstRunReporter(final String currentFirstRunNewFormat, final String currentFirstRun) {
        this.currentFirstRunNewFormat = currentFirstRunNewFormat;
        this.currentFirstRun = currentFirstRun;
    }
    
    public final void reportFirstRun() {
        // Boolean.valueOf is true only for "true", case ignored; any other value, null included,
        // skips everything, so later runs send nothing.
        if (Boolean.valueOf(this.currentFirstRunNewFormat)) {
            final ReportIntent report = ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_INIT).setResult(ReportConstants.ReportAction.REPORT_ACTION_IMPRESSION).putFlatString("FirstRun", this.currentFirstRun);
            if (MobileCore.userProperties != null) {
                try {
                    final Iterator<String> iterator = MobileCore.userProperties.getParams().keys();
                    while (iterator.hasNext()) {
                        final String key = iterator.next();
                        report.putParam(key, MobileCore.userProperties.getParams().opt(key).toString());
                    }
                }
                catch (Exception ex) {
                    // A failure here sends an error report, but the init report still goes out
                    // with whatever params were added.
                    ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(ex, "sUserProperties").send();
                }
            }
            report.send();
            final SharedPreferences.Editor editor = Analytics.getPreferences().edit();
            editor.putString("prefs_first_run", "false");
            // This commit saves both strings, since they share one editor.
            editor.putString("prefs_first_run1.0", "false").commit();
        }
    }
}
