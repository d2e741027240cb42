package com.ironsource.mobilcore;

import android.content.Context;

/**
 * The one report factory. Before init there is no context to send from: the report is built as
 * usual and its send() does nothing.
 */
final class ErrorReporter {

    static ReportIntent report(ReportConstants.ReportType type) {
        // getAppContext is null before init, which selects the inert report below.
        return report(MobileCore.getAppContext(), type);
    }

    static ReportIntent report(Context context, ReportConstants.ReportType type) {
        return context != null ? new ReportIntent(context, type) : new ReportIntent();
    }
}
