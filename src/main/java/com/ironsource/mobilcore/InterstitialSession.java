package com.ironsource.mobilcore;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import org.json.JSONObject;

/**
 * One show of an offerwall page over an activity. The web view belongs to its ad unit and is
 * loaded before the show; the session only puts it on screen and takes it off again.
 */
final class InterstitialSession {

    interface SessionListener {
        void onShow();

        void onImpressionReport(String report);

        void onHide();

        void openOffer(int index, Activity activity, JSONObject offer, String flowId, String flowName,
                       BaseFlowBasedAdUnit.TriggerOptions options);
    }

    private final Activity activity;
    private final FeedWebView webView;
    private final String flowId;
    private final String flowName;
    private final CallbackResponse callback;
    private final SessionListener listener;
    private final MobileCore.AD_UNIT_SHOW_TRIGGER trigger;
    private FrameLayout container;

    InterstitialSession(Activity activity, FeedWebView webView, String flowId, String flowName,
                        CallbackResponse callback, SessionListener listener, MobileCore.AD_UNIT_SHOW_TRIGGER trigger) {
        this.activity = activity;
        this.webView = webView;
        this.flowId = flowId;
        this.flowName = flowName;
        this.callback = callback;
        this.listener = listener;
        this.trigger = trigger;
    }

    /**
     * Puts the web view full screen over the activity's decor view with a close button on top.
     * The web view takes the focus so the back key reaches it.
     */
    void show() {
        Logger.log("InterstitialSession | show | flowName=" + flowName + " , flowId=" + flowId, 55);
        // The web view may still sit in a parent from loading or an earlier show. Adding a view
        // that has a parent throws IllegalStateException.
        if (webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        // A new container is made for each show; close drops it.
        container = new FrameLayout(activity);
        container.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        Button closeButton = new Button(activity);
        closeButton.setText("X");
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button ends the show as a quit, which is reported as "no thanks".
                closeWith(CallbackResponse.TYPE.INTERSTITIAL_QUIT);
            }
        });
        container.addView(closeButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));

        ((ViewGroup) activity.getWindow().getDecorView()).addView(container,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.requestFocus();
        listener.onShow();
    }

    /**
     * Takes the view off the screen only; the listener is not told. Safe to call more than once
     * and on a session that was never shown.
     */
    void close() {
        if (container == null) {
            return;
        }
        Logger.log("InterstitialSession | close | flowName=" + flowName + " , flowId=" + flowId, 55);
        // removeAllViews detaches the web view so a later show can add it again.
        container.removeAllViews();
        ((ViewGroup) activity.getWindow().getDecorView()).removeView(container);
        // A null container marks the session as not on screen, which is what the guard above
        // checks.
        container = null;
    }

    /**
     * Ends the session: the callback gets the outcome, a user close is reported, and the listener
     * does the rest of the teardown.
     */
    void closeWith(CallbackResponse.TYPE type) {
        Logger.log("InterstitialSession | closeWith | type=" + type, 55);
        if (callback != null) {
            callback.onConfirmation(type);
        }
        // Back is reported as quit and quit as no thanks; other types send no report here.
        if (type == CallbackResponse.TYPE.INTERSTITIAL_BACK || type == CallbackResponse.TYPE.INTERSTITIAL_QUIT) {
            ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_RES).setFlow(flowName, flowId)
                    .setResult(type == CallbackResponse.TYPE.INTERSTITIAL_BACK
                            ? ReportConstants.ReportAction.REPORT_ACTION_QUIT
                            : ReportConstants.ReportAction.REPORT_ACTION_NO_THANKS)
                    .send();
        }
        // closeWith does not take the views off the screen itself; that is left to the listener.
        listener.onHide();
    }

    SessionListener getListener() {
        return listener;
    }

    Activity getActivity() {
        return activity;
    }

    String getFlowId() {
        return flowId;
    }

    String getFlowName() {
        return flowName;
    }

    MobileCore.AD_UNIT_SHOW_TRIGGER getTrigger() {
        return trigger;
    }
}
