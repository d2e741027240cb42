/*
 * Supplies the shared script methods of an offerwall page: result and error reporting, closing,
 * back, offer opening and impression reporting, each resolving the current session through the
 * provider. Subclasses give the page its feed and fallback feed and decide what readiness and
 * error handling do. reportFeedRequestError sends an error report and then hands over to
 * handleErrorState. openReportOffers and reportFeedRequestError need no session, so they still
 * work while nothing is shown.
 */
package com.ironsource.mobilcore;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bridge of an offerwall page. It lives with the page's web view, while a session exists only for
 * one show, so the session is asked from the provider at each call. Calls arrive on the script's
 * thread; whatever touches views is posted to the UI handler.
 */
abstract class InterstitialJsBridge extends JsBridgeBase {

    interface SessionProvider {
        InterstitialSession getSession();
    }

    private final SessionProvider sessionProvider;

    InterstitialJsBridge(SessionProvider sessionProvider) {
        this.sessionProvider = sessionProvider;
    }

    /**
     * Null whenever no show is in progress, which is why every caller checks it.
     */
    final InterstitialSession getSession() {
        return sessionProvider.getSession();
    }

    public abstract void ready(boolean isFallback);

    public abstract void handleErrorState();

    public abstract String getOfferwallJson();

    public abstract String getFallbackOfferwallJson();

    @Override
    public void openReportOffers(String result, String offersJson) {
        try {
            // The report is built even without a session; it then just lacks the flow fields.
            ReportIntent report = ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_RES);
            InterstitialSession session = getSession();
            if (session != null) {
                report.setFlow(session.getFlowName(), session.getFlowId());
            }
            // Malformed offersJson throws here and is sent as an error report instead of a result.
            report.setResult(result).setOffers(new JSONArray(offersJson)).send();
        } catch (Exception e) {
            ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(e).send();
        }
    }

    @Override
    public void reportFeedRequestError() {
        Logger.log("InterstitialJsBridge | reportFeedRequestError", 55);
        ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR)
                .setExceptionDetail("offerwall feed request error").send();
        handleErrorState();
    }

    public final void close() {
        closeSession(CallbackResponse.TYPE.INTERSTITIAL_QUIT);
    }

    public final void back() {
        closeSession(CallbackResponse.TYPE.INTERSTITIAL_BACK);
    }

    /**
     * The session is looked up inside the posted task, so a session that ends before the task runs
     * makes it a no-op.
     */
    public final void openOffer(final int index, final String offerJson) {
        MobileCore.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                InterstitialSession session = getSession();
                if (session == null) {
                    return;
                }
                try {
                    BaseFlowBasedAdUnit.TriggerOptions options = new BaseFlowBasedAdUnit.TriggerOptions();
                    // The trigger that started this show travels with the offer into the
                    // listener's openOffer.
                    options.showTrigger = session.getTrigger();
                    session.getListener().openOffer(index, session.getActivity(), new JSONObject(offerJson),
                            session.getFlowId(), session.getFlowName(), options);
                } catch (Exception e) {
                    ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(e).send();
                }
            }
        });
    }

    /**
     * Unlike close, back and openOffer, this is not posted, so the listener runs on the script's
     * thread.
     */
    public final void reportImpression(String report) {
        InterstitialSession session = getSession();
        if (session != null) {
            session.getListener().onImpressionReport(report);
        }
    }

    /**
     * Both close and back go through here; the posted task does nothing if the session has already
     * ended.
     */
    private void closeSession(final CallbackResponse.TYPE type) {
        MobileCore.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                InterstitialSession session = getSession();
                if (session != null) {
                    session.closeWith(type);
                }
            }
        });
    }
}
