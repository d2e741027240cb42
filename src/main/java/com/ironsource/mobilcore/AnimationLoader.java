package com.ironsource.mobilcore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ironsource.mobilcore.ReportConstants.ReportType;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Utility class used to generate animations at runtime
 */
class AnimationLoader {
  /**
   * The extraction folder under getFilesDir(); frame files are read from it.
   */
  private static final String PRELOADER_DIR = "preloader/";
  private static final String FALLBACK_FILE_PATH = "fallback/";
  private static final String PRELOADER_ZIP = "preloader.zip";

  /**
   * Written only in onPostExecute on the UI thread, and null until a load finishes.
   */
  private static AnimationDrawable sAnimationPreloader = null;

  /**
   * Listener used to notify a preloader request.
   *
   */
  public interface OverlayCallback {
    /**
     * Called when preloader effect needs to be shown.
     */
    void show();

    /**
     * Called when preloader effect needs to be hidden.
     */
    void hide();
  }

  /**
   * 
   * @return the loaded preloader animation, or null if it isn't loaded
   */
  public static AnimationDrawable getAnimationPreloader() {
    return sAnimationPreloader;
  }

  /**
   * Start/Stop animation preloader
   * @param start
   */
  public static void startOrStopAnimationPreloader(boolean start) {
    // This does nothing until the preloader has finished loading.
    if (sAnimationPreloader != null) {
      if (start) {
        sAnimationPreloader.start();
      } else {
        sAnimationPreloader.stop();
      }
    }
  }

  /**
   * Load preloader assets - extract them from the fallback and
   * load them into the preloader draw.
   */
  public static void loadPreloaderAssets() {
    // It runs on the thread pool because unzipping and decoding frames are too slow for the UI
    // thread.
    LoadPreloaderTask task = new LoadPreloaderTask();
    // load preloader using another thread
    AdUtils.execute(task);
  }

  /**
   * Go over the anim folder and validate that there is a preloader present
   * @return true if success
   */
  private static boolean isPreloaderPresent() {
    final String internalMemoryPath =
        MobileCore.getAppContext().getFilesDir().getPath();
    String destDirectory =
        new StringBuilder(internalMemoryPath).append("/").append(PRELOADER_DIR)
            .toString();
    // getListFiles returns null rather than an empty list, and tries extraction first when the
    // folder is empty.
    List<File> files = getListFiles(new File(destDirectory));
    return files != null && files.size() != 0;
  }

  /**
   * Load the specified zip file into internal memory
   * @param zipFileName - can be from the  fallback
   * @return whether the load was successful
   */
  private static boolean loadAndStorePreloaderZip(String zipFileName) {
    // No leading slash, so getResourceAsStream resolves "fallback/preloader.zip" relative to
    // MobileCore's package.
    String fileName = new StringBuilder(FALLBACK_FILE_PATH).append(zipFileName).toString();
    InputStream fallbackZipStream;
    try {
      // fall-back
      fallbackZipStream = MobileCore.class.getResourceAsStream(fileName);
      final String internalMemoryPath =
          MobileCore.getAppContext().getFilesDir().getPath();
      final String destDirectory = new StringBuilder(internalMemoryPath)
          .append(File.separator).append(PRELOADER_DIR).toString();
      // extract the zip into the internal memory
      return ZipUtils.zipFileToInternalMemory(fallbackZipStream, destDirectory);
    } catch (Exception e) {
      ErrorReporter.report(ReportType.REPORT_TYPE_ERROR)
          .setException(e).send();
      return false;
    }
  }

  /**
   * Entries are walked recursively in name order, with a subdirectory's files taking that
   * directory's place. Names compare as text, so "f10" sorts before "f2".
   */
  private static List<File> getListFiles(File parentDir) {
    boolean isZipSuccessful;
    ArrayList<File> inFiles = new ArrayList<File>();
    // listFiles returns null when the path is not a directory or cannot be read.
    File[] files = parentDir.listFiles();
    if (files != null && files.length > 0) {
      // Sorting by name fixes frame order, so frame files must be named to sort in playback order.
      Arrays.sort(files, new Comparator<File>() {
        public int compare(File object1, File object2) {
          return object1.getName().compareTo(object2.getName());
        }
      });
      for (File file : files) {
        if (file.isDirectory()) {
          inFiles.addAll(getListFiles(file));
        } else {
          inFiles.add(file);
        }
      }
      return inFiles;
    } else {
      // An empty or unreadable directory triggers extraction of the fallback zip, but null is
      // still returned, so the caller sees no files on this call even when extraction succeeds.
      isZipSuccessful = loadAndStorePreloaderZip(PRELOADER_ZIP);
      if (!isZipSuccessful) {
        return null;
      }
    }
    return null;
  }

