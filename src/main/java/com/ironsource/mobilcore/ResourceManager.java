/*
 * Fetches remote files over HTTP on background AsyncTasks and stores them under app storage,
 * keeping a per-URL If-Modified-Since timestamp in the Analytics preferences so that unchanged
 * files can come back as 304. downloadMissingResources walks a manifest's "data" array, compares
 * each item's stored version and cached file, and queues stale items in a DownloadBatch.
 * startDownloads then picks a zip, feed or image handler per item type, gives it the batch as its
 * callbacks, and calls getAndProcessFile for each. The batch's processComplete, processException
 * and processStatusCode methods move items from pending to finished, failed or failed-ignored.
 * When every item is final, or when a failure ends the batch early, the ResourcesListener is told
 * once whether it succeeded. preloadMediaResource is a single-image path that registers a
 * descriptor with the caller's callbacks and returns the expected local file URL right away.
 */
package com.ironsource.mobilcore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import java.io.File;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads resources and keeps them in the local cache.
 */
final class ResourceManager {
    /*
     * Returns the resource path in form baseUrl/fileName, where fileName is built from the given name.
     */
    public static String buildResourcePath(String baseUrl, String name) {
        // The name part comes from buildFileName, so for a base of a/b the result is a/b/ followed
        // by that name, with exactly one slash added between them.
        return baseUrl + "/" + buildFileName(name);
    }

    /**
     * Rebuilds the name from the Analytics base-name and extension helpers. The same rule produces
     * the descriptor id, the download filename and the local path returned by
     * preloadMediaResource, so those three stay in step only while this rule is shared.
     */
    private static String buildFileName(String name) {
        String extension = Analytics.getFileExtension(name);
        return Analytics.getFileBaseName(name) + extension;
    }

    /**
     * Builds a single image entry in the same shape as a manifest item. The id and filename are
     * the same derived name, and mandatory is false, so a DownloadBatch treats this item's
     * exceptions and 4xx responses as failed-ignored rather than failing the whole batch.
     */
    public static JSONObject createImageDescriptor(String url) throws JSONException {
        JSONObject data = new JSONObject();
        String fName = buildFileName(url);

        data.put("id", fName);
        data.put("location", url);
        data.put("filename", fName);
        data.put("type", "img");
        data.put("mandatory", false);

        return data;
    }

    /**
     * Preload image from server
     * 
     * @param fileUrl Address to download from
     * @param callbacks Callbacks class
     * @return Local file address of the resource
     */
    public static String preloadMediaResource(String fileUrl, final Analytics.DownloadCallbacks callbacks) {
        // A null or empty URL returns null and starts no download.
        if (TextUtils.isEmpty(fileUrl)) {
            return null;
        }

        String extension = Analytics.getFileExtension(fileUrl);
        String fileName = Analytics.getFileBaseName(fileUrl) + extension;
        Logger.log(
                "ResourceManager | preloadMediaResource : going to Download file name: " + fileName + " from: "
                        + fileUrl, 55);

        // Resolving the directory also creates it, so the folder exists before the background
        // handler writes into it.
        String cacheDir = getCacheDirectory();
        try {
            JSONObject imgDescriptor = createImageDescriptor(fileUrl);
            // The descriptor is registered before the download starts. Callbacks that look items
            // up by filename, as DownloadBatch does, can then find the item when the handler
            // reports back.
            callbacks.addItem(imgDescriptor);
            getAndProcessFile(fileUrl, new ResourceHandlers.ImageDownload(cacheDir, fileName, callbacks));
        } catch (JSONException e) {
            Logger.log("ResourceManager | preloadMediaResource : failed to preload resource: " + fileName + " from: "
                    + fileUrl, 55);
            ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(e).send();
        }

        // Returned at once, before the asynchronous download ends, so the file may not exist yet.
        // The same path is also returned after a JSONException.
        return "file://" + cacheDir + "/" + fileName;
    }

    // Returns the cached images directory, creating it if needed
    public static String getCacheDirectory() {
        Context ctx = MobileCore.getAppContext();
        File fileRoot = new File(ctx.getFilesDir().getPath(), "cached_images");
        if (!fileRoot.exists()) {
            fileRoot.mkdirs();
        }
        return fileRoot.getAbsolutePath();
    }

