package com.ironsource.mobilcore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Web view of a feed page (the offerwall) and its bridge. A load error puts it in error and, unless
 * an owner's client handles it, asks its listener to retry; back closes the bridge's open session.
 */
class FeedWebView extends WebView {

    interface FeedWebViewListener {
        void onRetry(String reason);
    }

    private InterstitialJsBridge bridge;
    private FeedWebViewListener listener;

    public FeedWebView(Context context) {
        super(context);
        init();
    }

    protected void init() {
        // init runs from the constructor and goes through the overridden setWebViewClient, so this
        // default client is wrapped too and a load error also reaches setError. The listener is
        // read when the error arrives, not here, so one set later is still used.
        setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // With no listener set, an error only puts the view in error and nothing is
                // retried.
                if (listener != null) {
                    listener.onRetry(description);
                }
            }
        });
    }

    public void setError() {
        Logger.log("FeedWebView , id:" + getId() + " , setError", 55);
    }

    @SuppressLint("NewApi")
    void setHwAccelerationFix(boolean enable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Software layer when enable is true, default layer otherwise. Below Honeycomb the
            // call is skipped and nothing changes.
            setLayerType(enable ? LAYER_TYPE_SOFTWARE : LAYER_TYPE_NONE, null);
        }
    }

    void setBridge(InterstitialJsBridge bridge) {
        this.bridge = bridge;
        AdUtils.addJavascriptBridge(this, new JsBridge(this, bridge));
    }

    InterstitialJsBridge getBridge() {
        return bridge;
    }

    void setListener(FeedWebViewListener listener) {
        this.listener = listener;
    }

    /**
     * The given client still gets its calls; a load error also puts this view in error. Only the
     * default client asks the listener to retry, so an owner's own client handles its errors.
     */
    @Override
    public void setWebViewClient(final WebViewClient client) {
        super.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The client must not be null, since every callback is forwarded to it without a
                // check.
                return client.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                client.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                client.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                client.onReceivedError(view, errorCode, description, failingUrl);
                // The owner's client sees the error before the view is put in error.
                setError();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is taken only while a show is open. Otherwise the key goes to the normal WebView
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && getBridge() != null && getBridge().getSession() != null) {
            getBridge().getSession().closeWith(CallbackResponse.TYPE.INTERSTITIAL_BACK);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
