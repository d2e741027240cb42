/*
 * Downloads a flow page through the image-download handler. Once a copy of the file is on disk, it
 * posts a load of the file URL, with an optional action query, into the given web view. On the
 * not-modified, error-status and exception paths it uses the file already in the cache directory,
 * and only then reports success to the flow listener. When no such file exists, the base class
 * handling is used instead.
 */
package com.ironsource.mobilcore;

import android.text.TextUtils;
import android.webkit.WebView;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * Downloads a flow page into the unit's cache directory and runs it in the flow web view.
 */
final class FlowRequest {

    static final class Task extends ResourceHandlers.ImageDownload {

        WebView mWebView;
        String mFlowAction;

        Task(WebView webView, String path, String fileName, String action, AdUtils.FlowListener processedCallback) {
            super(path, fileName, processedCallback);
            this.mWebView = webView;
            this.mFlowAction = action;
        }

        @Override
        public boolean handle(HttpResponse response) {
            // A 304 response skips storing and runs the flow from the copy already on disk.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_NOT_MODIFIED) {
                File file = super.storeFile(response);
                if (file == null) {
                    Logger.log("FlowFileHandler | processFile | failed to get flow file from web. will use fallback", 3);
                    if (mProcessedCallback != null) {
                        mProcessedCallback.processComplete(mFileName, false);
                    }
                    // A failed store reports false to the listener and the page is not loaded.
                    return false;
                }
            }

            executeFlow();

            if (mProcessedCallback != null) {
                mProcessedCallback.processComplete(mFileName, true);
            }

            return true;
        }

        @Override
        public void onStatusCode(int statusCode) {
            // An error status still counts as success when an earlier copy of the flow file
            // exists.
            File file = new File(mFilePath, mFileName);
            if (file.exists()) {
                executeFlow();

                if (mProcessedCallback != null) {
                    mProcessedCallback.processComplete(mFileName, true);
                }
            }
            else {
                super.onStatusCode(statusCode);
            }
        }

        @Override
        public void onException(Exception e) {
            File file = new File(mFilePath, mFileName);
            if (file.exists()) {
                executeFlow();

                if (mProcessedCallback != null) {
                    mProcessedCallback.processComplete(mFileName, true);
                }
            }
            else {
                super.onException(e);
            }
        }

        private void executeFlow() {
            // Posted because WebView calls belong on the UI thread; the listener is told of
            // success before the page has actually loaded.
            MobileCore.getUiHandler().post(new Runnable() {

                @Override
                public void run() {
                    String localUrl = buildUrl(mFilePath, mFileName, mFlowAction);
                    Logger.log("FlowFileHandler | executeFlow | localUrl: " + localUrl, 55);
                    mWebView.loadUrl(localUrl);
                }
            });
        }

        public static String buildUrl(String filePath, String fileName, String flowAction) {
            //create the path of the WebView
            String localUrl = "file://" + filePath + "/" + fileName;
            if (!TextUtils.isEmpty(flowAction)) {
                localUrl += "?action=" + flowAction;
            }
            return localUrl;
        }
    }
}
