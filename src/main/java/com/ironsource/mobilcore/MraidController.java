/*
 * Drives an MRAID-style bridge for an ad page in a FeedWebView, and reports ad events. init parses
 * the feed JSON and registers a configuration-change receiver. It then sends placement type,
 * viewability, screen size and view state to the page as window.mraidbridge change events, and
 * fires the ready event last. The parsed feed, the listener and the cached screen size are shared
 * by the bridge calls and the reporting methods. Reports reach the InterstitialSession listener
 * only after setListener, and destroy undoes the registration done by init.
 */
package com.ironsource.mobilcore;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import org.json.JSONObject;

final class MraidController {
    /**
     * Starts as "loading" until setViewState replaces it; init moves it to "default".
     */
    private String mState = "loading";
    private String mPlacementType = "interstitial";
    private boolean mViewable = false;
    private boolean mUseCustomClose = false;

    private FeedWebView mWebView;
    private InterstitialSession mListener;

    /**
     * Registered in init and unregistered in destroy, so the two calls must come as a pair.
     */
    private OrientationBroadcastReceiver mOrientationReceiver = new OrientationBroadcastReceiver();
    private JSONObject mFeedJson;

    /**
     * Both sizes stay -1 until updateScreenSize first runs from init.
     */
    private int mScreenWidth = -1;
    private int mScreenHeight = -1;

    public MraidController(FeedWebView webView) {
        mWebView = webView;
    }

    public final void init(String feedJsonString) {
        Logger.log("MraidController | init | feedJsonString=" + feedJsonString,
                55);

        // A parse failure leaves mFeedJson null, so later reports throw inside their own try
        // blocks and go to ErrorReporter.
        try {
            mFeedJson = new JSONObject(feedJsonString);
        } catch (Exception e) {
        }

        mOrientationReceiver.register(MobileCore.getAppContext());
        // The flag starts false, so passing true here always counts as a change, but only a
        // listener set before init is told of it.
        setUseCustomClose(true);
        setViewable(false);
        fireChangeEvent("{placementType: '" + mPlacementType + "'}");
        updateScreenSize();
        setViewState("default");
        // Ready fires last, so by then the page has already received placement type, viewability,
        // screen size and state.
        fireReadyEvent();
    }

    public final void destroy() {
        Logger.log("MraidController | destroy", 55);

        try {
            mOrientationReceiver.unregister();
        } catch (Exception e) {
            Logger.log("MraidController | destroy | exception=" + e, 55);
        }
    }

    public final void close() {
        Logger.log("MraidController | close", 55);
        // Reads mListener without a null check, so setListener must have been called first.
        mListener.reportCloseAction(CallbackResponse.TYPE.INTERSTITIAL_QUIT);
    }

    private void fireChangeEvent(String json) {
        Logger.log("MraidController | fireChangeEvent | json=" + json, 55);

        // The argument is spliced into the script as is and must be a JavaScript object literal:
        // "{state: 'default'}" runs window.mraidbridge.fireChangeEvent({state: 'default'});.
        Analytics.evaluateJavascript(mWebView,
                "window.mraidbridge.fireChangeEvent(" + json + ");");
    }

    private void fireReadyEvent() {
        Logger.log("MraidController | fireReadyEvent", 55);
        Analytics.evaluateJavascript(mWebView, "window.mraidbridge.fireReadyEvent();");
    }

    public final void setViewable(boolean isViewable) {
        Logger.log("MraidController | setViewable | isViewable=" + isViewable,
                55);

        mViewable = isViewable;
        // The flag is sent quoted, as the string 'true' or 'false'.
        fireChangeEvent("{viewable: '" + mViewable + "'}");

        // Each call with true reports the ad as shown again, with no guard against repeats.
        if (mViewable) {
            reportShown();
        }
    }

    public final void setViewState(String newState) {
        Logger.log("MraidController | setViewState | newState=" + newState, 55);

        mState = newState;
        fireChangeEvent("{state: '" + mState + "'}");
    }

    public final void setUseCustomClose(boolean shouldUseCustomClose) {
        Logger.log("MraidController | shouldUseCustomClose | shouldUseCustomClose=" + shouldUseCustomClose,
                55);

        // Only a real change is stored and forwarded, so repeating the current value does nothing.
        if (shouldUseCustomClose != mUseCustomClose) {
            mUseCustomClose = shouldUseCustomClose;
            if (mListener != null) {
                mListener.setUseCustomClose(mUseCustomClose);
            }
        }
    }

    public final boolean getUseCustomClose() {
        return mUseCustomClose;
    }

    private void updateScreenSize() {
        Logger.log("MraidController | updateScreenSize", 55);
        Context context = MobileCore.getAppContext();

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int statusBarHeight = 0;
        int titleBarHeight = 0;
        // When an activity is available, its status bar and title bar are taken off the height.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            Window window = activity.getWindow();
            Rect rect = new Rect();
            window.getDecorView().getWindowVisibleDisplayFrame(rect);
            statusBarHeight = rect.top;
            // The content view's top minus the status bar's top gives the title bar's height.
            int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
            titleBarHeight = contentViewTop - statusBarHeight;
        }

