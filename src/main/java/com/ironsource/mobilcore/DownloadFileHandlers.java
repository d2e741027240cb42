package com.ironsource.mobilcore;

import android.text.TextUtils;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class DownloadFileHandlers {

  public static class StoreFileHandler implements MCUtils.IFileHandler {

    protected String mFileName;
    protected String mFilePath;
    protected MCUtils.IFileProcessingProgress mProcessedCallback;

    StoreFileHandler(String path, String fileName, MCUtils.IFileProcessingProgress processedCallback) {
      this.mFileName = fileName;
      this.mFilePath = path;
      this.mProcessedCallback = processedCallback;
    }

    /**
     * Returns the stored file on 200, or the existing cached file on 304. Any other status, a
     * missing cached file, or an exception returns null; in the last two cases processingException
     * is called first.
     */
    protected File storeFile(HttpResponse response) {
      File file = null;
      try {
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode == HttpStatus.SC_OK) {
          InputStream content = response.getEntity().getContent();
          Header contentEncoding = response.getFirstHeader("Content-Encoding");
          if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
            content = new GZIPInputStream(content);
          }
          file = storeFile(content);
        }
        else if (statusCode == HttpStatus.SC_NOT_MODIFIED) {
          file = new File(mFilePath, mFileName);
          if (!file.exists()) {
            Exception fileNotFound = new Exception("Got 304 but file " + file.getAbsolutePath() + " does not exist!");
            if (mProcessedCallback != null) {
              mProcessedCallback.processingException(mFileName, fileNotFound);
            }
            return null;
          }
          if (mProcessedCallback != null) {
            // file is always non-null at this point, so a 304 with a cached file always reports
            // success.
            mProcessedCallback.storeComplete(mFileName, file != null);
          }
        }
        return file;
      }
      catch (Exception e) {
        if (mProcessedCallback != null) {
          mProcessedCallback.processingException(mFileName, e);
        }
      }

      return null;
    }

    protected File storeFile(InputStream content) {
      File file = null;
      if (mProcessedCallback != null) {
        mProcessedCallback.storeStarted(mFileName);
      }

      try {
        file = MCUtils.writeFile(content, mFilePath, mFileName);
      }
      catch (IOException e) {
        if (mProcessedCallback != null) {
          mProcessedCallback.processingException(mFileName, e);
        }
      }

      if (mProcessedCallback != null) {
        mProcessedCallback.storeComplete(mFileName, file != null);
      }
      return file;
    }

    @Override
    public boolean processFile(HttpResponse response) {
      File destFileInternalStorage = storeFile(response);
      if (mProcessedCallback != null) {
        mProcessedCallback.processingComplete(mFileName, destFileInternalStorage != null);
      }

      if (destFileInternalStorage != null) {
        return true;
      }

      return false;
    }

    @Override
    public void processHttpError(int statusCode) {
      if (mProcessedCallback != null) {
        mProcessedCallback.processingHttpError(mFileName, statusCode);
      }
    }

    @Override
    public void processException(Exception e) {
      if (mProcessedCallback != null) {
        mProcessedCallback.processingException(mFileName, e);
      }
    }
  }

  public static class ZipFileHandler extends StoreFileHandler {

    ZipFileHandler(String path, String fileName, MCUtils.IFileProcessingProgress processedCallback) {
      super(path, fileName, processedCallback);
    }

    @Override
    public boolean processFile(HttpResponse response) {
      // A null file from a failed store is passed straight to zipFileToInternalMemory.
      File file = super.storeFile(response);
      boolean ok = ZipUtils.zipFileToInternalMemory(mFilePath, file);
      if (mProcessedCallback != null) {
        mProcessedCallback.processingComplete(mFileName, ok);
      }
      return ok;
    }
  }

  public static class FlowFileHandler extends StoreFileHandler {

    WebView mWebView;
    String mFlowAction;

    FlowFileHandler(WebView webView, String path, String fileName, String action, MCUtils.IFileProcessingProgress processedCallback) {
      super(path, fileName, processedCallback);
      this.mWebView = webView;
      this.mFlowAction = action;
    }

    @Override
    public boolean processFile(HttpResponse response) {
      // On 304 the cached file is used without checking that it exists; the flow is run from it as
      // it is.
      if (response.getStatusLine().getStatusCode() != HttpStatus.SC_NOT_MODIFIED) {
        File file = super.storeFile(response);
        if (file == null) {
          Logger.log("FlowFileHandler | processFile | failed to get flow file from web. will use fallback", 3);
          if (mProcessedCallback != null) {
            mProcessedCallback.processingComplete(mFileName, false);
          }
          return false;
        }
      }

      executeFlow();

      if (mProcessedCallback != null) {
        mProcessedCallback.processingComplete(mFileName, true);
      }

      return true;
    }

    @Override
    public void processHttpError(int statusCode) {
      // On a failed fetch, an earlier copy of the flow file is still run, so the flow works
      // offline; the failure is reported only when no such copy exists.
      File file = MCUtils.getFileFromPath(mFilePath, mFileName);
      if (file != null) {
        executeFlow();

        if (mProcessedCallback != null) {
          mProcessedCallback.processingComplete(mFileName, true);
        }
      }
      else {
        super.processHttpError(statusCode);
      }
    }

    @Override
    public void processException(Exception e) {
      File file = MCUtils.getFileFromPath(mFilePath, mFileName);
      if (file != null) {
        executeFlow();

        if (mProcessedCallback != null) {
          mProcessedCallback.processingComplete(mFileName, true);
        }
      }
      else {
        super.processException(e);
      }
    }

    private void executeFlow() {
      // Posted to the UI handler because WebView calls must run on the UI thread, while file
      // handlers may run on another thread.
      MobileCore.getUIHandler().post(new Runnable() {

        @Override
        public void run() {
          String localUrl = getLocalFlowUrl(mFilePath, mFileName, mFlowAction);
          Logger.log("FlowFileHandler | executeFlow | localUrl: " + localUrl, 55);
          mWebView.loadUrl(localUrl);
        }
      });
    }

    public static String getLocalFlowUrl(String filePath, String fileName, String flowAction) {
      //create the path of the WebView
      String localUrl = "file://" + filePath + "/" + fileName;
      if (!TextUtils.isEmpty(flowAction)) {
        localUrl += "?action=" + flowAction;
      }
      return localUrl;
    }
  }// END OF FlowFileHandler

  public static class ResourceFileHandler implements MCUtils.IFileHandler {

    private String mFilePath;
    private String mTargetFilePath;
    protected MCUtils.IResourcesLoadedListener mResourcesLoadedListener;

    ResourceFileHandler(String tempFilePath, String targetFilerPath, MCUtils.IResourcesLoadedListener processedCallback) {
      mResourcesLoadedListener = processedCallback;
      mFilePath = tempFilePath;
      mTargetFilePath = targetFilerPath;
    }

    @Override
    public boolean processFile(HttpResponse response) {
      try {
        InputStream content = response.getEntity().getContent();
        Header contentEncoding = response.getFirstHeader("Content-Encoding");
        if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
          content = new GZIPInputStream(content);
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(content, "UTF-8"));
        StringBuilder builder = new StringBuilder();
        String line = null;
        // Lines are joined with no separator; a JSON value that spans two lines has them merged.
        while ((line = reader.readLine()) != null) {
          builder.append(line);
        }

        JSONObject resourcesJson = new JSONObject(builder.toString());
        ResourceManager.downloadResources(resourcesJson, mFilePath, mTargetFilePath, mResourcesLoadedListener);

        return true;
      }
      catch (Exception e) {
        // Errors are only reported; no listener is told about them, and HTTP errors and exceptions
        // passed to this handler are ignored.
        MobileCoreReportData.openReport(ReportingConsts.EReportType.REPORT_TYPE_ERROR).setError(e).send();
      }

      return false;
    }

    @Override
    public void processHttpError(int statusCode) {
    }

    @Override
    public void processException(Exception e) {
    }
  }// END OF ResourceFileHandler

  public static class FeedFileHandler extends StoreFileHandler {

    FeedFileHandler(String path, String fileName, MCUtils.IFileProcessingProgress processedCallback) {
      super(path, fileName, processedCallback);
    }

    private String downloadMediaResource(String originalResourceUrl) {
      if (TextUtils.isEmpty(originalResourceUrl)) {
        return null;
      }

      String resourceExtention = MCUtils.getExtentionFromUrl(originalResourceUrl);
      // The local name is the MD5 of the full URL plus its extension, so one URL always maps to
      // one cached file and is not downloaded again.
      String resourceFileName = MCUtils.md5(originalResourceUrl) + resourceExtention;
      String filePath = ResourceManager.getMediaPath() + "/" + resourceFileName;
      File mediaResource = new File(filePath);
      //if the resource is not already here, get it.
      if (!mediaResource.exists()) {
        ResourceManager.preloadMediaResource(originalResourceUrl, mProcessedCallback);
      }
      else {
        // Touching the timestamp marks the file as in use, so clearExpiredMedia keeps it.
        mediaResource.setLastModified(System.currentTimeMillis());
        Logger.log("ResourceManager |  resource: " + resourceFileName + " is already here - updated timestamp", 55);
      }
      return "file://" + filePath;
    }

    /**
     * Set once per process by the first feed handler that processes expirations, so the
     * expired-media sweep runs at most once however many feeds arrive.
     */
    private static boolean sClearedExpired = false;
    private long mMediaExpiration;

    private void clearExpiredMedia() {
      long curTime = System.currentTimeMillis();

      File finalDir = new File(ResourceManager.getMediaPath());
      if (finalDir.exists()) {
        File[] listFiles = finalDir.listFiles();
        for (File file : listFiles) {
          // A file older than the media expiration is deleted, measured from its last-modified
          // time, which downloadMediaResource refreshes on every reuse; with the default of 24 *
          // 3600000 ms, a file untouched for more than a day is removed.
          if (curTime - file.lastModified() > mMediaExpiration) {
            file.delete();
          }
        }
      }
    }

    private boolean processFeedJson(JSONObject currentOffersJson) {

      try {
        //feed extra
        JSONArray extras = currentOffersJson.optJSONArray("extra");
        processExtra(currentOffersJson, extras);

        processExpiration(currentOffersJson);

        // change img values
        JSONArray ads = currentOffersJson.optJSONArray("ads");
        // ads might be invalid - handeled in validateFeed
        JSONArray purged_ads = new JSONArray();
        // An ads array that is missing throws here and the feed is reported through
        // processingException; validateFeed, which runs first in processFile, already rejects that
        // case.
        for (int i = 0; i < ads.length(); i++) {
          JSONObject ad = (JSONObject) ads.optJSONObject(i);
          purged_ads.put(ad);

          ad.putOpt("img", downloadMediaResource(ad.optString("img")));

          //stickeez cover image
          ad.putOpt("cover_img", downloadMediaResource(ad.optString("cover_img")));

          //ad ext
          JSONArray adExtras = ad.optJSONArray("extra");
          processExtra(ad, adExtras);
        }

        // Every ad is copied into purged_ads unchanged, so this replaces the array with the same
        // ad objects.
        currentOffersJson.put("ads", purged_ads);

        return true;
      }
      catch (Exception e) {
        if (mProcessedCallback != null) {
          mProcessedCallback.processingException(mFileName, e);
        }
      }
      return false;
    }

    private void processExpiration(JSONObject currentOffersJson) throws JSONException {
      JSONObject expirations = currentOffersJson.optJSONObject("expirations");
      if (expirations == null) {
        expirations = new JSONObject();
        currentOffersJson.putOpt("expirations", expirations);
      }

      long now = System.currentTimeMillis();
      long expirationTimeSoft = expirations.optLong("soft_expiration", -1);// in millis
      long expirationTimeHard = expirations.optLong("hard_expiration", -1);
      Logger.log("FeedExpiration | processed feed. expirationTimeSoft:" + expirationTimeSoft + " , expirationTimeHard:" + expirationTimeHard, 55);

      if (expirationTimeSoft <= 0) {
        expirationTimeSoft = -1;
      }
      if (expirationTimeHard <= 0) {
        expirationTimeHard = -1;
      }
      // The feed gives relative durations in millis and these become absolute times: a
      // soft_expiration of 600000 received at now = 1000 becomes 601000. Zero, negative or missing
      // values become -1, meaning no expiration.
      long expirationDateSoft = expirationTimeSoft != -1 ? expirationTimeSoft + now : -1;
      long expirationDateHard = expirationTimeHard != -1 ? expirationTimeHard + now : -1;
      expirations.putOpt("soft_expiration", expirationDateSoft);
      expirations.putOpt("hard_expiration", expirationDateHard);

      // Read after soft and hard are rewritten, but media_expiration itself is left relative;
      // without that key it defaults to one day in millis.
      mMediaExpiration = expirations.optLong("media_expiration", 24 * 3600000);
      if (!sClearedExpired) {
        clearExpiredMedia();
        sClearedExpired = true;
      }
    }

    private void processExtra(JSONObject obj, JSONArray extra) {

      if (extra == null) {
        return;
      }

      try {
        //purify Report extra form main extra array.
        JSONArray reportExtras = new JSONArray();
        // A type of report keeps the field in the new extra array; a resource type stores the
        // local file URL under the field's name; any other type stores its value directly on the
        // object.
        for (int i = 0; i < extra.length(); i++) {
          JSONObject extraField = extra.optJSONObject(i);
          // An entry missing value, name or type throws, and the rest of the array is skipped. The
          // object keeps whatever was applied up to that point, and its original extra array is
          // not replaced.
          String value = extraField.getString("value");
          String name = extraField.getString("name");

          String type = extraField.getString("type");
          if (isResource(type)) {
            value = downloadMediaResource(value);
            obj.putOpt(name, value);
          }
          else if (isReport(type)) {
            reportExtras.put(extraField);
          }
          else {
            obj.putOpt(name, value);
          }
        }
        obj.remove("extra");
        obj.put("extra", reportExtras);
      }
      catch (JSONException e) {
        if (mProcessedCallback != null) {
          mProcessedCallback.processingException(mFileName, e);
        }
      }

    }

    private boolean isResource(String type) {
      if ("img".equalsIgnoreCase(type) || "audio".equalsIgnoreCase(type) || "video".equalsIgnoreCase(type) || "file".equalsIgnoreCase(type)) {
        return true;
      }
      else {
        return false;
      }
    }

    private boolean isReport(String type) {
      return "report".equalsIgnoreCase(type);
    }

    private boolean validateFeed(JSONObject feed) {
      // A missing id is only reported and does not make the feed invalid; only a missing or empty
      // ads array does that.
      boolean isValidFeed = true;
      //string
      String id = feed.optString("id", null);
      if (id == null) {
        MobileCoreReportData.openReport(ReportingConsts.EReportType.REPORT_TYPE_ERROR).setError("Feed is missing field 'id'").send();
      }
      //object JSONArray
      JSONArray ads = feed.optJSONArray("ads");
      if (ads == null || ads.length() <= 0) {
        isValidFeed = false;
        String format = "Feed ads are invalid (%s)";
        String problem = ads == null ? "missing" : "empty";
        MobileCoreReportData.openReport(ReportingConsts.EReportType.REPORT_TYPE_ERROR).setError(String.format(format, problem)).send();
      }

      return isValidFeed;
    }

    @Override
    public boolean processFile(HttpResponse response) {
      try {
        InputStream content = response.getEntity().getContent();
        Header contentEncoding = response.getFirstHeader("Content-Encoding");
        if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
          content = new GZIPInputStream(content);
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(content, "UTF-8"));
        StringBuilder builder = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
          // Unlike ResourceFileHandler, this keeps the line breaks, so JSON parse error positions
          // still match the lines of the feed.
          builder.append(line).append("\n");
        }

        JSONTokener tokener = new JSONTokener(builder.toString());
        JSONObject feed = new JSONObject(tokener);

        // processFeedJson runs only on a feed that passes validation. processFile still returns
        // true when ok is false, because the outcome is reported through processingComplete.
        boolean ok = validateFeed(feed) && processFeedJson(feed);
        if (mProcessedCallback != null) {
          mProcessedCallback.processingComplete(feed, mFileName, ok);
        }

        return true;
      }
      catch (Exception e) {
        if (mProcessedCallback != null) {
          mProcessedCallback.processingException(mFileName, e);
        }
      }

      return false;
    }
  }//END OF FeedFileHandler
}