  /**
   * AsyncTask used to load an {@code AnimationDrawable} with the preloader images.
   *
   */
  static class LoadPreloaderTask extends AsyncTask<Void, Void, AnimationDrawable> {

    @Override
    protected AnimationDrawable doInBackground(Void... params) {
      AnimationDrawable animation = null;
      try {
        // extract the preloader from the fallback zip; if that fails, use an
        // already extracted preloader if there is one
        if (loadAndStorePreloaderZip(PRELOADER_ZIP) || isPreloaderPresent()) {
          try {
            // 10 fps gives 100 ms per frame, with no flip.
            animation = loadSprite(
                    new StringBuilder(MobileCore.getAppContext().getFilesDir().getPath()).append("/").append(PRELOADER_DIR).toString(),
                            10, false);
            // Loops the preloader until it is stopped explicitly.
            animation.setOneShot(false);
          } catch (Exception e) {
            ErrorReporter.report(ReportType.REPORT_TYPE_ERROR)
                .setException(e).send();
          } catch (OutOfMemoryError oome) {
            ErrorReporter.report(ReportType.REPORT_TYPE_ERROR)
                .setExceptionDetail("Out of memory - preloader").send();
          }
        }
      } catch (Exception e) {
        ErrorReporter.report(ReportType.REPORT_TYPE_ERROR)
            .setException(e).send();
      }
      return animation;
    }

    @Override
    protected void onPostExecute(AnimationDrawable result) {
      super.onPostExecute(result);
      // Runs on the UI thread, so the preloader is published only there; it stays null until
      // loading finishes, and a failed load stores null.
      sAnimationPreloader = result;
    }

  }

  /**
   * Show the preloader progress dialog when loading the ad
   *
   * @param activity
   *          on top of which the preloder will be launched
   *
   */
  public static void startAnimation(Activity activity) {

    // The dialog is built once and reused until stopAnimation or a failed show clears it, so later
    // calls show it with the first activity's layout and window attributes.
    if (sProgressDialog == null) {
      RelativeLayout progressLayout = getProgressHolder(activity);
      // The dialog keeps a reference to this activity for as long as sProgressDialog holds it.
      sProgressDialog = new Dialog(activity, android.R.style.Theme_Dialog);
      // requestFeature must come before setContentView, or the window throws.
      sProgressDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
      // The transparent window background leaves the layout's scrim color as the only backdrop.
      sProgressDialog.getWindow().setBackgroundDrawableResource(
          android.R.color.transparent);
      sProgressDialog.setContentView(progressLayout);
      //set dialog progress to be full screen
      WindowManager.LayoutParams attrs = getDialogWindowAttributes(activity, sProgressDialog);
      //receive dialog progress with the attributes we got from the activity
      sProgressDialog.getWindow().setAttributes(attrs);
    }

    // showing may fail, e.g. when the activity's window is gone; the next call then builds a new dialog
    try {
    sProgressDialog.show();
    } catch (Exception e) { sProgressDialog = null; }
  }

  /**
   * Get the progress dialog view holder
   * @param context
   */
  public static RelativeLayout getProgressHolder(Context context) {
    // wrapping progress bar with a relative layout that centers it
    RelativeLayout progressViewHolder = new RelativeLayout(context) {
      @Override
      protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        Logger.log("AnimationUtils | getProgressHolder | onVisibilityChanged "
            + visibility, 55);
        // Any loss of visibility, such as the host window being hidden, dismisses the dialog so it
        // cannot be left orphaned.
        if (VISIBLE != visibility) {
          stopAnimation();
        }
      }
    };

    View progressBar;

    RelativeLayout.LayoutParams layoutParams =
        new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);//center the view

    // use the loaded preloader animation if it exists
    if (sAnimationPreloader != null) {
      progressBar = new ImageView(context);
      DisplayUtils.setBackground(progressBar,
          sAnimationPreloader);
      // Started after posting because an AnimationDrawable started before the view is attached may
      // not run.
      progressBar.post(new Runnable() {
        @Override
        public void run() {
          startOrStopAnimationPreloader(true);
        }
      });

    } else {
      // fall back to the system spinning progress bar
      progressBar = new ProgressBar(context, null,
              android.R.attr.progressBarStyleLarge);
    }

    progressBar.setLayoutParams(layoutParams);
    // It is the holder's only child, so bringToFront changes no order today.
    progressBar.bringToFront();
    // put progress bar as the only view
    progressViewHolder.addView(progressBar);

    progressViewHolder.setLayoutParams(new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // A translucent black scrim; focusable and clickable so touches do not reach the views
    // beneath.
    progressViewHolder.setBackgroundColor(0x30000000);
    progressViewHolder.setFocusable(true);
    progressViewHolder.setClickable(true);
    return progressViewHolder;
  }

  @SuppressLint("NewApi")
  public static WindowManager.LayoutParams getDialogWindowAttributes(
      final Activity activity, final Dialog progressDialog) {
    WindowManager.LayoutParams attrs;
    Window activityWindow = activity.getWindow();
    attrs = activityWindow.getAttributes();
    // The dialog's own attributes replace the activity's, which are read only for individual
    // fields below.
    attrs = progressDialog.getWindow().getAttributes();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      // The dialog copies the activity's system UI flags; no-title activities get LOW_PROFILE
      // instead.
      attrs.systemUiVisibility = activity.getWindow().getAttributes().systemUiVisibility;
      if (activityWindow.hasFeature(Window.FEATURE_NO_TITLE)) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
          attrs.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        } else {
          attrs.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
      }