        // Sizes are reported in density-independent pixels.
        mScreenWidth = (int) (metrics.widthPixels * (DisplayMetrics.DENSITY_DEFAULT / (double) metrics.densityDpi));
        // Example: 1920 pixels high at 480 dpi scales by 160/480 to 640. With a non-Activity
        // context both bar heights are 0, so 640 is reported.
        mScreenHeight = (int) (metrics.heightPixels
                * (DisplayMetrics.DENSITY_DEFAULT / (double) metrics.densityDpi) - statusBarHeight - titleBarHeight);

        Logger.log("MraidController | initializeScreenMetrics | mScreenWidth="
                + mScreenWidth + " | mScreenHeight=" + mScreenHeight, 55);

        fireChangeEvent("{screenSize: { width: " + mScreenWidth + ", height: " + mScreenHeight
                + " }}");
    }

    /**
     * Re-sends the screen size on a configuration change, but only when the display orientation
     * value differs from the last one seen.
     */
    class OrientationBroadcastReceiver extends BroadcastReceiver {
        private Context mContext;
        /**
         * Starts at 0, so a first change that still reads 0 sends no update.
         */
        private int mLastOrientation;

        @Override
        public void onReceive(Context context, Intent intent) {
            // After unregister clears mContext, any broadcast that still arrives is ignored.
            if (mContext == null) {
                return;
            }

            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
                int deviceCurrentOrientation = getDeviceScreenOrientation();
                if (deviceCurrentOrientation != mLastOrientation) {
                    mLastOrientation = deviceCurrentOrientation;
                    updateScreenSize();
                }
            }
        }

        public final void register(Context context) {
            mContext = context;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
            context.registerReceiver(this, intentFilter);
        }

        public final void unregister() {
            Logger.log("MraidController | OrientationBroadcastReceiver | unregister",
                    55);

            // destroy catches the exception thrown here when register was never called and
            // mContext is still null.
            mContext.unregisterReceiver(this);
            mContext = null;
        }

        private int getDeviceScreenOrientation() {
            WindowManager windowManager = (WindowManager) MobileCore
                    .getAppContext().getSystemService(Context.WINDOW_SERVICE);
            return windowManager.getDefaultDisplay().getOrientation();
        }
    }

    // ----------------------------------------------------------------
    // --- Analytics Reports
    // ----------------------------------------------------------------

    public final void setListener(InterstitialSession listener) {
        mListener = listener;
    }

    public final void reportCloseAction(CallbackResponse.TYPE trigger) {
        try {
            if (mListener != null) {
                ReportConstants.ReportAction action = null;
                // Back maps to QUIT and quit maps to NO_THANKS; any other trigger is still
                // reported, with a null action.
                if (trigger == CallbackResponse.TYPE.INTERSTITIAL_BACK) {
                    action = ReportConstants.ReportAction.REPORT_ACTION_QUIT;
                } else if (trigger == CallbackResponse.TYPE.INTERSTITIAL_QUIT) {
                    action = ReportConstants.ReportAction.REPORT_ACTION_NO_THANKS;
                }

                // Sends the whole "ads" array as a string; a missing feed or array throws, and the
                // error is reported at the catch below.
                mListener.reportAction(action, mFeedJson.optJSONArray("ads").toString());
            }
        } catch (Exception ex) {
            ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR).withException(ex).send();
        }
    }

    private void reportShown() {
        Logger.log("MraidController | reportShown", 55);
        try {
            // optString returns an empty string rather than throwing when "id" is absent.
            String transId = mFeedJson.optString("id");
            // Only the first ad's "aff" value is reported.
            String aff = mFeedJson.optJSONArray("ads").optJSONObject(0).optString("aff");

            Logger.log("MraidController | reportShown | transId=" + transId + " | aff=" + aff,
                    55);

            if (mListener != null) {
                mListener.reportShown(transId, aff);
                // The listener also receives the full ads array as a string for its own later use.
                mListener.setAds(mFeedJson.optJSONArray("ads").toString());

            }
        } catch (Exception ex) {
            ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR).withException(ex).send();
        }
    }

    public final void reportClick() {
        try {
            if (mListener != null) {
                // The click report carries the listener's width and height and the first ad object
                // from the feed.
                JSONObject adObj = mFeedJson.optJSONArray("ads").optJSONObject(0);
                ErrorReporter
                        .report(ReportConstants.ReportType.REPORT_TYPE_RES)
                        .withSizes(mListener.getWidth(), mListener.getHeight())
                        .withAction(ReportConstants.ReportAction.REPORT_ACTION_CLICK)
                        .withJson(adObj)
                        .send();
            }
        } catch (Exception ex) {
            ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR).withException(ex).send();
        }
    }
}
