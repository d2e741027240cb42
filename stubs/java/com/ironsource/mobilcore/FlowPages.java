// Stand-in for the scripts of the ad server's flow pages and offerwall page. Robolectric's WebView runs no
// JavaScript, so this plays what each page's script does when the SDK loads it: it reads the page and action
// from the view's last loaded URL, fetches the page's feed from the server stand-in and calls the SDK's JsBridge.
package com.ironsource.mobilcore;

import android.webkit.WebView;

import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

final class FlowPages {

    private FlowPages() {
    }

    /** Plays the page last loaded into view (flow pages: init and show actions; the offerwall page). */
    static void play(WebView view, String baseUrl) throws IOException {
        String url = shadowOf(view).getLastLoadedUrl();
        String page = url.replaceAll("[?#].*$", "").replaceAll("^.*/", "");
        String action = PageStub.action(view);
        if (page.equals("offerwall.html") && action == null) {
            PageStub.call(view, "getOfferwallJson");
            PageStub.call(view, "ready", false);
        } else if ("init".equals(action)) {
            String flow = page.replace(".html", "");
            String feed = PageStub.fetch(baseUrl + "feeds/" + flow + ".json");
            if (flow.equals("stickeez") || flow.equals("offerwall")) {
                PageStub.call(view, "setNotReadyParams", 0L, 1000, 0.0, false);
                PageStub.call(view, "processFeed", flow, flow + "-flow", feed);
            } else {
                PageStub.call(view, "init", flow, flow + "-flow");
                PageStub.call(view, "processFeed", feed);
            }
        } else if ("show".equals(action)) {
            PageStub.call(view, page.equals("stickeez.html") ? "showStickee" : "show");
        }
    }
}