//    check if the activity is full screen
      int flags = activity.getWindow().getAttributes().flags;
      // Copies full-screen mode from the activity so the dialog does not bring the status bar
      // back.
      if ((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) ==
              WindowManager.LayoutParams.FLAG_FULLSCREEN) {
        attrs.flags = attrs.flags | WindowManager.LayoutParams.FLAG_FULLSCREEN;
      }
    } else {
      // make the dialog full screen on a full screen activity
      int flags = activity.getWindow().getAttributes().flags;
      if ((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN)
              == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
        attrs.flags = attrs.flags
                | WindowManager.LayoutParams.FLAG_FULLSCREEN;
      }
    }
    // Both dimensions match the parent so the scrim covers the whole screen.
    attrs.width = WindowManager.LayoutParams.MATCH_PARENT;
    attrs.height = WindowManager.LayoutParams.MATCH_PARENT;
    return attrs;
  }

  /**
   * One dialog is shared by all activities, and it is static, so it outlives the activity it was
   * built with until it is cleared.
   */
  private static Dialog sProgressDialog;

  /**
   * Hide the progress dialog
   */
  public static void stopAnimation() {
    // Exceptions, such as dismissing after the window has gone, are swallowed so callers never
    // fail here.
    try {
      // Only a showing dialog is cleared; a built dialog that never showed is kept for reuse.
      if (sProgressDialog != null && sProgressDialog.isShowing()) {
        sProgressDialog.dismiss();
        startOrStopAnimationPreloader(false);
        // Nulled so the next show builds a fresh dialog for the current activity.
        sProgressDialog = null;
      }
    } catch (Exception e) {
    }
  }

  /**
   * Start the animation defined by the specified {@link AnimationDrawable}
   * @param imageView containing the animation to start.
   * @param drawable defining the animation to start.
   */
  public static void startAnimationDrawable(final ImageView imageView,
          final AnimationDrawable drawable) {
    // Posted so the animation starts after the view is attached.
    imageView.post(new Runnable() {
      @Override
      public void run() {
          drawable.start();
      }
    });
  }

  /**
   * 
   * @param drawable - animation
   * @return - the total duration, in milliseconds
   */
  public static int getTotalDuration(
    AnimationDrawable drawable) {
    // The frame durations are summed, so 12 frames of 100 ms give 1200 ms; null gives 0.
    int duration = 0;
    if (drawable != null) {
      for (int i = 0; i < drawable.getNumberOfFrames(); i++) {
        duration += drawable.getDuration(i);
      }
    }
    return duration;
  }
  /**
   * Recycles bitmaps of {@code AnimationDrawable} frames (before Honeycomb only).
   * @param animation
   */
  public static void recycle(AnimationDrawable animation) {
    if (animation != null) {
      // From Honeycomb on, bitmap memory is reclaimed by the garbage collector, so explicit
      // recycling is limited to older platforms.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        for (int i = 0; i < animation.getNumberOfFrames(); i++) {
          Drawable frame = animation.getFrame(i);
          if (frame instanceof BitmapDrawable) {
            ((BitmapDrawable) frame).getBitmap().recycle();
          }
        }
      }
    }
  }

  @SuppressLint("NewApi")
  public static AnimationDrawable load(String path, int fps)
      throws Exception {
    // Same as the three-argument load without flipping.
    return load(path, fps, false);
  }

  @SuppressLint("NewApi")
  private static BitmapFactory.Options createBitmapOptions(final File frame){
    BitmapFactory.Options options = new BitmapFactory.Options();
    // The first pass only reads dimensions, without allocating pixels.
    options.inJustDecodeBounds = true;
    // measure the dimensions of the bitmap
    BitmapFactory.decodeFile(frame.getAbsolutePath(), options);

    // calculate the sample size for the screen density
    DisplayUtils.setSampleSize(MobileCore.getAppContext(), options);

    // sampling will be done according to the above dimension
    options.inJustDecodeBounds = false;
    return options;
  }

  /**
   * Unlike load, no bitmap is reused: every frame gets its own allocation, decoded at the sampled
   * size.
   */
  public static AnimationDrawable loadSprite(String path, int fps, boolean shouldFlipLtr)
      throws Exception {
    List<File> frameFiles = getListFiles(new File(path));
    if (frameFiles == null) {
      throw new Exception("No Files");
    }
    AnimationDrawable sprite = new AnimationDrawable();
    // Options are sized from the first file only, so all frames are sampled as if they had its
    // dimensions.
    BitmapFactory.Options options = createBitmapOptions(frameFiles.get(0));
    Drawable drawable;
    Bitmap currentBitmap = null;
    // Frame time in milliseconds; fps 10 gives 100 ms per frame. fps 0 throws ArithmeticException,
    // and fps above 1000 gives 0 ms frames.
    int time = 1000 / fps;
    Resources resources = MobileCore.getAppContext().getResources();
    // add n frames
    for (File frame : frameFiles) {
      // Each frame is decoded with the options sized from the first file.
      currentBitmap = BitmapFactory.decodeFile(frame.getPath(), options);
      if (shouldFlipLtr) {
        currentBitmap = DisplayUtils.flipBitmap(currentBitmap);
      }
      // Checked after the flip, so a failed decode reaches flipBitmap as null first.
      if (currentBitmap == null){
        throw new Exception("Invalid frame " + frame.getName() + " at " + path);
      }
      drawable = new BitmapDrawable(resources, currentBitmap);
      sprite.addFrame(drawable, time);
    }
    // Drops local references early so the list and options can be collected during large loads.
    frameFiles.clear();
    frameFiles = null;
    options = null;
    resources = null;
    return sprite;
  }

  /**
   * Creates an {@code AnimationDrawable} from the images included in the specified {@code path}.
   * @param path - the directory containing the frame images
   * @param fps - the fps rate of the animation {@code 1000/fps}
   * @return the new {@code AnimationDrawable}
   * @throws Exception - in case the images couldn't be loaded
   */
  @SuppressLint("NewApi")
  public static AnimationDrawable load(String path, int fps,
          boolean shouldFlipLtr) throws Exception {
    Logger.log(new StringBuilder("AnimationUtils | path=").append(path)
        .append(" | shouldFlipLtr=").append(shouldFlipLtr).toString(),
        55);
    List<File> frameFiles = getListFiles(new File(path));
    if (frameFiles == null) {
      throw new Exception("No Files");
    }
    AnimationDrawable animation = new AnimationDrawable();
    Bitmap currentBitmap = null;
    BitmapFactory.Options bitmapOptions = null;
    // object is reused between bitmaps (not used before Honeycomb)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      // Create a Bitmap with the dimention we need before using it
      // as our reusable Bitmap - no need no allocate memory every iteration
      bitmapOptions = new BitmapFactory.Options();
      bitmapOptions.inJustDecodeBounds = true;
      File firstFile = frameFiles.get(0);
      BitmapFactory.decodeFile(firstFile.getAbsolutePath(), bitmapOptions);
      // Allocated at the first frame's full size, since inSampleSize is forced to 1.
      currentBitmap = Bitmap.createBitmap(bitmapOptions.outWidth,
              bitmapOptions.outHeight, Bitmap.Config.ARGB_8888);
      bitmapOptions.inJustDecodeBounds = false;
      // Before KitKat, reuse through inBitmap needs inSampleSize 1 and frames exactly the size of
      // the reused bitmap, so every frame must match the first file's dimensions.
      bitmapOptions.inBitmap = currentBitmap;
      bitmapOptions.inSampleSize = 1;
    }

    // add n frames
    for (File frame : frameFiles) {

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        // Each decode writes into the previous result's memory, so a frame must be copied by
        // scaleBitmap before the next decode overwrites it.
        bitmapOptions.inBitmap = currentBitmap;
        currentBitmap = BitmapFactory.decodeFile(frame.getPath(),
                bitmapOptions);
      } else {
        // Before Honeycomb, each frame is decoded into a new bitmap.
        currentBitmap = BitmapFactory.decodeFile(frame.getPath());
      }
      if (shouldFlipLtr) {
        currentBitmap = DisplayUtils.flipBitmap(currentBitmap);
      }
      Bitmap scaledFrame = DisplayUtils.scaleBitmap(
              MobileCore.getAppContext(), currentBitmap);
      // A failed decode yields a null frame; one bad file fails the whole animation.
      if (scaledFrame == null) {
        throw new Exception("Invalid frame " + frame.getName() + " at " + path);
      }
      Drawable drawable = new BitmapDrawable(MobileCore.getAppContext()
              .getResources(), scaledFrame);
      // This uses integer division: 24 fps gives 41 ms frames, so 24 frames last 984 ms, not 1000.
      animation.addFrame(drawable, 1000 / fps);
    }
    // The last reused bitmap is recycled before KitKat only.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
      if (currentBitmap != null) {
        currentBitmap.recycle();
      }
    }
    return animation;
  }
}