    /**
     * Downloads and Process a file from a URL.
     * 
     * @param url A fully qualified and valid URL (URI).
     * @param handler An Interface which is responsible for processing the file after it is downloaded.
     */
    @SuppressLint("NewApi")
    public static void getAndProcessFile(final String url, final Analytics.FileHandler handler) {
        Logger.log(url, 55);
        // The Boolean result has no onPostExecute here, so the outcome reaches the caller only
        // through the handler's methods.
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                // An empty URL is rejected on the background thread, and in this case the handler
                // receives no callback.
                if (TextUtils.isEmpty(url)) {
                    Logger.log("ResourceManager | Trying to download empty URL!", 2);
                    return false;
                }

                Logger.log("ResourceManager | Downloading: " + url, 55);
                try {
                    // Analytics' client is cast to DefaultHttpClient below, and setParams replaces
                    // its parameters with these two 30-second timeouts.
                    HttpClient client = Analytics.createHttpClient();
                    HttpParams httpParameters = new BasicHttpParams();
                    // Set the timeout in milliseconds until a connection is established.
                    int timeoutConnection = 30000;// ms
                    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                    // Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for
                    // data.
                    int timeoutSocket = 30000;// ms
                    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                    DefaultHttpClient httpClient = (DefaultHttpClient) client;
                    httpClient.setParams(httpParameters);
                    URI fileUrl;
                    // Only spaces are escaped; for example, "a b.png" becomes "a%20b.png". Any
                    // other character that URI rejects throws URISyntaxException, which ends up in
                    // the catch below.
                    fileUrl = new URI(url.replace(" ", "%20"));

                    HttpGet get = new HttpGet(fileUrl);
                    get.addHeader("Accept-Encoding", "gzip");
                    get.addHeader("Content-Encoding", "gzip");

                    // The key is the URL plus a fixed suffix. A value of 0 means there was no
                    // earlier recorded Last-Modified, so no conditional header is sent.
                    long lastModified = Analytics.getPreferences().getLong(url + "_If-Modified-Since", 0);
                    if (lastModified > 0) {
                        // Formats as an HTTP date in GMT with US day and month names; for example,
                        // a stored 86400000 ms becomes Fri, 02 Jan 1970 00:00:00 GMT.
                        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
                        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                        String modifiedSinceStr = sdf.format(new Date(lastModified));
                        get.addHeader("If-Modified-Since", modifiedSinceStr);
                    }

                    final HttpResponse response = client.execute(get);

                    int statusCode = response.getStatusLine().getStatusCode();
                    // Both 200 and 304 are passed to the handler, so a handler must also accept a
                    // not-modified response, which carries no new content.
                    if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_NOT_MODIFIED) {
                        boolean processed = handler.handle(response);
                        if (processed) {
                            // Only a successfully handled 200 rewrites the stored timestamp; after
                            // a 304 the previous one stays.
                            if (statusCode == HttpStatus.SC_OK) {
                                Header lastModifiedHeader = response.getFirstHeader("last-modified");
                                Date lastModifiedDate = null;
                                if (lastModifiedHeader != null) {
                                    String lastModifiedStr = lastModifiedHeader.getValue();
                                    try {
                                        lastModifiedDate = DateUtils.parseDate(lastModifiedStr);
                                    } catch (Exception e) {
                                        ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(e)
                                                .send();
                                    }
                                }
                                // If the header is missing or cannot be parsed, 0 is stored. That
                                // suppresses If-Modified-Since on the next request and forces a
                                // full download.
                                long lastModifiedTime = lastModifiedDate == null ? 0 : lastModifiedDate.getTime();
                                Analytics.getPreferences().edit().putLong(url + "_If-Modified-Since", lastModifiedTime)
                                        .commit();
                                Logger.log("ResourceManager | Downloaded: " + url, 55);
                            } else {
                                Logger.log("ResourceManager | Resource: " + url + ", got status code " + statusCode,
                                        55);
                            }
                        } else {
                            Logger.log("ResourceManager | Failed to process file: " + url, 55);
                        }
                    } else {
                        // Problem downloading:
                        ErrorReporter
                                .report(ReportConstants.ReportType.REPORT_TYPE_ERROR)
                                .setExceptionDetail(
                                        "ResourceManager | getAndProcessFile failed, " + url + "("
                                                + response.getStatusLine().getStatusCode() + ")").send();
                        // Any other status, for example 404 or 500, is reported and then passed to
                        // onStatusCode so the handler decides what it means.
                        if (handler != null) {
                            handler.onStatusCode(response.getStatusLine().getStatusCode());
                        }
                        return false;
                    }
                } catch (Exception e) {
                    // Timeouts, network errors, bad URIs and exceptions thrown by handler.handle
                    // itself all arrive here and are forwarded to onException.
                    ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR)
                            .setException(e, "ResourceManager | getAndProcessFile exception, " + url).send();
                    if (handler != null) {
                        handler.onException(e);
                    }
                    return false;
                }
                return true;
            }
        };

        // From API 11, execute() runs tasks one at a time, so the thread pool executor lets the
        // downloads of a batch run concurrently instead of queuing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Run on the thread pool from API 11 on
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Linear scan of the manifest's "data" array that returns the first entry whose id equals the
     * given one. It returns null when nothing matches, and also returns null after reporting when
     * "data" is absent or an entry is not an object.
     */
    public static JSONObject findDataById(JSONObject manifest, String id) {
        try {
            final JSONArray array = manifest.getJSONArray("data");
            for (int i = 0; i < array.length(); ++i) {
                final JSONObject data = array.getJSONObject(i);
                final String dataId = data.optString("id");
                if (dataId.equals(id)) {
                    return data;
                }
            }
            return null;
        } catch (JSONException e) {
            ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(e).send();
            return null;
        }
    }

    /**
     * Sort of a parallel downloader... This will take whatever items in the manifest that are not in storage and
     * download them.
     */
    public static void downloadMissingResources(JSONObject manifest, String downloadDir, String cacheDirectory,
            Analytics.ResourcesListener listener) {

        try {
            // A manifest without a "data" array goes to the catch, which reports the error and
            // tells the listener false.
            JSONArray children = manifest.getJSONArray("data");

            // Verify whether all items were downloaded successfully:
            DownloadBatch batch = new DownloadBatch(listener);

            // Loop through all items:
            for (int i = 0; i < children.length(); ++i) {
                JSONObject item = children.getJSONObject(i);
                boolean needsDownload = false;

                // Files that exist already in memory:
                String id = item.optString("id");
                // The null default lets a missing version be told apart, and a missing version
                // alone forces a download.
                String currentVersion = item.optString("version", null);
                String filename = item.optString("filename");
                // If entry no longer exists, or file no longer exists, or version has changed - re-download:
                if (!Analytics.getPreferences().contains(id) || !fileExists(cacheDirectory, filename)
                        || !Analytics.getPreferences().getString(id, "").equals(currentVersion)
                        || TextUtils.isEmpty(currentVersion)) {
                    // An item is fetched when there is no preference entry for its id, its file is
                    // missing from cacheDirectory, the stored version differs, or it has no
                    // version. For example, stored "3" with manifest "4" downloads it, while
                    // stored "4" with manifest "4" and the file present keeps it.
                    needsDownload = true;
                }

                if (needsDownload) {
                    batch.addItem(item);
                } else {
                    // Touch file last modified date to now:
                    if (fileExists(cacheDirectory, filename)) {
                        final File file = new File(cacheDirectory, filename);
                        file.setLastModified(System.currentTimeMillis());
                    }
                }
            }
            // This is called even when nothing was queued, because an empty batch finishes at once
            // and reports true to the listener.
            batch.startDownloads(downloadDir);

        } catch (JSONException e) {
            ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(e).send();
            listener.onResourcesReady(false);
        }

    }

    private static boolean fileExists(String cacheDirectory, String filename) {
        return new File(cacheDirectory, filename).exists();
    }

    /**
     * Tracks the download state of a batch of manifest items.
     */
    public final static class DownloadBatch implements Analytics.DownloadCallbacks {

        /**
         * Keyed by item id, each value pairs the item's state (pending, finished, failed or
         * failed-ignored) with its manifest JSON. Adding a second item with the same id replaces
         * the first.
         */
        private HashMap<String, Pair<String, JSONObject>> itemsById; // state, item
        /**
         * Handlers report only a filename, so this maps it back to the id. If two items share a
         * filename, only the last id added is kept.
         */
        private HashMap<String, String> idByFileName;
        /**
         * Batch-wide state that goes through pending, started, then finished or failed, and
         * finally all-complete-called once the listener has been told. After that, addItem and
         * every process callback return immediately.
         */
        private String state;
        private Analytics.ResourcesListener listener;

        public DownloadBatch(final Analytics.ResourcesListener batchListener) {
            // Initialize the Download Batch with an empty State and Reference To the "All complete callback"
            itemsById = new HashMap<String, Pair<String, JSONObject>>();
            idByFileName = new HashMap<String, String>();
            state = "pending";
            listener = null;
            listener = batchListener;
        }

        /**
         * Start downloading items in the pending state.
         * 
         * @throws JSONException
         */
        public void startDownloads(String downloadDir) throws JSONException {
            // With no items queued, the batch moves straight to finished and the listener receives
            // true.
            state = "started";

            Set<Entry<String, Pair<String, JSONObject>>> entrySet = itemsById.entrySet();
            if (entrySet.isEmpty()) {
                state = "finished";
                finishBatch();
            } else {
                // Handle Each Resource:
                for (Entry<String, Pair<String, JSONObject>> entry : entrySet) {
                    Pair<String, JSONObject> value = entry.getValue();
                    // Only pending items are started, so an item put back with resetToPending is
                    // picked up by a later call to this method.
                    if ("pending".equals(value.first)) {
                        final JSONObject item = value.second;
                        // An item missing location, filename or type throws JSONException out of
                        // this method, while downloads already started for earlier entries keep
                        // running.
                        String location = item.getString("location");
                        String filename = item.getString("filename");
                        String datatype = item.getString("type");
                        Analytics.FileHandler fileHandler;
                        // The type decides the handler: zip and feed each get their own, and any
                        // other value, including img, is handled as an image.
                        if ("zip".equals(datatype)) {
                            // Downloading a file that's meant to be unzipped
                            fileHandler = new ResourceHandlers.ZipDownload(downloadDir, filename, this);
                        } else if ("feed".equals(datatype)) {
                            // downloading a file that's meant to be stored
                            // as a string
                            fileHandler = new ResourceHandlers.FeedDownload(downloadDir, filename, this);

                        } else {
                            fileHandler = new ResourceHandlers.ImageDownload(downloadDir, filename, this);
                        }

                        // Calling getAndProcessFile ends up calling the callback processComplete or
                        // processException
                        ResourceManager.getAndProcessFile(location, fileHandler);
                    }
                }
            }
        }

        /**
         * Adds an item to the batch in the pending state.
         * 
         * @param item
         * @throws JSONException
         */
        public void addItem(JSONObject item) throws JSONException {
            // Items added after the listener has been notified are dropped.
            if (state.equals("all-complete-called")) {
                return;
            }

            final String id = item.getString("id");
            final String fileName = item.getString("filename");
            itemsById.put(id, new Pair<String, JSONObject>("pending", item));
            idByFileName.put(fileName, id);
        }

        /**
         * Puts the item back to pending without starting it again. The filename must belong to an
         * item already added, because the id lookup has no fallback.
         */
        public void resetToPending(String filename) {
            String id = idByFileName.get(filename);
            JSONObject item = itemsById.get(id).second;
            itemsById.put(id, new Pair<String, JSONObject>("pending", item));
        }

        /**
         * An item counts as mandatory when the flag is absent. Only an explicit false, as set by
         * createImageDescriptor, makes its failures ignorable.
         */
        private boolean isMandatory(String filename) {
            String id = idByFileName.get(filename);
            JSONObject item = itemsById.get(id).second;
            return item.optBoolean("mandatory", true);
        }

        /**
         * Shares the batch lock with finishBatch. The batch is complete only when every item is
         * finished, failed or failed-ignored, and a single pending item stops the check.
         */
        private synchronized void checkAllComplete() {
            if (state.equals("all-complete-called")) {
                return;
            }
            boolean isAllComplete = true;
            for (Entry<String, Pair<String, JSONObject>> entry : itemsById.entrySet()) {
                Pair<String, JSONObject> value = entry.getValue();
                if (!"finished".equals(value.first) && !"failed".equals(value.first)
                        && !"failed-ignored".equals(value.first)) {
                    isAllComplete = false;
                    break;
                }
            }

            if (isAllComplete) {
                // At this point we verified that all Items have reached to a final state (not pending)
                if (!state.equals("failed")) {
                    // Only if all resources were downloaded successfully we update the stored versions:
                    state = "finished";
                    try {
                        for (Entry<String, Pair<String, JSONObject>> entry : itemsById.entrySet()) {
                            Pair<String, JSONObject> value = entry.getValue();
                            if (value.first == "finished") {
                                JSONObject item = value.second;
                                String id = item.getString("id");
                                String version = item.optString("version");
                                if (version != null) {
                                    Analytics.getPreferences().edit().putString(id, version).commit();
                                }
                            }
                        }
                    } catch (JSONException e) {
                        ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(e).send();
                        // Something went wrong - mark synchronization as errornous:
                        state = "failed";
                    }
                }
                // Runs after both success and failure, because finishBatch itself ensures the
                // listener is called only once.
                finishBatch();
            }
        }

        /**
         * Notifies the listener at most once, passing true only when state is finished; any other
         * state reports false.
         */
        private synchronized void finishBatch() {
            if (!state.equals("all-complete-called")) {
                listener.onResourcesReady("finished".equals(state));
                state = "all-complete-called";
            }
        }

        /**
         * A mandatory item's exception fails the batch and tells the listener immediately, without
         * waiting for the other downloads. An optional item becomes failed-ignored and the batch
         * continues.
         */
        public void processException(String filename, Exception e) {
            if (state.equals("all-complete-called")) {
                return;
            }
            Logger.log("ResourceManager | processException " + filename + " | " + e.getMessage(), 2);
            final String id = idByFileName.get(filename);
            final JSONObject item = itemsById.get(id).second;

            Pair<String, JSONObject> stateAndItem;
            if (isMandatory(filename)) {
                stateAndItem = new Pair<String, JSONObject>("failed", item);
                state = "failed";
                finishBatch();
            } else {
                stateAndItem = new Pair<String, JSONObject>("failed-ignored", item);
            }

            itemsById.put(id, stateAndItem);
            checkAllComplete();
        }

        @SuppressLint("DefaultLocale")
        public void processStatusCode(String filename, int statusCode) {
            if (state.equals("all-complete-called")) {
                return;
            }
            final String id = idByFileName.get(filename);
            final boolean isMandatory = isMandatory(filename);
            final JSONObject item = itemsById.get(id).second;

            Pair<String, JSONObject> stateAndItem;
            // For example, 404 on an item with mandatory false becomes failed-ignored. A 503 on
            // that item, or a 404 on a mandatory item, fails the batch and the listener receives
            // false.
            if (!isMandatory && statusCode >= 400 && statusCode < 500) {
                stateAndItem = new Pair<String, JSONObject>("failed-ignored", item);
            } else {
                stateAndItem = new Pair<String, JSONObject>("failed", item);
                state = "failed";
                finishBatch();
            }

            itemsById.put(id, stateAndItem);

            checkAllComplete();
        }

        /**
         * A false result fails the whole batch, whatever the item's mandatory flag says.
         */
        public void processComplete(final String filename, final boolean ok) {
            if (state.equals("all-complete-called")) {
                return;
            }

            Logger.log("ResourceManager | processComplete " + filename + " - " + (ok ? "OK" : "NEY"), 55);
            final String id = idByFileName.get(filename);
            final JSONObject item = itemsById.get(id).second;
            itemsById.put(id, new Pair<String, JSONObject>(ok ? "finished" : "failed", item));

            if (!ok) {
                state = "failed";
                finishBatch();
            }
            checkAllComplete();
        }

        /**
         * Delegates to processComplete, which identifies the item by filename alone.
         */
        public void processCompleteFrom(JSONObject item, String filename, final boolean ok) {
            processComplete(filename, ok);
        }

    }
}
