/*
 * Stores each unit's feed JSON in the SDK preferences under "feed_" plus a key, reads it back, and
 * turns a feed's image URLs into one download batch. A single shared instance also keeps a set of
 * tracked keys. A key counts as tracked only while it has been added and its cached feed's soft
 * expiration has not passed, so tracking depends on what cacheFeed last stored.
 */
package com.ironsource.mobilcore;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the units' feeds (stored in the SDK preferences) and downloads the images their ads show.
 */
final class FeedLoader {

    private static FeedLoader instance;

    /**
     * Keys are only ever added; expiry is decided at read time in isTracked from the cached feed.
     */
    private final Set<String> trackedKeys = new HashSet<String>();

    private FeedLoader() {
    }

    static synchronized FeedLoader getInstance() {
        if (instance == null) {
            instance = new FeedLoader();
        }
        return instance;
    }

    synchronized void track(String key) {
        trackedKeys.add(key);
    }

    // A tracked key drops out while its cached feed is past its soft_expiration (absolute millis).
    synchronized boolean isTracked(String key) {
        JSONObject feed = getCachedFeed(key);
        JSONObject expirations = null == feed ? null : feed.optJSONObject("expirations");
        long softExpiration = null == expirations ? -1 : expirations.optLong("soft_expiration", -1);
        // Examples: a tracked key whose feed has no expirations gives -1 and stays tracked; one
        // with soft_expiration 1000 is dropped once the clock passes 1000 ms; an untracked key is
        // false whatever its feed says.
        return trackedKeys.contains(key) && (softExpiration <= 0 || softExpiration > System.currentTimeMillis());
    }

    JSONObject getCachedFeed(String key) {
        String json = Analytics.getPreferences().getString("feed_" + key, null);
        try {
            // No stored value gives null; a stored value that fails to parse is reported as an
            // error and also gives null.
            return null == json ? null : new JSONObject(json);
        } catch (JSONException e) {
            ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(e, "FeedLoader | " + key).send();
            return null;
        }
    }

    void cacheFeed(String key, String json) {
        Logger.log("FeedLoader | cacheFeed | " + key, 55);
        // commit writes synchronously, so getCachedFeed can read the feed as soon as this returns.
        Analytics.getPreferences().edit().putString("feed_" + key, json).commit();
    }

    /**
     * Downloads each ad's "img" and, unless "banner" is excluded, its "cover_img" extra into the
     * cache directory under ResourceManager.buildResourcePath names; the listener is called once.
     */
    void loadBanners(JSONObject feed, Analytics.ResourcesListener listener, String... excludedTypes) {
        // Any excluded type other than "banner" has no effect here; plain "img" images are always
        // added.
        boolean banners = !Arrays.asList(excludedTypes).contains("banner");
        ResourceManager.DownloadBatch batch = new ResourceManager.DownloadBatch(listener);
        try {
            JSONArray ads = feed.getJSONArray("ads");
            for (int i = 0; i < ads.length(); i++) {
                JSONObject ad = ads.getJSONObject(i);
                addImage(batch, ad.optString("img"));

                JSONArray extra = ad.optJSONArray("extra");
                // The banners test sits in the loop condition, so cover images are skipped
                // entirely when banners are excluded.
                for (int j = 0; banners && null != extra && j < extra.length(); j++) {
                    JSONObject field = extra.getJSONObject(j);
                    if ("cover_img".equals(field.optString("name"))) {
                        addImage(batch, field.optString("value"));
                    }
                }
            }
            // Downloads start only after every ad has been added, so the batch has the full list
            // before it reports to the listener.
            batch.startDownloads(ResourceManager.getCacheDirectory());
        } catch (JSONException e) {
            ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(e, "FeedLoader | loadBanners").send();
            // A feed without an "ads" array, or with a malformed entry, ends here, and the
            // listener is told resources failed; nothing is downloaded.
            listener.onResourcesReady(false);
        }
    }

    private static void addImage(ResourceManager.DownloadBatch batch, String url) throws JSONException {
        // Ads with no URL or an empty one are skipped rather than added as empty downloads.
        if (!TextUtils.isEmpty(url)) {
            batch.addItem(ResourceManager.createImageDescriptor(url));
        }
    }
}
