/*
 * Runs a floating ad handle over an activity's window. It takes a feed from the flow bridge, waits
 * for feed and asset readiness, and loads frame animations from the cache. It then builds and
 * shows the layout and acts on taps as banner, direct offer or offerwall session. processFeed
 * records the config in flowInfo and starts downloads; separate callbacks set feedReady and
 * assetsReady, and checkAllReady continues only when both hold. The state object moves through its
 * enter methods and reports back via StateCallbacks into setState, which sends ready and dismissed
 * events. Failures funnel into retryIfPossible, which refreshes the feed at most three times.
 */
package com.ironsource.mobilcore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single shared manager that also listens to its feed web view, whose retry requests arrive in
 * onRetry.
 */
final class StickeezManager
  extends BaseFlowBasedAdUnit
  implements FeedWebView.FeedWebViewListener
{
  /**
   * Hands the interstitial bridge the live interstitialSession field on each call, so the bridge
   * sees whichever session handleClick created last, or null once onHide has cleared it.
   */
  private InterstitialJsBridge.SessionProvider sessionProvider = new InterstitialJsBridge.SessionProvider()
  {
    public final InterstitialSession getSession()
    {
      return StickeezManager.this.interstitialSession;
    }
  };
  /**
   * Callbacks from the offerwall session; only onHide and openOffer change anything, while the
   * show and impression callbacks just log.
   */
  private InterstitialSession.SessionListener sessionListener = new InterstitialSession.SessionListener()
  {
    public final void onShow()
    {
      StickeezManager.this.logCall("onSessionShow");
    }
    
    public final void onImpressionReport(String report)
    {
      StickeezManager.this.logCall("onSessionImpressionReport");
    }
    
    public final void onHide()
    {
      StickeezManager.this.logCall("onSessionHide");
      // Order matters here: the state passes through hiding, the feed is refreshed, and the state
      // returns to ready-to-show before the session is closed and dropped, so the next handle
      // click in handleClick builds a fresh session.
      StickeezManager.this.state.enterHiding();
      StickeezManager.this.refreshFeed();
      StickeezManager.this.state.enterReadyToShow();
      StickeezManager.this.interstitialSession.close();
      StickeezManager.this.interstitialSession = null;
    }
    
    public final void openOffer(int index, Activity activity, JSONObject offer, String flowId, String flowName, BaseFlowBasedAdUnit.TriggerOptions options)
    {
      // The options object passed in is changed in place, so the caller sees showTrigger as null
      // after this call.
      options.showTrigger = null;
      StickeezManager.this.openOfferWithOptions(activity, offer, flowId, flowName, options);
    }
  };
  /**
   * Current state object; isEnabled, isReadyForShow, isOffersShowing, isHandleVisible and several
   * guards decide by its concrete class, and setState replaces it when the handler reports a
   * change through StateCallbacks.
   */
  StateHandler state = new InitState(new StateCallbacks());
  /**
   * Single shared instance, created on the first getInstance call.
   */
  private static StickeezManager sInstance;
  /**
   * Delay in milliseconds before the posted hideRunnable hides the handle, taken from the
   * animation's auto-show-delay; -1 means showStickee posts no timer.
   */
  private long autoShowDelay = -1L;
  private int animationFps;
  /**
   * Image file name under the cache directory; empty means hasCloseButton returns false and no
   * close drawable is set on the layout.
   */
  private String closeFilename;
  /**
   * Frame animations rebuilt by setupAnimations on each switch; idle loops, while up and out play
   * once.
   */
  AnimationDrawable idleAnimation;
  AnimationDrawable upAnimation;
  AnimationDrawable outAnimation;
  boolean reverseAnim;
  private NinePatchDrawable backgroundDrawable;
  private Drawable arrowDrawable;
  /**
   * Feed JSON currently driving the offerwall page; getOfferwallJson serialises it, and failure
   * paths replace it with the cached feedJson.
   */
  JSONObject activeConfig;
  /**
   * Set only by switchAnimations from flowInfo; getFlowId and handleClick both switch on it.
   */
  StickeeType stickeeType;
  Activity activity;
  /**
   * Wall-clock time of the last showStickee call; click reports send the milliseconds elapsed
   * since then as time_since_shown.
   */
  long shownAtMillis;
  String offerId;
  private StickeezLayout.LayoutListener layoutListener;
  protected StickeezLayout layout;
  private Drawable closeDrawable;
  OrientationEventListener orientationListener;
  private FeedWebView webView;
  /**
   * Set by onLayoutReady; until then the position setters only record the new position and do not
   * ask the state to switch animations.
   */
  boolean animationsLoaded = false;
  OnReadyListener readyListener;
  /**
   * -1 means no anchor; setPositionBelowView then resets the position to BOTTOM_LEFT.
   */
  private int anchorId = -1;
  /**
   * True after any position change until isStickeeOnRight has measured an anchor view; with no
   * anchor it stays true, so the side is recomputed from stickeezPosition on every call.
   */
  private boolean pendingPositionCheck = false;
  private boolean stickeeOnRight = false;
  private boolean assetsReady;
  /**
   * Pending auto-hide task posted by showStickee; onHideAll removes it from the UI handler so an
   * old timer cannot hide a later handle.
   */
  Runnable hideRunnable;
  /**
   * Set by both position setters and cleared by onPositionApplied.
   */
  boolean positionUpdated;
  MobileCore.EStickeezPosition stickeezPosition = MobileCore.EStickeezPosition.BOTTOM_LEFT;
  View anchorView;
  private ViewGroup decorView;
  /**
   * Attempts counted since initWebViews reset it to zero; retryIfPossible refreshes the feed only
   * while the count is at most 3.
   */
  private int numOfRetries;
  /**
   * Cached feed read in initWebViews; used as fallback config and as the source of ads for direct
   * and banner handles.
   */
  JSONObject feedJson;
  /**
   * Both this and assetsReady must be true for checkAllReady to continue; each is set by a
   * different callback, so whichever arrives second triggers the animation switch.
   */
  private boolean feedReady;
  /**
   * Flow names, stickeez_data string and type from the last processed feed; switchAnimations
   * copies them into the live fields only after the animation directory proves non-empty.
   */
  private FlowInfo flowInfo;
  InterstitialSession interstitialSession;
  /**
   * Runs when downloadMissingResources finishes fetching the animation assets started in
   * processFeed.
   */
  Analytics.ResourcesListener resourceListener = new Analytics.ResourcesListener()
  {
    public final void onResourcesReady(boolean success)
    {
      StickeezManager.this.logCall("allComplete mResourceListener");
      if (!success)
      {
        StickeezManager.this.logVerbose("allComplete", "Failed to download all assets");
        if (StickeezManager.this.retryIfPossible()) {
          return;
        }
        // no retries left: fall back to the cached feed
        StickeezManager.this.activeConfig = StickeezManager.this.feedJson;
        // Assets count as ready only if a cached feed exists; with none, assetsReady stays false
        // and checkAllReady returns without doing anything.
        StickeezManager.this.assetsReady = StickeezManager.this.activeConfig != null;
        StickeezManager.this.checkAllReady();
        return;
      }
      StickeezManager.this.assetsReady = true;
      StickeezManager.this.checkAllReady();
    }
  };
  
  /**
   * Stores the new state and runs the side effects tied to two state classes; any other state is
   * stored with no extra work.
   */
  private synchronized void setState(StateHandler newState)
  {
    this.state = newState;
    if ((newState instanceof CooldownState))
    {
      // Reaching cooldown ends the feed-refresh timing that onFeedRefresh started.
      FlowTimer.stop(TimerEvents.TimerEvent.STICKEEZ_FEED_REFRESH_TIME_TO_READY, new EventParams.EventParam[0]);
      // If a frequency cooldown is still running, the ready notice waits out its remaining time;
      // otherwise it is posted with zero delay. For example, 30000 ms remaining posts the runnable
      // thirty seconds later.
      long delay = 0L;
      if (FrequencyCaps.isCooldownActive(MobileCore.AD_UNITS.STICKEEZ)) {
        delay = FrequencyCaps.getCooldownRemaining(MobileCore.AD_UNITS.STICKEEZ);
      }
      MobileCore.getUiHandler().postDelayed(new Runnable()
      {
        public final void run()
        {
          Logger.log("StickeezManager | notifyStickeezReadyListener | cooldown ended, about to notify listener", 55);
          // The cap is checked again when the runnable fires, after the wait. The ready event is
          // sent only if the unit had been marked pending, and the one-shot readyListener is
          // cleared after use.
          if (!FrequencyCaps.isFrequencyCapped(MobileCore.AD_UNITS.STICKEEZ, true))
          {
            if (Analytics.isPending(MobileCore.AD_UNITS.STICKEEZ))
            {
              Analytics.setPending(MobileCore.AD_UNITS.STICKEEZ, false);
              MobileCore.notifyAdUnitEvent(MobileCore.AD_UNITS.STICKEEZ, AdUnitEventListener.EVENT_TYPE.AD_UNIT_READY);
            }
            if (StickeezManager.this.readyListener != null)
            {
              StickeezManager.this.readyListener.onReady(MobileCore.AD_UNITS.STICKEEZ);
              StickeezManager.this.readyListener = null;
            }
          }
          else
          {
            Logger.log("StickeezManager | notifyStickeezReadyListener | not notifying listener duo to not ready state", 55);
          }
        }
      }, delay);
      return;
    }
    if ((newState instanceof DismissedState))
    {
      MobileCore.notifyAdUnitEvent(MobileCore.AD_UNITS.STICKEEZ, AdUnitEventListener.EVENT_TYPE.AD_UNIT_DISMISSED);
      // After a dismissal that leaves the unit capped, listeners hear it is not ready and pending
      // is set, so the cooldown branch above sends the ready event later.
      if (FrequencyCaps.isFrequencyCapped(MobileCore.AD_UNITS.STICKEEZ, false))
      {
        MobileCore.notifyAdUnitEvent(MobileCore.AD_UNITS.STICKEEZ, AdUnitEventListener.EVENT_TYPE.AD_UNIT_NOT_READY);
        Analytics.setPending(MobileCore.AD_UNITS.STICKEEZ, true);
      }
    }
  }
  
  private StickeezManager() {}
  
  /**
   * Joins the flowId field and a suffix with an underscore, e.g. flowId "abc" with "handle" gives
   * "abc_handle"; reports use these keys to tell handle, banner and offerwall events apart.
   */
  final String buildKey(String suffix)
  {
    return this.flowId + "_" + suffix;
  }
  
  /**
   * Maps the current stickee type to a suffix for buildKey; stickeeType must be set first, because
   * a switch on a null enum throws NullPointerException.
   */
  @Override
  protected final String getFlowId()
  {
    String suffix = "";
    switch (this.stickeeType)
    {
    case BANNER: 
      suffix = "banner";
      break;
    case DIRECT_TO_MARKET: 
      suffix = "handle";
      break;
    case INTERSTITIAL: 
      suffix = "offerwall";
      break;
    default:
      break;
    }
    return buildKey(suffix);
  }
  
  /**
   * Enabled only while the state is still InitState.
   */
  @Override
  protected final boolean isEnabled()
  {
    return this.state instanceof InitState;
  }
  
  /**
   * The feed key stickeez-feed matches the cache key read in initWebViews; the flow starts at
   * stage INIT and reports through a new StickeezReportingBridge.
   */
  @Override
  protected final BaseFlowBasedAdUnit.FlowParams createFlowParams()
  {
    return new BaseFlowBasedAdUnit.FlowParams(MobileCore.AD_UNITS.STICKEEZ, "stickeez", "STICKEEZ_assets", "stickeez-feed", StickeezStage.INIT, new StickeezReportingBridge());
  }
  
  @Override
  protected final void loadFlow()
  {
    super.loadFlow();
  }
  
  /**
   * Resets the retry count, marks the unit pending, returns the state to init, reads the cached
   * feed and builds the web view that hosts the offerwall page.
   */
  @Override
  protected final void initWebViews()
  {
    super.initWebViews();
    this.numOfRetries = 0;
    logCall("initMembers | setStateToInit");
    // Pending lets the cooldown runnable in setState send the ready event once the unit first
    // becomes ready.
    Analytics.setPending(MobileCore.AD_UNITS.STICKEEZ, true);
    this.state.enterInitState();
    logVerbose("Stickeez", "initMembers");
    this.feedJson = FeedLoader.getInstance().getCachedFeed("stickeez-feed");
    this.webView = new StickeezWebView(this.appContext);
    // Any page load error in the web view is routed to this bridge's handleErrorState, which asks
    // for a feed retry.
    final StickeezInterstitialBridge bridge = new StickeezInterstitialBridge();
    WebViewClient client = new WebViewClient()
    {
      @Override
      public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
      {
        StickeezManager.this.logVerbose("initMembers , WebViewClient , onReceivedError", view.getId() + " onReceivedError errorCode:" + errorCode + " , description:" + description + " , failingUrl:" + failingUrl);
        bridge.handleErrorState();
      }
    };
    this.webView.setBridge(bridge);
    this.webView.setWebViewClient(client);
    this.webView.setListener(this);
  }
  
  public static StickeezManager getInstance()
  {
    if (sInstance == null) {
      sInstance = new StickeezManager();
    }
    return sInstance;
  }
  
  /**
   * Ready means the state has reached CooldownState and the frequency cooldown has ended; any
   * other state, including a visible handle, gives false.
   */
  public final boolean isReadyForShow()
  {
    if (((this.state instanceof CooldownState)) && (!FrequencyCaps.isCooldownActive(MobileCore.AD_UNITS.STICKEEZ))) {
      return true;
    }
    return false;
  }
  
  public final boolean isOffersShowing()
  {
    return this.state instanceof OffersState;
  }
  
  public final boolean isHandleVisible()
  {
    return this.state instanceof HandleState;
  }
  
  /**
   * Returns quietly with no network or under a frequency cap; otherwise records the activity,
   * whose decor view showStickee later uses, and asks the state to show the handle.
   */
  public final synchronized void show(Activity activity)
  {
    if (!NetworkUtils.isConnected(MobileCore.getAppContext()))
    {
      logDebug("show", "Stickeez is not ready, no internet connection detected.");
      return;
    }
    if (FrequencyCaps.isFrequencyCapped(MobileCore.AD_UNITS.STICKEEZ, true))
    {
      logDebug("show", "Stickeez is not ready due to frequency caps");
      return;
    }
    this.activity = activity;
    logCall("show | setStateToShowingHandle");
    this.state.enterShowingHandle();
  }
  
  /**
   * Called for direct-to-market handle clicks and for offers picked in the layout; the state
   * enters hiding before the offer is opened.
   */
  protected final void runOffer(Activity activity, JSONObject offer, String flowId, String flowName)
  {
    logVerbose("runOffer", "is called");
    String click = offer.optString("click");
    if (click != null)
    {
      this.state.enterHiding();
      openOffer(activity, offer, flowId, flowName);
    }
  }
  
  public final synchronized void hide()
  {
    logCall("hide | setStateToHiding");
    this.state.enterHiding();
  }
  
  /**
   * Gate reached from the feed and asset callbacks. For an interstitial whose page reported an
   * error, it swaps flowInfo to the cached feed's stickeez_data and retries; otherwise it asks the
   * state to switch animations.
   */
  private synchronized void checkAllReady()
  {
    if ((!this.feedReady) || (!this.assetsReady)) {
      return;
    }
    Logger.log("checkAllReady() mFeedReady " + this.feedReady + " mAssetsReady " + this.assetsReady + " is interstitial error " + ((StickeezWebView)this.webView).isInterstitialError(), 55);
    if ((this.flowInfo.getType() == StickeeType.INTERSTITIAL) && (((StickeezWebView)this.webView).isInterstitialError()))
    {
      Logger.log("checkAllReady() current mFlowType " + this.flowName + " mFlowName " + this.flowId + " mStickeeType " + this.stickeeType, 55);
      // The argument order mirrors switchAnimations, which reads flowName back from getFlowType
      // and flowId from getFlowName, so both names round-trip unchanged.
      this.flowInfo = new FlowInfo(this.flowName, this.flowId, this.feedJson.optString("stickeez_data"), this.stickeeType);
      this.activeConfig = this.feedJson;
      retryIfPossible();
    }
    else
    {
      logCall("checkAllReady | setStateToSwitchingAnimations");
      this.state.enterSwitchingAnimations();
    }
  }
  
  /**
   * True for any non-empty closeFilename; switchAnimations sets it from the handle-close entry or
   * leaves it empty.
   */
  final boolean hasCloseButton()
  {
    return !TextUtils.isEmpty(this.closeFilename);
  }
  
  /**
   * Never retries while the handle or offers are visible. Otherwise the attempt is counted first,
   * so from zero the first three calls (counts 1, 2, 3) clear both ready flags, refresh the feed
   * and return true; later calls return false until initWebViews resets the count.
   */
  final boolean retryIfPossible()
  {
    if (((this.state instanceof HandleState)) || ((this.state instanceof OffersState)))
    {
      logVerbose("JSReportingBridge | retryIfPossible", "can't retry now, we're showing | mStickeezState.mName=" + this.state.tag);
      return false;
    }
    this.numOfRetries += 1;
    logVerbose("JSReportingBridge | retryIfPossible", "mNumOfStickeezRetries=" + this.numOfRetries);
    if (this.numOfRetries <= 3)
    {
      this.feedReady = false;
      this.assetsReady = false;
      refreshFeed();
      return true;
    }
    return false;
  }
  
  public final synchronized void setReadyListener(OnReadyListener listener)
  {
    this.readyListener = listener;
  }
  
  /**
   * Reads the chosen animation from flowInfo's stickeez_data and commits flow names, type, timing
   * and close file to the fields only once the animation directory holds files. Returns false on
   * any parse error or a missing or empty directory.
   */
  private boolean switchAnimations()
  {
    String closeName = "";
    boolean shouldFlip = false;
    int fps;
    String animationDirName;
    String id;
    long delay;
    boolean reverse;
    try
    {
      JSONObject config = new JSONObject(this.flowInfo.getData());
      String animationName = config.getString("use-animation");
      // On the right side an explicit use-animation-right entry is used and flipped only if marked
      // is-flippable; with no such entry the left animation is mirrored, e.g. right side and no
      // right entry gives shouldFlip true.
      if (isStickeeOnRight()) {
        if (config.has("use-animation-right"))
        {
          animationName = config.getString("use-animation-right");
          shouldFlip = ResourceManager.findDataById(config, animationName).optBoolean("is-flippable", false);
        }
        else
        {
          shouldFlip = true;
        }
      }
      JSONObject animation = ResourceManager.findDataById(config, animationName);
      fps = animation.getInt("animation-fps");
      // The directory is named after the asset file without its extension, e.g. a filename of
      // handle.zip is looked up as the directory handle under cacheDir.
      animationDirName = animation.getString("filename").replace(".zip", "");
      id = animation.getString("id");
      delay = animation.optLong("auto-show-delay", -1L);
      reverse = animation.optBoolean("reverse_anim", false);
      // The close entry is optional; without it closeName stays empty.
      JSONObject closeData = ResourceManager.findDataById(config, "handle-close");
      if (closeData != null) {
        closeName = closeData.optString("filename", "");
      }
    }
    catch (Exception e)
    {
      ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(e).send();
      Logger.log("Stickeez: Error switching animation", 3);
      return false;
    }
    File animationDir = new File(this.cacheDir + "/" + animationDirName);
    // listFiles returns null when the path is not a directory, so both null and an empty array
    // mean the assets are not in place.
    File[] files = animationDir.listFiles();
    if ((files != null) && (files.length > 0))
    {
      // flowName takes the flow type and flowId takes the flow name, matching how checkAllReady
      // and onShowReady rebuild FlowInfo from these fields.
      this.flowName = this.flowInfo.getFlowType();
      this.flowId = this.flowInfo.getFlowName();
      this.stickeeType = this.flowInfo.getType();
      this.autoShowDelay = delay;
      this.reverseAnim = reverse;
      this.closeFilename = closeName;
      this.animationFps = fps;
      this.offerId = id;
      String path = animationDir.getAbsolutePath();
      Logger.log("going to call setupAnimations from switchAnimations", 55);
      return setupAnimations(path, shouldFlip);
    }
    return false;
  }
  
  /**
   * Frees the previous frames, then loads idle, up and out sequences from subfolders of path at
   * animationFps, which must already be set. It also decodes the arrow and a density-specific
   * nine-patch background. An exception or OutOfMemoryError is reported and gives false, keeping
   * any fields assigned before the failure.
   */
  private boolean setupAnimations(String path, boolean shouldFlip)
  {
    AnimationLoader.recycle(this.idleAnimation);
    AnimationLoader.recycle(this.upAnimation);
    AnimationLoader.recycle(this.outAnimation);
    logVerbose("setupAnimations", "shouldFlipLtr=" + shouldFlip);
    try
    {
      this.idleAnimation = AnimationLoader.load(path + "/idle", this.animationFps, shouldFlip);
      this.idleAnimation.setOneShot(false);
      
      this.upAnimation = AnimationLoader.load(path + "/up", this.animationFps, shouldFlip);
      this.upAnimation.setOneShot(true);
      
      this.outAnimation = AnimationLoader.load(path + "/out", this.animationFps, shouldFlip);
      this.outAnimation.setOneShot(true);
      // GINGERBREAD_MR1 is API 10; only those older versions start the up animation at load time.
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
        this.upAnimation.start();
      }
      Bitmap arrowBitmap = BitmapFactory.decodeFile(path + "/arrow.png");
      this.arrowDrawable = new BitmapDrawable(MobileCore.getAppContext().getResources(), arrowBitmap);
      
      String density = Analytics.getDensityName();
      // The background comes from a density folder, e.g. drawable-hdpi/bg.9.png for a density name
      // of hdpi.
      Bitmap backgroundBitmap = BitmapFactory.decodeFile(path + "/drawable-" + density + "/bg.9.png");
      byte[] chunk = backgroundBitmap.getNinePatchChunk();
      // If the decoded bitmap has no nine-patch chunk, backgroundDrawable keeps its previous
      // value.
      if (NinePatch.isNinePatchChunk(chunk)) {
        this.backgroundDrawable = new NinePatchDrawable(MobileCore.getAppContext().getResources(), backgroundBitmap, chunk, new Rect(), null);
      }
      return true;
    }
    catch (Exception e)
    {
      ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(e).send();
    }
    catch (OutOfMemoryError e)
    {
      ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR).setExceptionDetail("Out of memory - stickeez").send();
    }
    return false;
  }
  
  /**
   * Drops any anchor and records a fixed corner, so the side is recomputed on the next
   * isStickeeOnRight call. The animation switch is requested only once animations have loaded,
   * because the side decides which frames are used.
   */
  public final void setPosition(MobileCore.EStickeezPosition position)
  {
    logVerbose("setStickeezPosition", "setting position=" + position);
    
    this.positionUpdated = true;
    this.pendingPositionCheck = true;
    this.anchorView = null;
    this.stickeezPosition = position;
    if (this.animationsLoaded)
    {
      logCall("setStickeezPosition | setStateToSwitchingAnimations");
      this.state.enterSwitchingAnimations();
    }
  }
  
  /**
   * Anchors the stickee below the view with this id in the activity's window. An id of -1 resets
   * to BOTTOM_LEFT, and an id with no matching view leaves the anchor null.
   */
  @SuppressLint({"NewApi"})
  public final void setPositionBelowView(Activity activity, int anchorId)
  {
    logCall("setStickeezPositionBelowView setStateTo");
    
    this.positionUpdated = true;
    this.pendingPositionCheck = true;
    this.anchorView = null;
    this.anchorId = anchorId;
    if (this.anchorId != -1)
    {
      this.decorView = ((ViewGroup)activity.getWindow().getDecorView());
      this.anchorView = this.decorView.findViewById(this.anchorId);
      logVerbose("setStickeezPositionBelowView", "mStickeePositionAnchorId=" + this.anchorId + " | mAnchorView=" + this.anchorView + " | mPendingPositionCheck=" + this.pendingPositionCheck);
      if (this.anchorView != null)
      {
        // Zero width and height means the anchor has not been laid out yet, so the state waits for
        // layout and a one-time global layout listener requests the animation switch later.
        if ((this.anchorView.getHeight() == 0) && (this.anchorView.getWidth() == 0))
        {
          logCall("setStickeezPositionBelowView | setStateToWaitingForLayout");
          
          this.state.enterWaitingForLayout();
          
          final View anchor = this.anchorView;
          ViewTreeObserver observer = this.anchorView.getViewTreeObserver();
          observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
          {
            public final void onGlobalLayout()
            {
              StickeezManager.this.logCall("setStickeezPositionBelowView | OnGlobalLayoutListener.onGlobalLayout");
              if (StickeezManager.this.animationsLoaded)
              {
                StickeezManager.this.logCall("setStickeezPositionBelowView | setStateToSwitchingAnimations");
                StickeezManager.this.state.enterSwitchingAnimations();
              }
              // The one-shot listener removes itself from the anchor it was added to, which a later
              // position call may have dropped. The removal method was renamed at API 16.
              ViewTreeObserver currentObserver = anchor.getViewTreeObserver();
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                currentObserver.removeOnGlobalLayoutListener(this);
              } else {
                currentObserver.removeGlobalOnLayoutListener(this);
              }
            }
          });
          return;
        }
        if (this.animationsLoaded)
        {
          logCall("setStickeezPositionBelowView | setStateToSwitchingAnimations");
          this.state.enterSwitchingAnimations();
        }
      }
    }
    else
    {
      this.stickeezPosition = MobileCore.EStickeezPosition.BOTTOM_LEFT;
    }
  }
  
  /**
   * Puts the stickee on the right when the anchor's horizontal centre lies past half the screen
   * width, e.g. x=600 and width 200 give centre 700, right of 540 on a 1080-pixel screen. With no
   * anchor it follows the right-hand corners of stickeezPosition.
   */
  final boolean isStickeeOnRight()
  {
    logVerbose("checkIfStickeeOnTheRight", "mPendingPositionCheck=" + this.pendingPositionCheck);
    if (this.pendingPositionCheck)
    {
      this.stickeeOnRight = false;
      if (this.anchorView != null)
      {
        int[] location = new int[2];
        this.anchorView.getLocationInWindow(location);
        
        int anchorWidth = this.anchorView.getWidth();
        int anchorCenter = location[0] + anchorWidth / 2;
        logVerbose("checkIfStickeeOnTheRight", "location[0]=" + location[0] + " | anchorWidth=" + anchorWidth);
        logVerbose("checkIfStickeeOnTheRight", "anchorCenter=" + anchorCenter + " | MCUtils.getScreenWidth(mAppContext)=" + Analytics.getScreenWidth(this.appContext));
        if (anchorCenter > Analytics.getScreenWidth(this.appContext) / 2) {
          this.stickeeOnRight = true;
        }
        // Only a measured anchor clears the pending flag, so that answer is reused until the next
        // position change.
        this.pendingPositionCheck = false;
      }
      else
      {
        this.stickeeOnRight = ((this.stickeezPosition == MobileCore.EStickeezPosition.BOTTOM_RIGHT) || (this.stickeezPosition == MobileCore.EStickeezPosition.TOP_RIGHT) || (this.stickeezPosition == MobileCore.EStickeezPosition.MIDDLE_RIGHT));
      }
    }
    logVerbose("checkIfStickeeOnTheRight", "return=" + this.stickeeOnRight);
    return this.stickeeOnRight;
  }
  
  /**
   * Starts the flow timing that onFlowLoaded stops.
   */
  @Override
  protected final void prepareFlow()
  {
    FlowTimer.start(TimerEvents.TimerEvent.STICKEEZ_FLOW_TIME_TO_READY);
  }
  
  @Override
  protected final void onFlowLoaded()
  {
    FlowTimer.stop(TimerEvents.TimerEvent.STICKEEZ_FLOW_TIME_TO_READY, new EventParams.EventParam[0]);
  }
  
  /**
   * Starts the feed-refresh timing; setState stops it when the state reaches cooldown.
   */
  @Override
  protected final void onFeedRefresh()
  {
    FlowTimer.start(TimerEvents.TimerEvent.STICKEEZ_FEED_REFRESH_TIME_TO_READY);
  }
  
  /**
   * Feed web view callback; the reason is ignored and the shared retry limit applies.
   */
  public final void onRetry(String reason)
  {
    retryIfPossible();
  }
  
  /**
   * Posts to the UI thread a task that runs this flow's SHOW stage.
   */
  final void showWhenReady()
  {
    logDebug("show", "Stickeez is ready. Trying to show...");
    MobileCore.getUiHandler().post(new StickeezShowRunnable(this));
  }
  
  /**
   * Flow stages; getActionName returns the lowercase label given to each, e.g. SHOW gives show.
   */
  protected static enum StickeezStage
    implements BaseFlowBasedAdUnit.FlowAction
  {
    INIT("init"),  SHOW("show"),  VISIBLE("visible");
    
    private String label;
    
    private StickeezStage(String label)
    {
      this.label = label;
    }
    
    public final String getActionName()
    {
      return this.label;
    }
  }
  
  /**
   * Measurements and click handling that StickeezLayout queries from the manager.
   */
  final class LayoutProvider
  {
    LayoutProvider() {}
    
    /**
     * Places the stickee just under the anchor: its window y plus its height, in pixels, e.g.
     * y=200 and height 96 give 296. Returns -1 without an anchor; the dp value is only logged.
     */
    public final int getTopMargin()
    {
      int topMargin = -1;
      if (StickeezManager.this.anchorView != null)
      {
        int[] location = new int[2];
        StickeezManager.this.anchorView.getLocationInWindow(location);
        int anchorHeight = StickeezManager.this.anchorView.getHeight();
        StickeezManager.this.logVerbose("getTopMargin", "anchorView getLocationInWindow | x=" + location[0] + ", y=" + location[1] + ", anchorHeight=" + anchorHeight);
        
        topMargin = location[1] + anchorHeight;
        int topMarginInDp = DisplayUtils.pxToDp(StickeezManager.this.appContext, topMargin);
        StickeezManager.this.logVerbose("getTopMargin", "anchorView | top margin=" + topMargin + " | topMarginInDp=" + topMarginInDp);
      }
      return topMargin;
    }
    
    /**
     * Top of the window's visible display frame in pixels, or 0 before any decor view has been
     * recorded.
     */
    public final int getWindowTopInset()
    {
      if (StickeezManager.this.decorView != null)
      {
        Rect frame = new Rect();
        StickeezManager.this.decorView.getWindowVisibleDisplayFrame(frame);
        return frame.top;
      }
      return 0;
    }
    
    /**
     * Returns true when the click is consumed; clicks outside HandleState are swallowed. Direct
     * and interstitial handles report the click with the time since shown and act on it, while a
     * banner handle returns false.
     */
    public final boolean handleClick()
    {
      if (!(StickeezManager.this.state instanceof HandleState))
      {
        return true;
      }
      switch (StickeezManager.this.stickeeType)
      {
      case DIRECT_TO_MARKET: 
      {
        long elapsed = System.currentTimeMillis() - StickeezManager.this.shownAtMillis;
        ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_RES).setFlow(StickeezManager.this.getFlowName(), StickeezManager.this.buildKey("handle")).putFlatString("ow_id", StickeezManager.this.offerId).setResult(ReportConstants.ReportAction.REPORT_ACTION_CLICK).putParam("time_since_shown", String.valueOf(elapsed)).send();
        
        StickeezManager.this.logCall("onMarketDirectClick");
        try
        {
          // Direct-to-market opens only the first ad of the cached feed; a missing or empty ads
          // array throws inside the try and is reported.
          JSONArray ads = StickeezManager.this.feedJson.optJSONArray("ads");
          JSONObject offer = ads.getJSONObject(0);
          StickeezManager.this.logVerbose("runOffer", "Choose Offer Entity=" + offer);
          StickeezManager.this.runOffer(StickeezManager.this.activity, offer, StickeezManager.this.flowId, StickeezManager.this.flowName);
        }
        catch (Exception e)
        {
          ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(e).send();
        }
        return true;
      }
      case INTERSTITIAL: 
      {
        long elapsed = System.currentTimeMillis() - StickeezManager.this.shownAtMillis;
        ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_RES).setFlow(StickeezManager.this.getFlowName(), StickeezManager.this.buildKey("handle")).putFlatString("ow_id", StickeezManager.this.offerId).setResult(ReportConstants.ReportAction.REPORT_ACTION_CLICK).putParam("time_since_shown", String.valueOf(elapsed)).send();
        // Any earlier session is closed before the new one replaces it.
        if (StickeezManager.this.interstitialSession != null) {
          StickeezManager.this.interstitialSession.close();
        }
        StickeezManager.this.state.enterShowingOffers();
        
        StickeezManager.this.interstitialSession = new InterstitialSession(StickeezManager.this.activity, StickeezManager.this.webView, StickeezManager.this.buildKey("offerwall"), StickeezManager.this.getFlowName(), null, StickeezManager.this.sessionListener, null);
        // If the offerwall page failed to load, the new session is closed at once with a show
        // error instead of being shown.
        if (((StickeezWebView)StickeezManager.this.webView).isInterstitialError())
        {
          Logger.log("StickeezManager | handleStickeeHandleClick | INTERSTITIAL | INTERSTITIAL_SHOW_ERROR", 55);
          
          StickeezManager.this.interstitialSession.closeWith(CallbackResponse.TYPE.INTERSTITIAL_SHOW_ERROR);
        }
        else
        {
          StickeezManager.this.interstitialSession.show();
        }
        // When the handle's end animation finishes, the layout leaves the activity window and
        // rotation tracking stops.
        StickeezManager.this.layout.setAnimationEndListener(new StickeezLayout.AnimationEndListener()
        {
          public final void onAnimationEnd()
          {
            ViewGroup windowDecorView = (ViewGroup)StickeezManager.this.activity.getWindow().getDecorView();
            windowDecorView.removeViewInLayout(StickeezManager.this.layout);
            StickeezManager.this.orientationListener.disable();
          }
        });
        return true;
      }
      case BANNER: 
        return false;
      default:
        return false;
      }
    }
  }
  
  /**
   * Hooks the state handler uses to call back into the manager.
   */
  final class StateCallbacks
  {
    StateCallbacks() {}
    
    public final void onStateChanged(StateHandler newState)
    {
      StickeezManager.this.setState(newState);
    }
    
    /**
     * The quit report uses the handle key when the dismissal came from the handle, otherwise the
     * current type's key from getFlowId.
     */
    public final void onHideAll(String source)
    {
      if ("handle".equals(source))
      {
        ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_RES).setFlow(StickeezManager.this.getFlowName(), StickeezManager.this.buildKey("handle")).putFlatString("ow_id", StickeezManager.this.offerId).setResult(ReportConstants.ReportAction.REPORT_ACTION_QUIT).send();
      }
      else
      {
        ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_RES).setFlow(StickeezManager.this.getFlowName(), StickeezManager.this.getFlowId()).putFlatString("ow_id", StickeezManager.this.offerId).setResult(ReportConstants.ReportAction.REPORT_ACTION_QUIT).send();
      }
      StickeezManager.this.logCall("hideAll | mCurrentStickeeType=" + StickeezManager.this.stickeeType + " | mShowInterstitialSession=" + StickeezManager.this.interstitialSession);
      
      // Teardown runs on the UI thread. It cancels a pending auto-hide; an open interstitial is
      // closed with a back response, leaving cleanup to the session's onHide. Otherwise the
      // layout's end animation removes the view, refreshes the feed and returns the state to
      // ready-to-show.
      MobileCore.getUiHandler().post(new Runnable()
      {
        public final void run()
        {
          if (StickeezManager.this.hideRunnable != null)
          {
            MobileCore.getUiHandler().removeCallbacks(StickeezManager.this.hideRunnable);
            StickeezManager.this.hideRunnable = null;
          }
          if ((StickeezManager.this.stickeeType == StickeezManager.StickeeType.INTERSTITIAL) && (StickeezManager.this.interstitialSession != null))
          {
            StickeezManager.this.interstitialSession.closeWith(CallbackResponse.TYPE.INTERSTITIAL_BACK);
            return;
          }
          try
          {
            if (StickeezManager.this.layout != null) {
              StickeezManager.this.layout.setAnimationEndListener(new StickeezLayout.AnimationEndListener()
              {
                public final void onAnimationEnd()
                {
                  // With no recorded activity, the view is not removed and the state is not moved
                  // to ready-to-show.
                  if (StickeezManager.this.activity != null)
                  {
                    ViewGroup windowDecorView = (ViewGroup)StickeezManager.this.activity.getWindow().getDecorView();
                    windowDecorView.removeViewInLayout(StickeezManager.this.layout);
                    
                    StickeezManager.this.orientationListener.disable();
                    StickeezManager.this.refreshFeed();
                    StickeezManager.this.logCall("onAnimationFinished | setStateToReadyToShow");
                    StickeezManager.this.state.enterReadyToShow();
                  }
                }
              });
            }
          }
          catch (Exception e)
          {
            ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(e).send();
          }
        }
      });
      StickeezManager.this.logVerbose("hideAll", "hideAll | Refresh handle animation and feed by downloading config file again");
    }
    
    /**
     * Applies the same interstitial fallback as checkAllReady without retrying; returns whether
     * the animations were switched.
     */
    public final boolean onShowReady()
    {
      if ((StickeezManager.this.flowInfo.getType() == StickeezManager.StickeeType.INTERSTITIAL) && (((StickeezWebView)StickeezManager.this.webView).isInterstitialError()))
      {
        Logger.log("checkAllReady() current mFlowType " + StickeezManager.this.flowName + " mFlowName " + StickeezManager.this.flowId + " mStickeeType " + StickeezManager.this.stickeeType, 55);
        
        StickeezManager.this.flowInfo = new FlowInfo(StickeezManager.this.flowName, StickeezManager.this.flowId, StickeezManager.this.feedJson.optString("stickeez_data"), StickeezManager.this.stickeeType);
        
        StickeezManager.this.activeConfig = StickeezManager.this.feedJson;
      }
      return StickeezManager.this.switchAnimations();
    }
    
    public final void onPositionApplied()
    {
      StickeezManager.this.positionUpdated = false;
    }
    
    /**
     * Ignores its argument and always clears the flag; onAssetsReset does the same, and
     * onLayoutReady always sets animationsLoaded.
     */
    public final void onFeedReset(boolean ready)
    {
      StickeezManager.this.feedReady = false;
    }
    
    public final void onAssetsReset(boolean ready)
    {
      StickeezManager.this.assetsReady = false;
    }
    
    public final void onLayoutReady(boolean ready)
    {
      StickeezManager.this.animationsLoaded = true;
    }
  }
  
  /**
   * Bridge the flow's script calls to report offers, deliver the feed, show the handle and set
   * frequency limits.
   */
  final class StickeezReportingBridge
    extends JsBridgeBase
  {
    public StickeezReportingBridge() {}
    
    /**
     * Parse errors in the offers JSON are sent as an error report.
     */
    @Override
    public final void openReportOffers(String res, String offersJson)
    {
      try
      {
        JSONArray offers = new JSONArray(offersJson);
        
        ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_RES).setFlow(StickeezManager.this.getFlowName(), StickeezManager.this.getFlowId()).putFlatString("ow_id", StickeezManager.this.offerId).setResult(res).setOffers(offers).send();
      }
      catch (Exception e)
      {
        ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(e).send();
      }
    }
    
    /**
     * Needs stickeez_data with an action and a non-empty ads array, then dispatches on the action
     * type. Offerwall loads the target page, direct marks the feed ready, and banner loads banner
     * images whose callback sets feedReady. A missing type counts as banner; others are reported.
     * It then stores the feed and config and downloads any missing assets for use-animation.
     */
    public final void processFeed(String flowType, String flowName, String feedStr)
    {
      StickeezManager.this.logVerbose("JSReportingBridge | processFeed", "flowType:" + flowType + " , flowName:" + flowName);
      try
      {
        JSONObject feed = new JSONObject(feedStr);
        JSONObject stickeezData = feed.getJSONObject("stickeez_data");
        JSONObject action = stickeezData.getJSONObject("action");
        
        JSONArray ads = feed.optJSONArray("ads");
        // Empty ads trigger a retry when allowed; once retries are spent the feed is rejected with
        // an error report.
        if ((ads == null) || (ads.length() == 0))
        {
          if (retryIfPossible()) {
            return;
          }
          throw new Exception("got feed with zero ads");
        }
        String type = action.optString("type", "banner");
        StickeezManager.StickeeType stickeeType = null;
        if (type.equals("offerwall"))
        {
          String targetUrl = action.getString("target_url");
          ((StickeezWebView)StickeezManager.this.webView).loadUrl(targetUrl, null, null);
          stickeeType = StickeezManager.StickeeType.INTERSTITIAL;
        }
        else if (type.equals("direct"))
        {
          // A direct handle needs no page or banner load, so feedReady is set here; assetsReady
          // still waits for the resource listener.
          StickeezManager.this.feedReady = true;
          StickeezManager.this.checkAllReady();
          stickeeType = StickeezManager.StickeeType.DIRECT_TO_MARKET;
        }
        else if (type.equals("banner"))
        {
          FeedLoader.getInstance().loadBanners(feed, new StickeezManager.ResourceReadyListener());
          stickeeType = StickeezManager.StickeeType.BANNER;
        }
        if (stickeeType == null) {
          throw new Exception("got unsupported stickee type:" + type);
        }
        StickeezManager.this.activeConfig = feed;
        String config = stickeezData.toString();
        StickeezManager.this.flowInfo = new FlowInfo(flowType, flowName, config, stickeeType);
        StickeezManager.this.logVerbose("JSReportingBridge | loadResources", "New stickee config. parse and hanlde");
        try
        {
          JSONObject configJson = new JSONObject(config);
          String animationName = configJson.optString("use-animation");
          // Without an animation name no download starts, so resourceListener never runs and
          // assetsReady keeps its value.
          if (TextUtils.isEmpty(animationName)) {
            return;
          }
          ResourceManager.downloadMissingResources(configJson, StickeezManager.this.cacheDir, StickeezManager.this.cacheDir, StickeezManager.this.resourceListener);
        }
        catch (Exception e)
        {
          ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(e).send();
          return;
        }
      }
      catch (Exception e)
      {
        ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(e).send();
      }
    }
    
    /**
     * Reports the failed feed request, then asks for a retry within the shared limit.
     */
    @Override
    public final void reportFeedRequestError()
    {
      ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR).setExceptionDetail("Failed to bring stickeez feed").send();
      StickeezManager.this.logDebug("reportFeedRequestError", "Failed to bring stickeez feed");
      retryIfPossible();
    }
    
    /**
     * Logs, then defers to the manager's retry limit.
     */
    public final boolean retryIfPossible()
    {
      StickeezManager.this.logVerbose("retryIfPossible", "Download feed failed retry from bridge");
      return StickeezManager.this.retryIfPossible();
    }
    
    /**
     * Builds the layout listener, posts layout setup to the UI thread, then stamps shownAtMillis
     * and sends the handle impression report at once. The posted setup stops unless the state is
     * HandleState when it runs.
     */
    public final void showStickee()
    {
      StickeezManager.this.logCall("JSFlowBridge | showStickee");
      
      StickeezManager.this.layoutListener = new StickeezLayout.LayoutListener()
      {
        // Guards onDismiss so repeated dismiss callbacks from one layout enter hiding only once.
        private boolean dismissed = false;
        
        public final void onHandleClicked()
        {
          StickeezManager.this.logCall("onHandleClick");
          StickeezManager.this.logCall("onHandleClick | setStateToShowingOffers");
          StickeezManager.this.state.enterShowingOffers();
          long elapsed = System.currentTimeMillis() - StickeezManager.this.shownAtMillis;
          ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_RES).setFlow(StickeezManager.this.getFlowName(), StickeezManager.this.buildKey("handle")).putFlatString("ow_id", StickeezManager.this.offerId).setResult(ReportConstants.ReportAction.REPORT_ACTION_CLICK).putParam("time_since_shown", String.valueOf(elapsed)).send();
        }
        
        // Copies the ad JSON off the UI thread and adds flow timings to the copy, then sends a
        // banner impression report with it; a null result sends no report.
        public final void loadBannerAds(final JSONObject ad)
        {
          AsyncTask<Void, Void, JSONObject> task = new AsyncTask<Void, Void, JSONObject>()
          {
            private JSONObject copyJson()
            {
              JSONObject copy = null;
              try
              {
                copy = new JSONObject(ad.toString());
              }
              catch (Exception e)
              {
                ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(e).send();
              }
              FlowTimer.addTimings(copy);
              return copy;
            }
            
            @Override
            protected final void onPostExecute(JSONObject result)
            {
              if (result != null)
              {
                ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_RES).setFlow(StickeezManager.this.getFlowName(), StickeezManager.this.buildKey("banner")).putFlatString("ow_id", StickeezManager.this.offerId).setResult(ReportConstants.ReportAction.REPORT_ACTION_IMPRESSION).setOffer(result).send();
              }
            }
            
            @Override
            protected final JSONObject doInBackground(Void... params)
            {
              return copyJson();
            }
          };
          AdUtils.execute(task, null);
        }
        
        public final void onDismiss()
        {
          if (this.dismissed) {
            return;
          }
          this.dismissed = true;
          StickeezManager.this.logCall("onPageDismiss | setStateToHiding");
          StickeezManager.this.state.enterHiding();
        }
        
        public final void onOfferSelected(JSONObject offer)
        {
          StickeezManager.this.runOffer(StickeezManager.this.activity, offer, StickeezManager.this.flowId, StickeezManager.this.flowName);
        }
      };
      MobileCore.getUiHandler().post(new Runnable()
      {
        public final void run()
        {
          StickeezManager.this.logCall("JSFlowBridge | runnable | mStickeezState.mName=" + StickeezManager.this.state.tag);
          if (!(StickeezManager.this.state instanceof HandleState)) {
            return;
          }
          StickeezManager.this.decorView = ((ViewGroup)StickeezManager.this.activity.getWindow().getDecorView());
          
          Activity hostActivity = StickeezManager.this.activity;
          
          StickeezManager.this.logCall("setupLayout");
          // A previous layout is released and removed before the new one is built, so one stickee
          // view sits in the window at a time.
          if (StickeezManager.this.layout != null)
          {
            StickeezManager.this.layout.release();
            
            ViewGroup windowDecorView = (ViewGroup)StickeezManager.this.activity.getWindow().getDecorView();
            windowDecorView.removeView(StickeezManager.this.layout);
          }
          StickeezManager.this.layout = new StickeezLayout(hostActivity, StickeezManager.this.layoutListener, StickeezManager.this.new LayoutProvider());
          
          StickeezManager.this.layout.setContentDescription("stickeez-container");
          // The software layer is applied only on API 14 and 15.
          if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)) {
            StickeezManager.this.layout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
          }
          if (StickeezManager.this.hasCloseButton())
          {
            String closePath = StickeezManager.this.cacheDir + "/" + StickeezManager.this.closeFilename;
            Bitmap closeBitmap = BitmapFactory.decodeFile(closePath);
            Bitmap scaledBitmap = DisplayUtils.scaleBitmap(StickeezManager.this.appContext, closeBitmap);
            if (scaledBitmap == null) {
              ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR).setExceptionDetail("Stickeez - failed to decode bitmap").send();
            }
            StickeezManager.this.closeDrawable = new BitmapDrawable(MobileCore.getAppContext().getResources(), scaledBitmap);
            StickeezManager.this.layout.setCloseDrawable(StickeezManager.this.closeDrawable);
          }
          else
          {
            ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR).setExceptionDetail("Stickeez - X button is not present").send();
          }
          StickeezManager.this.layout.setPageDrawables(StickeezManager.this.backgroundDrawable, StickeezManager.this.arrowDrawable);
          if (StickeezManager.this.stickeeType == StickeezManager.StickeeType.BANNER)
          {
            StickeezManager.this.logCall("populate");
            // Banner ads come from the cached feedJson and are set only when the array has
            // entries.
            JSONArray ads = StickeezManager.this.feedJson.optJSONArray("ads");
            if (ads.length() > 0) {
              StickeezManager.this.layout.setAds(ads);
            }
          }
          // hides the stickee when the screen rotation changes
          StickeezManager.this.orientationListener = new OrientationEventListener(StickeezManager.this.appContext, 3)
          {
            private WindowManager windowManager = (WindowManager)StickeezManager.this.appContext.getSystemService("window");
            private int lastRotation = -1;
            
            public final void onOrientationChanged(int orientation)
            {
              if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                return;
              }
              int rotation = this.windowManager.getDefaultDisplay().getRotation();
              // The first known rotation is only recorded as a baseline; each later change of
              // rotation hides the stickee.
              if (this.lastRotation == -1)
              {
                this.lastRotation = rotation;
                return;
              }
              if (rotation != this.lastRotation)
              {
                this.lastRotation = rotation;
                Logger.log("onOrientationChanged | rotation changed, should hide stickee", 55);
                
                StickeezManager.this.hide();
              }
            }
          };
          StickeezManager.this.orientationListener.enable();
          // The show counts toward frequency caps before the view is added to the window.
          FrequencyCaps.recordShow(MobileCore.AD_UNITS.STICKEEZ);
          
          StickeezManager.this.decorView.addView(StickeezManager.this.layout);
          StickeezManager.this.logCall("JSFlowBridge | runnable | mLayoutContainer.showHandle()");
          StickeezManager.this.layout.showHandle();
          // With a delay of 0 or more, the handle hides itself after that many milliseconds if the
          // state is still HandleState; -1 turns this off.
          if (StickeezManager.this.autoShowDelay > -1L)
          {
            StickeezManager.this.hideRunnable = new Runnable()
            {
              public final void run()
              {
                if ((StickeezManager.this.state instanceof HandleState)) {
                  StickeezManager.this.layout.hideHandle();
                }
                StickeezManager.this.hideRunnable = null;
              }
            };
            MobileCore.getUiHandler().postDelayed(StickeezManager.this.hideRunnable, StickeezManager.this.autoShowDelay);
          }
        }
      });
      
      StickeezManager.this.shownAtMillis = System.currentTimeMillis();
      ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_RES).setFlow(StickeezManager.this.getFlowName(), StickeezManager.this.buildKey("handle")).putFlatString("ow_id", StickeezManager.this.offerId).setResult(ReportConstants.ReportAction.REPORT_ACTION_IMPRESSION).send();
    }
    
    /**
     * Stores the flow's frequency limits; if the new show limit is below the shows already
     * counted, the count restarts, e.g. a limit of 2 with 5 recorded shows resets to 0.
     * daysCooldown must be non-null, since it is unboxed.
     */
    public final void setNotReadyParams(long secondsBetweenShows, int maxNumberOfShows, Double daysCooldown, boolean selectiveShow)
    {
      Logger.log("StickeezManager | frequency control | JSFlowBridge | setNotReadyParams | secondsBetweenShows=" + secondsBetweenShows, 55);
      
      Logger.log("StickeezManager | frequency control | JSFlowBridge | setNotReadyParams | maxNumberOfShows=" + maxNumberOfShows, 55);
      
      Logger.log("StickeezManager | frequency control | JSFlowBridge | setNotReadyParams | daysCooldown=" + daysCooldown, 55);
      
      Logger.log("StickeezManager | frequency control | JSFlowBridge | setNotReadyParams | selectiveShow=" + selectiveShow, 55);
      
      FrequencyCaps.setSecondsBetweenShows(MobileCore.AD_UNITS.STICKEEZ, secondsBetweenShows);
      FrequencyCaps.setMaxShows(MobileCore.AD_UNITS.STICKEEZ, maxNumberOfShows);
      FrequencyCaps.setDaysCooldown(MobileCore.AD_UNITS.STICKEEZ, daysCooldown.floatValue());
      FrequencyCaps.setSelectiveShow(MobileCore.AD_UNITS.STICKEEZ, selectiveShow);
      int showCount = FrequencyCaps.getShowCount(MobileCore.AD_UNITS.STICKEEZ);
      if (maxNumberOfShows < showCount) {
        FrequencyCaps.setShowCount(MobileCore.AD_UNITS.STICKEEZ, 0);
      }
    }
    
    /**
     * Returns a value wrapped in single quotes: the corner name such as 'BOTTOM_LEFT' without an
     * anchor, or 'RIGHT' or 'LEFT' from isStickeeOnRight with one.
     */
    public final String getStickeezPosition()
    {
      String result;
      if (StickeezManager.this.anchorView == null) {
        result = "'" + StickeezManager.this.stickeezPosition.toString() + "'";
      } else if (StickeezManager.this.isStickeeOnRight()) {
        result = "'RIGHT'";
      } else {
        result = "'LEFT'";
      }
      StickeezManager.this.logVerbose("JSReportingBridge | getStickeezPosition", "result=" + result);
      return result;
    }
  }
  
  /**
   * Bridge for the offerwall page in the web view; it reaches the current session through
   * sessionProvider and reports page readiness and errors back to the manager.
   */
  private final class StickeezInterstitialBridge
    extends InterstitialJsBridge
  {
    private int retryCount;
    private String clickUrl = "";
    
    public StickeezInterstitialBridge()
    {
      super(StickeezManager.this.sessionProvider);
      this.retryCount = 0;
    }
    
    /**
     * Fallback or not, page readiness marks the web view ready and sets feedReady, then checks
     * both flags.
     */
    @Override
    public final void ready(boolean isFallback)
    {
      StickeezManager.this.logVerbose("ready(boolean isFallback)", "we are about to retry");
      ((StickeezWebView)StickeezManager.this.webView).setReadinessState(true);
      StickeezManager.this.feedReady = true;
      StickeezManager.this.checkAllReady();
    }
    
    @Override
    public final void handleErrorState()
    {
      StickeezManager.this.logVerbose("handleErrorState", "we are about to retry");
      StickeezManager.this.retryIfPossible();
    }
    
    /**
     * Serialises activeConfig, which must be set before the page asks for it.
     */
    @Override
    public final String getOfferwallJson()
    {
      return StickeezManager.this.activeConfig.toString();
    }
    
    @Override
    public final String getFallbackOfferwallJson()
    {
      return null;
    }
    
    /**
     * Clears the last URL, then asks for the offer link to be prepared only; the URL arrives
     * through the listener and is kept for getClickUrl. A parse error leaves clickUrl empty.
     */
    public final void prepareLinkForOffer(String offerJsonStr)
    {
      StickeezManager.this.logCall("Stickeez | JSInterstitialBridge , prepareLinkForOffer");
      this.clickUrl = "";
      try
      {
        JSONObject offer = new JSONObject(offerJsonStr);
        
        StickeezManager.this.logCall("Stickeez | JSInterstitialBridge , prepareClickUrl");
        BaseFlowBasedAdUnit.TriggerOptions options = new BaseFlowBasedAdUnit.TriggerOptions();
        options.urlListener = new BaseFlowBasedAdUnit.UrlListener()
        {
          public final void onUrl(String url)
          {
            StickeezManager.this.logCall("Stickeez | JSInterstitialBridge | PrepareClickUrlListener | setClickUrl | url=" + url);
            StickeezManager.StickeezInterstitialBridge.this.clickUrl = url;
          }
        };
        options.onlyPrepareUrl = true;
        StickeezManager.this.openOfferInWebView(0, null, offer, null, null, options);
      }
      catch (Exception e)
      {
        StickeezManager.this.logCall("Stickeez | JSInterstitialBridge , prepareLinkForOffer failed");
        ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(e, "Stickeez | JSInterstitialBridge | prepareLinkForOffer | failed").send();
      }
    }
    
    /**
     * Reports whether a URL was prepared, then returns it in single quotes, e.g. '' when none was.
     */
    public final String getClickUrl()
    {
      StickeezManager.this.logCall("Stickeez | JSInterstitialBridge , getClickUrl | mFinalClickUrl=" + this.clickUrl);
      ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_EVENT).setComponentEventAction("stickeez", "pre_redirection", String.valueOf(!TextUtils.isEmpty(this.clickUrl))).send();
      
      return "'" + this.clickUrl + "'";
    }
  }
  
  /**
   * Callback for banner image loading; its result is written straight into feedReady before the
   * readiness check.
   */
  final class ResourceReadyListener
    extends Analytics.ResourceListenerAdapter
  {
    ResourceReadyListener() {}
    
    @Override
    public final void onResourcesReady(boolean ready)
    {
      StickeezManager.this.feedReady = ready;
      StickeezManager.this.checkAllReady();
    }
  }
  
  /**
   * Immutable record of one feed's flow type, flow name, stickeez_data string and stickee type.
   */
  private final class FlowInfo
  {
    private String flowType;
    private String flowName;
    private String data;
    private StickeezManager.StickeeType type;
    
    public FlowInfo(String flowType, String flowName, String data, StickeezManager.StickeeType type)
    {
      this.flowName = flowName;
      this.flowType = flowType;
      this.data = data;
      this.type = type;
    }
    
    public final String getFlowType()
    {
      return this.flowType;
    }
    
    public final String getFlowName()
    {
      return this.flowName;
    }
    
    public final String getData()
    {
      return this.data;
    }
    
    public final StickeezManager.StickeeType getType()
    {
      return this.type;
    }
  }
  
  /**
   * How a handle tap is served: banner ads set on the layout, the first feed ad opened directly,
   * or an offerwall session.
   */
  static enum StickeeType
  {
    BANNER, DIRECT_TO_MARKET, INTERSTITIAL;
  }
}
