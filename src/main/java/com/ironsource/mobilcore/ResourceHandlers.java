package com.ironsource.mobilcore;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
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

class ResourceHandlers {

  /**
   * Stores one downloaded file under mFilePath/mFileName; every call into mProcessedCallback is
   * guarded because the callback may be null.
   */
  public static class ImageDownload implements Analytics.FileHandler {

    protected String mFileName;
    protected String mFilePath;
    protected Analytics.DownloadCallbacks mProcessedCallback;

    ImageDownload(String path, String fileName, Analytics.DownloadCallbacks processedCallback) {
      this.mFileName = fileName;
      this.mFilePath = path;
      this.mProcessedCallback = processedCallback;
    }

    /**
     * Returns the stored file on 200, or the existing cached file on 304. Any other status, a
     * missing cached file, or an exception returns null; in the last two cases processException
     * is called first.
     */
    protected File storeFile(HttpResponse response) {
      File file = null;
      try {
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode == HttpStatus.SC_OK) {
          InputStream content = response.getEntity().getContent();
          Header contentEncoding = response.getFirstHeader("Content-Encoding");
          // Only a gzip Content-Encoding is unwrapped; any other encoding is written exactly as
          // received.
          if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
            content = new GZIPInputStream(content);
          }
          // Returns null after reporting if the write throws IOException, so a 200 can still yield
          // null.
          file = storeFile(content);
        }
        else if (statusCode == HttpStatus.SC_NOT_MODIFIED) {
          // A 304 reuses the file already at the same path and name that a 200 writes to; the
          // response body is not read.
          file = new File(mFilePath, mFileName);
          if (!file.exists()) {
            Exception fileNotFound = new Exception("Got 304 but file " + file.getAbsolutePath() + " does not exist!");
            if (mProcessedCallback != null) {
              mProcessedCallback.processException(mFileName, fileNotFound);
            }
            return null;
          }
        }
        // Any status other than 200 or 304 reaches here with file still null, so null is returned
        // without any callback.
        return file;
      }
      catch (Exception e) {
        if (mProcessedCallback != null) {
          mProcessedCallback.processException(mFileName, e);
        }
      }

      return null;
    }

    protected File storeFile(InputStream content) {
      File file = null;
      try {
        file = writeFile(content, mFilePath, mFileName);
      }
      catch (IOException e) {
        if (mProcessedCallback != null) {
          mProcessedCallback.processException(mFileName, e);
        }
      }

      return file;
    }

    /**
     * The boolean passed to processComplete and the returned value are the same: whether storeFile
     * produced a file.
     */
    @Override
    public boolean handle(HttpResponse response) {
      File destFileInternalStorage = storeFile(response);
      if (mProcessedCallback != null) {
        mProcessedCallback.processComplete(mFileName, destFileInternalStorage != null);
      }

      if (destFileInternalStorage != null) {
        return true;
      }

      return false;
    }

    /**
     * Status codes and exceptions are forwarded tagged with mFileName, the same key used by the
     * other callbacks.
     */
    @Override
    public void onStatusCode(int statusCode) {
      if (mProcessedCallback != null) {
        mProcessedCallback.processStatusCode(mFileName, statusCode);
      }
    }

    @Override
    public void onException(Exception e) {
      if (mProcessedCallback != null) {
        mProcessedCallback.processException(mFileName, e);
      }
    }
  }

  public static class ZipDownload extends ImageDownload {

    ZipDownload(String path, String fileName, Analytics.DownloadCallbacks processedCallback) {
      super(path, fileName, processedCallback);
    }

    @Override
    public boolean handle(HttpResponse response) {
      // Calls storeFile rather than super.handle so processComplete fires only once, carrying the
      // zipFileToInternalMemory result; file is null here when storing failed.
      File file = super.storeFile(response);
      boolean ok = ZipUtils.zipFileToInternalMemory(mFilePath, file);
      if (mProcessedCallback != null) {
        mProcessedCallback.processComplete(mFileName, ok);
      }
      return ok;
    }
  }

  /**
   * Reads a JSON resource list and passes it on with a temporary and a target path; unlike the
   * other handlers it reports failures to ErrorReporter and ignores status codes and exceptions.
   */
  public static class ResourceFileHandler implements Analytics.FileHandler {

    private String mFilePath;
    private String mTargetFilePath;
    protected Analytics.ResourcesListener mResourcesLoadedListener;

    ResourceFileHandler(String tempFilePath, String targetFilePath, Analytics.ResourcesListener listener) {
      mResourcesLoadedListener = listener;
      mFilePath = tempFilePath;
      mTargetFilePath = targetFilePath;
    }

    @Override
    public boolean handle(HttpResponse response) {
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
          // Lines are joined with no separator, so the body's line breaks are dropped before JSON
          // parsing.
          builder.append(line);
        }

        JSONObject resourcesJson = new JSONObject(builder.toString());
        ResourceManager.downloadMissingResources(resourcesJson, mFilePath, mTargetFilePath, mResourcesLoadedListener);

        // True means only that the list was parsed and handed to downloadMissingResources together
        // with the listener.
        return true;
      }
      catch (Exception e) {
        // Any failure, such as a bad gzip stream or invalid JSON, goes to ErrorReporter and yields
        // false; the listener is not called here.
        ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(e).send();
      }

      return false;
    }

    @Override
    public void onStatusCode(int statusCode) {
    }

    @Override
    public void onException(Exception e) {
    }
  }// END OF ResourceFileHandler

  /**
   * Parses an ad feed, rewrites its media to local cache paths and returns the processed feed
   * through processCompleteFrom.
   */
  public static class FeedDownload extends ImageDownload {

    FeedDownload(String path, String fileName, Analytics.DownloadCallbacks processedCallback) {
      super(path, fileName, processedCallback);
    }

    private String downloadMediaResource(String originalResourceUrl) {
      if (TextUtils.isEmpty(originalResourceUrl)) {
        return null;
      }

      String resourceExtension = Analytics.getFileExtension(originalResourceUrl);
      String resourceFileName = Analytics.getFileBaseName(originalResourceUrl) + resourceExtension;
      String filePath = ResourceManager.getCacheDirectory() + "/" + resourceFileName;
      File mediaResource = new File(filePath);
      //if the resource is not already here, get it.
      if (!mediaResource.exists()) {
        ResourceManager.preloadMediaResource(originalResourceUrl, mProcessedCallback);
      }
      else {
        mediaResource.setLastModified(System.currentTimeMillis());
        Logger.log("ResourceManager |  resource: " + resourceFileName + " is already here - updated timestamp", 55);
      }
      return "file://" + filePath;
    }

    /**
     * Static, so the expired-media sweep runs at most once across all FeedDownload instances while
     * this class stays loaded.
     */
    private static boolean sClearedExpired = false;
    /**
     * Maximum age in milliseconds for cached media, set in processExpiration just before
     * clearExpiredMedia reads it.
     */
    private long mMediaExpiration;

    private void clearExpiredMedia() {
      long curTime = System.currentTimeMillis();

      File cacheDir = new File(ResourceManager.getCacheDirectory());
      if (cacheDir.exists()) {
        File[] files = cacheDir.listFiles();
        for (File file : files) {
          // With the default of 86400000 ms, a file last modified 25 hours ago is deleted and one
          // modified 23 hours ago stays.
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
        // Top-level extras are handled before processExpiration, so resources they reference that
        // are already cached get a fresh timestamp before the one-time sweep.
        processExtra(currentOffersJson, extras);

        processExpiration(currentOffersJson);

        // change img values
        JSONArray ads = currentOffersJson.optJSONArray("ads");
        // ads might be invalid - handeled in validateFeed
        JSONArray purged_ads = new JSONArray();
        for (int i = 0; i < ads.length(); i++) {
          JSONObject ad = ads.optJSONObject(i);
          // The ad is added before its fields are rewritten; purged_ads holds the same object, so
          // the rewrites show in it.
          purged_ads.put(ad);

          // A missing img gives optString an empty string and so null from downloadMediaResource,
          // and putOpt with a null value leaves the key untouched.
          ad.putOpt("img", downloadMediaResource(ad.optString("img")));

          //stickeez cover image
          ad.putOpt("cover_img", downloadMediaResource(ad.optString("cover_img")));

          //ad ext
          JSONArray adExtras = ad.optJSONArray("extra");
          processExtra(ad, adExtras);
        }

        currentOffersJson.put("ads", purged_ads);

        return true;
      }
      catch (Exception e) {
        if (mProcessedCallback != null) {
          mProcessedCallback.processException(mFileName, e);
        }
      }
      return false;
    }

    /**
     * Converts relative soft and hard durations into absolute times: with now 1000 and
     * soft_expiration 500 the stored value becomes 1500, while a missing, zero or negative value
     * is stored as -1. An empty expirations object is created when the feed has none, so both keys
     * are always written back.
     */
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
      long expirationDateSoft = expirationTimeSoft != -1 ? expirationTimeSoft + now : -1;
      long expirationDateHard = expirationTimeHard != -1 ? expirationTimeHard + now : -1;
      expirations.putOpt("soft_expiration", expirationDateSoft);
      expirations.putOpt("hard_expiration", expirationDateHard);

      // media_expiration is taken as a duration and not offset by now; when missing it defaults to
      // 24 hours, 86400000 ms.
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
        for (int i = 0; i < extra.length(); i++) {
          JSONObject extraField = extra.optJSONObject(i);
          // getString throws when name, value or type is missing; the catch then skips the
          // remaining entries, and obj keeps its original extra array because the remove and put
          // below are not reached.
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
          mProcessedCallback.processException(mFileName, e);
        }
      }

    }

    /**
     * Case-insensitive match; img, audio, video and file entries are all fetched as media.
     */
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

    /**
     * Only a missing or empty ads array fails validation; a missing id is reported but leaves the
     * feed valid.
     */
    private boolean validateFeed(JSONObject feed) {
      boolean isValidFeed = true;
      //string
      String id = feed.optString("id", null);
      if (id == null) {
        ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR).setExceptionDetail("Feed is missing field 'id'").send();
      }
      //object JSONArray
      JSONArray ads = feed.optJSONArray("ads");
      if (ads == null || ads.length() <= 0) {
        isValidFeed = false;
        String format = "Feed ads are invalid (%s)";
        // Example: an ads value of [] is reported as Feed ads are invalid (empty).
        String problem = ads == null ? "missing" : "empty";
        ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR).setExceptionDetail(String.format(format, problem)).send();
      }

      return isValidFeed;
    }

    @Override
    public boolean handle(HttpResponse response) {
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
          // Unlike ResourceFileHandler, each line keeps a trailing newline, so the body's line
          // structure reaches the tokener.
          builder.append(line).append("\n");
        }

        JSONTokener tokener = new JSONTokener(builder.toString());
        JSONObject feed = new JSONObject(tokener);

        // The && short-circuits, so an invalid feed is never processed: no media is fetched and no
        // expirations are rewritten.
        boolean ok = validateFeed(feed) && processFeedJson(feed);
        if (mProcessedCallback != null) {
          mProcessedCallback.processCompleteFrom(feed, mFileName, ok);
        }

        // Returns true whenever the body parsed as JSON, even when ok is false; the validation and
        // processing outcome goes only to processCompleteFrom.
        return true;
      }
      catch (Exception e) {
        if (mProcessedCallback != null) {
          mProcessedCallback.processException(mFileName, e);
        }
      }

      return false;
    }
  }//END OF FeedFileHandler

  /**
   * Creates or overwrites path/fileName and copies the stream in 8192-byte chunks until read
   * returns -1; the output is closed even when a read or write throws, and the IOException
   * propagates to the caller.
   */
  private static File writeFile(InputStream content, String path, String fileName) throws IOException {
    File file = new File(path, fileName);
    FileOutputStream out = new FileOutputStream(file);
    try {
      byte[] buffer = new byte[8192];
      int count;
      while ((count = content.read(buffer)) != -1) {
        out.write(buffer, 0, count);
      }
    }
    finally {
      out.close();
    }
    return file;
  }
}
