package com.ironsource.mobilcore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.BaseAdapter;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Static facade for the SDK: every public entry point checks that it is allowed, reports its first
 * use once, and then forwards to the matching ad-unit singleton only if that unit was enabled at
 * init.
 */
public abstract class MobileCore {

	/**
	 * Filled only by initInternal, once per process. Later init calls return before reaching the
	 * loop, so units passed to them are never added.
	 */
	private static ArrayList<AD_UNITS> enabledAdUnits = new ArrayList<MobileCore.AD_UNITS>();

	/**
	 * Set before the ad units are set up, so a second init returns early even if the first one
	 * threw partway through.
	 */
	private static boolean sInitialized = false;

	/**
	 * Created lazily by initUiHandler on the thread that first calls it. Runnables posted here run
	 * on that thread's looper.
	 */
	private static Handler sUIHandler;
	/**
	 * Always the application context, never the activity passed in, so holding it statically does
	 * not keep an activity alive.
	 */
	private static Context sAppContext;

	private static AdUnitEventListener mAdUnitEventListener;

	private static String devHash = null;

	static UserProperties userProperties;

	private static String sHomePackageName;

	/**
	 * Value -1 sits outside the EStickeezPosition ordinals, which start at 0.
	 */
	public static final int STICKEEZ_POSITION_DEFAULT = -1;

	/** debug logger instance (is used by some methods). **/
	private static DebugTools debugLogger = null;

	/**
	 * The public Enum which defines the different ad units supported by the
	 * SDK
	 * 
	 */
	public enum AD_UNITS {
		INTERSTITIAL, STICKEEZ, DIRECT_TO_MARKET, NATIVE_ADS
	};

	/**
	 * The public Enum which defines the different log types supported by the
	 * SDK
	 * 
	 */
	public enum LOG_TYPE {
		DEBUG, PRODUCTION
	};

	/**
	 * The public Enum which defines the Stickee position.
	 * 
	 */
	public enum EStickeezPosition {
		BOTTOM_LEFT, BOTTOM_RIGHT, TOP_LEFT, TOP_RIGHT, MIDDLE_LEFT, MIDDLE_RIGHT;
	};

	/**
	 * Shows the interstitial. A toast for no connection appears only when no callback is given,
	 * because the callback then has no other way to learn the result.
	 */
	public static void showInterstitial(final Activity activity,
			CallbackResponse callbackResponse) {

		// The empty anonymous class exists only to get a reflective handle on this method. That
		// handle is the key for the allow check and for the report-once bookkeeping.
		Method enclosingMethod = new Object() {
		}.getClass().getEnclosingMethod();

		if (AdUtils.isMethodAllowed(enclosingMethod) == false) {
			return;
		}

		// Each API method is reported at most once, with the state seen on its first call.
		if (AdUtils.isMethodReported(enclosingMethod) == false) {
			AdUtils.newApiReport("ad_unit_interstitial", enclosingMethod)
					.putParam("is_unit_enabled", isAdUnitInitialized(AD_UNITS.INTERSTITIAL))
					.putParam("callback_response_present", callbackResponse != null)
					.send();
			AdUtils.markMethodReported(enclosingMethod);
		}

		/** store debug logger line number of previous and current calls **/
		try {
			// debugLogger stays null until initInternal runs. The catch absorbs that case so
			// logging can never stop the call.
			if (debugLogger.isEnabled()) {
				// Index 3 skips getStackTrace, this method and its internal frames to reach the
				// caller of the public API.
				debugLogger.storeLineNumber(Thread.currentThread().getStackTrace()[3].getLineNumber());
			}
		} catch (Exception e) {

		}

		// The third argument is showToast, which is true only when there is no callback.
		if (callbackResponse != null){
			showInterstitialInternal(activity, callbackResponse, false, null);
		}
		else{
			showInterstitialInternal(activity, callbackResponse, true, null);
		}
		
	}

	/**
	 * Trigger-aware variant. Here the no-connection toast depends only on the trigger, whatever
	 * the callback.
	 */
	public static void showInterstitial(final Activity activity,
			AD_UNIT_SHOW_TRIGGER trigger, CallbackResponse callbackResponse) {
		
		Method enclosingMethod = new Object() {
		}.getClass().getEnclosingMethod();

		if (AdUtils.isMethodAllowed(enclosingMethod) == false) {
			return;
		}

		if (AdUtils.isMethodReported(enclosingMethod) == false) {
			AdUtils.newApiReport("ad_unit_interstitial", enclosingMethod)
					.putParam("is_unit_enabled", isAdUnitInitialized(AD_UNITS.INTERSTITIAL))
					.putParam("callback_response_present", callbackResponse != null)
					.putParam("trigger", AdUtils.toReportValue(trigger))
					.send();
			AdUtils.markMethodReported(enclosingMethod);
		}

		/** store debug logger line number of previous and current calls **/
		try {
			if (debugLogger.isEnabled()) {
				debugLogger.storeLineNumber(Thread.currentThread().getStackTrace()[3].getLineNumber());
			}
		} catch (Exception e) {

		}


		// Only a button click is treated as user-initiated, so only a button click gets visible
		// feedback when offline.
		boolean showErrToast = (trigger == AD_UNIT_SHOW_TRIGGER.BUTTON_CLICK);
		showInterstitialInternal(activity, callbackResponse, showErrToast, trigger);
	}

	/**
	 * internal function to display interstitial
	 * 
	 * @param activity
	 *            An activity instance used for showing the interstitial
	 */
	private static void showInterstitialInternal(final Activity activity,
			final CallbackResponse callbackResponse, final boolean showToast, final AD_UNIT_SHOW_TRIGGER trigger) {

		/** store debug logger line number of previous and current calls **/
		try {
			if (debugLogger.isEnabled()) {
				StackTraceElement[] callerTrace = Thread.currentThread()
						.getStackTrace();
				// Index 3 is the public showInterstitial caller. The full trace is also stored for
				// debugging.
				debugLogger.storeLineNumber(callerTrace[3].getLineNumber());
				debugLogger.storeStackTrace(callerTrace);
			}
		} catch (Exception e) {

		}

		if (!isAdUnitInitialized(AD_UNITS.INTERSTITIAL)) {
			return;
		}

		// Makes sure sUIHandler and sAppContext exist before posting. It needs a non-null
		// activity, because it reads its application context.
		initUiHandler(activity);

		Logger.log("Interstitial | requesting to show Interstitial", 3);

		Runnable action = new Runnable() {

			public void run() {

				// Connectivity is checked when the runnable runs, not when the request is made.
				boolean networkAvailable = NetworkUtils.isConnected(sAppContext);

				if (networkAvailable == true) {
					InterstitialUnit.getInstance().show(activity, callbackResponse, trigger);
				} else {
					Logger.log("Interstitial | no internet connection", 3);

					if (showToast == true){
						Toast.makeText(sAppContext, "No internet connection", Toast.LENGTH_LONG).show();

					}

					if (callbackResponse != null) {
						// The callback is told about a missing connection even when the toast is
						// also shown.
						callbackResponse.onConfirmation(CallbackResponse.TYPE.INTERSTITIAL_NO_CONNECTION);

					}

				}

			}
		};
		// The post is asynchronous, so the caller returns before the interstitial is shown or
		// declined.
		sUIHandler.post(action);
	};

	/**
	 * The method for setting interstitial ready listener. as soon as the unit
	 * is ready for display the listener is called. in case the unit is already
	 * ready for display. the listener is called immediately
	 * 
	 * @param onReadyListener
	 *            the listener that will be called as soon as the interstitial
	 *            is ready
	 */
	@Deprecated
	public static void setInterstitialReadyListener(
			OnReadyListener onReadyListener) {

		Method enclosingMethod = new Object() {
		}.getClass().getEnclosingMethod();

		if (AdUtils.isMethodAllowed(enclosingMethod) == false) {
			return;
		}

		if (AdUtils.isMethodReported(enclosingMethod) == false) {
			AdUtils.newApiReport("ad_unit_interstitial", enclosingMethod)
					.putParam("is_unit_enabled", isAdUnitInitialized(AD_UNITS.INTERSTITIAL))
					.send();
			AdUtils.markMethodReported(enclosingMethod);
		}

		if (!isAdUnitInitialized(AD_UNITS.INTERSTITIAL)) {

			return;
		}

		// The listener fires right away if the unit is ready, or is handed to the unit otherwise.
		// It is never both. A null listener with a ready unit throws here.
		boolean isReadyCurrently = InterstitialUnit.getInstance().isReady();

		if (isReadyCurrently == true) {

			// Called synchronously on the caller's thread, not through the UI handler.
			onReadyListener.onReady(AD_UNITS.INTERSTITIAL);

		} else {

			InterstitialUnit.getInstance().setReadyListener(onReadyListener);
		}

	}

	/**
	 * The method for checking if an interstitial is ready
	 * 
	 * @return true if the interstitial unit is ready for being shown, false
	 *         otherwise
	 */
	public static boolean isInterstitialReady() {

		// Returns false, rather than throwing, when the method is blocked or the unit was not
		// enabled.
		Method enclosingMethod = new Object() {
		}.getClass().getEnclosingMethod();

		if (AdUtils.isMethodAllowed(enclosingMethod) == false) {
			return false;
		}

		if (AdUtils.isMethodReported(enclosingMethod) == false) {
			AdUtils.newApiReport("ad_unit_interstitial", enclosingMethod)
					.putParam("is_unit_enabled", isAdUnitInitialized(AD_UNITS.INTERSTITIAL))
					.send();
			AdUtils.markMethodReported(enclosingMethod);
		}

		if (!isAdUnitInitialized(AD_UNITS.INTERSTITIAL)) {

			return false;
		}

		return InterstitialUnit.getInstance().isReady();

	}


	/**
	 * The public API for Direct To Market ad unit.
	 * 
	 * @param activity
	 *            the host activity
	 */
	public static void directToMarket(Activity activity) {

		Method enclosingMethod = new Object() {
		}.getClass().getEnclosingMethod();

		if (AdUtils.isMethodAllowed(enclosingMethod) == false) {
			return;
		}

		if (AdUtils.isMethodReported(enclosingMethod) == false) {
			AdUtils.newApiReport("ad_unit_direct", enclosingMethod)
					.putParam("is_unit_enabled", isAdUnitInitialized(AD_UNITS.DIRECT_TO_MARKET))
					.send();
			AdUtils.markMethodReported(enclosingMethod);
		}

		directToMarketInternal(activity);

	}


	/**
	 * The public API for Direct To Market ad unit without a host activity.
	 */
	public static void directToMarket() {

		// Passes a null activity down. DirectToMarketUnit.show is then expected to work without a
		// host activity.
		Method enclosingMethod = new Object() {
		}.getClass().getEnclosingMethod();

		if (AdUtils.isMethodAllowed(enclosingMethod) == false) {
			return;
		}

		if (AdUtils.isMethodReported(enclosingMethod) == false) {
			AdUtils.newApiReport("ad_unit_direct", enclosingMethod)
					.putParam("is_unit_enabled", isAdUnitInitialized(AD_UNITS.DIRECT_TO_MARKET))
					.send();
			AdUtils.markMethodReported(enclosingMethod);
		}

		directToMarketInternal(null);

	}

	/**
	 * The internal method for display DTM ad unit
	 * @param activity
	 */
	private static void directToMarketInternal(Activity activity) {

		if (!isAdUnitInitialized(AD_UNITS.DIRECT_TO_MARKET)) {
			return;
		}

		DirectToMarketUnit.getInstance().show(activity);


	}

	/**
	 * The public API for setting DTM listener. the listener is called as soon
	 * as a DTM ad unit is ready or immediately if it is already ready
	 * 
	 * @param onReadyListener
	 */
	@Deprecated
	public static void setDirectToMarketReadyListener(
			OnReadyListener onReadyListener) {

		Method enclosingMethod = new Object() {
		}.getClass().getEnclosingMethod();

		if (AdUtils.isMethodAllowed(enclosingMethod) == false) {
			return;
		}

		if (AdUtils.isMethodReported(enclosingMethod) == false) {
			AdUtils.newApiReport("ad_unit_direct", enclosingMethod)
					.putParam("is_unit_enabled", isAdUnitInitialized(AD_UNITS.DIRECT_TO_MARKET))
					.send();
			AdUtils.markMethodReported(enclosingMethod);
		}

		if (!isAdUnitInitialized(AD_UNITS.DIRECT_TO_MARKET)) {

			return;
		}

		// Same ready-now-or-later contract as the interstitial listener. A null listener throws
		// only when the unit is already ready.
		boolean isReadyCurrently = DirectToMarketUnit.getInstance().isReady();

		if (isReadyCurrently == true) {

			onReadyListener.onReady(AD_UNITS.DIRECT_TO_MARKET);

		} else {

			DirectToMarketUnit.getInstance().setReadyListener(onReadyListener);
		}

	}



	/**
	 * The public API for checking if DTM unit is ready for display
	 * 
	 * @return true if ready, false otherwise
	 */
	public static boolean isDirectToMarketReady() {

		Method enclosingMethod = new Object() {
		}.getClass().getEnclosingMethod();

		if (AdUtils.isMethodAllowed(enclosingMethod) == false) {
			return false;
		}

		if (AdUtils.isMethodReported(enclosingMethod) == false) {
			AdUtils.newApiReport("ad_unit_direct", enclosingMethod)
					.putParam("is_unit_enabled", isAdUnitInitialized(AD_UNITS.DIRECT_TO_MARKET))
					.send();
			AdUtils.markMethodReported(enclosingMethod);
		}

		if (!isAdUnitInitialized(AD_UNITS.DIRECT_TO_MARKET)) {

			return false;
		}

		return DirectToMarketUnit.getInstance().isReady();

	}

	/**
	 * Performs the actual initialization of MobileCore and of the enabled ad
	 * units.
	 * 
	 * @param activity
	 *            A context for initialization needs
	 * @param devHash
	 *            The developer hash
	 * @param logLevel
	 *            The logger level
	 * @param userProperties
	 *            user's properties
	 * @param adUnitsEnabled
	 *            the ad units the publisher defined as enabled
	 */
	private static void initInternal(final Context activity, String devHash,
			LOG_TYPE logLevel, UserProperties userProperties,
			AD_UNITS... adUnitsEnabled) {

		// Rejects a null or empty hash before any state changes, so a failed call leaves
		// sInitialized false and can be retried.
		if (TextUtils.isEmpty(devHash)) {
			throw new IllegalArgumentException(
					"MobileCore init method got an empty developer hash string.");
		}

		/** inits Debug Logger instance at first use **/
		try {
			// The debug logger is set up on every init call, even repeated ones, before the
			// already-initialized check.
			debugLogger = DebugTools.getInstance();
			debugLogger.initialize(activity, logLevel);
			/**
			 * store debug logger line number of previous and current calls. log
			 * debug init
			 **/
			if (debugLogger.isEnabled()) {
				debugLogger.storeLineNumber(Thread.currentThread().getStackTrace()[3]
						.getLineNumber());
				debugLogger.logInit();
			}
		} catch (Exception e) {

		}

		// in case we have already called the init method
		if (sInitialized) {
			Logger.log("MobileCore was already initialized", 3);
			return;
		} else {
			sInitialized = true;
		}

		try {
			// From here on the debug logger may be null if its creation threw above, hence the
			// null check.
			if (debugLogger != null && debugLogger.isEnabled()) {
				debugLogger.initReporting();
				debugLogger.loadSettings(activity);
			}
		} catch (Exception e) {

		}

		for (AD_UNITS current : adUnitsEnabled) {

			Logger.log("MobileCore , init() | " + current + " is supported",
					3);
			enabledAdUnits.add(current);

		}

		// Must run before Analytics.getPreferences and AdUtils.getPreferences are used below.
		AdUtils.initContext(activity);

		// check what's default launcher (and save home package name) ...
		Intent homeIntent = new Intent();
		homeIntent.setAction(Intent.ACTION_MAIN);
		homeIntent.addCategory(Intent.CATEGORY_HOME);
		// sAppContext is set by the public init overloads through initUiHandler before this method
		// runs. Calling initInternal without that step would fail here.
		PackageManager pm = sAppContext.getPackageManager();
		ResolveInfo res = pm.resolveActivity(homeIntent, 0);
		if (res != null && res.activityInfo != null
				&& res.activityInfo.packageName != null) {

			// Stored in lower case so later comparisons of package names do not depend on case.
			sHomePackageName = res.activityInfo.packageName.toLowerCase();

		}

		try {
			// The instanceof test only rejects null, since the parameter is already typed
			// LOG_TYPE. Null falls back to PRODUCTION.
			if (logLevel != null && logLevel instanceof LOG_TYPE) {
				Logger.setLogType(logLevel);
			} else {
				Logger.setLogType(LOG_TYPE.PRODUCTION);
			}

			// The in-memory hash is set before it is persisted, so getDevHash works even if the
			// write below fails.
			MobileCore.devHash = devHash;

			// encode dev hash and store it
			if (!TextUtils.isEmpty(devHash) && activity != null) {
				// The file and key names are opaque strings. The same literals must be used in
				// getDevHash or the stored hash will not be found.
				SharedPreferences prefs = AdUtils.getPreferences(activity, "s#ges#gd1%ds#gos#gcs#ghss#gas#gh");
				SharedPreferences.Editor editor = prefs.edit();

				/** store debug logger line number of previous and current calls **/
				if (debugLogger.isEnabled()) {
					// Given the same editor, so anything it writes is saved by the single commit
					// below.
					debugLogger.storeDevHash(devHash, activity, editor);
				}

				editor.putString(
						"1%dns#ge1%dk1%do1%dts#g_1%dss#gfs#ge1%dr1%dp",
						StringCodec.encode(MobileCore.devHash));
				// commit is synchronous, so the hash is on disk before the ad units start.
				editor.commit();
			}

			// A null argument keeps any earlier value rather than clearing it.
			if (userProperties != null) {
				MobileCore.userProperties = userProperties;
			}

			// read the first run flags and report the first run
			String currentFirstRun = Analytics.getPreferences().getString(
					"prefs_first_run", "true");
			// The newer key decides whether a first run is reported at all.
			String currentFirstRunNewFormat = Analytics.getPreferences().getString(
					"prefs_first_run1.0", "true");

			// The first-run report is deferred until AppIdentity dispatches. The values read now
			// are captured, so a later flag change does not affect this report.
			AppIdentity.getInstance(sAppContext).registerListener(
					new FirstRunReporter(currentFirstRunNewFormat, currentFirstRun));

			AnimationLoader.loadPreloaderAssets();

			// Interstitial and direct-to-market are set up synchronously, on the calling thread.
			if (enabledAdUnits.contains(AD_UNITS.INTERSTITIAL)) {
				InterstitialUnit.getInstance().initialize(activity);
			}

			if (enabledAdUnits.contains(AD_UNITS.STICKEEZ)) {
				Runnable runnable = new Runnable() {

					@Override
					public void run() {
						StickeezManager.getInstance().initialize(activity);

					}
				};
				// Stickeez setup is delayed by 1000 ms and runs on the UI handler's thread.
				getUiHandler().postDelayed(runnable, 1000);
			}

			if (enabledAdUnits.contains(AD_UNITS.DIRECT_TO_MARKET)) {
				DirectToMarketUnit.getInstance().initialize(activity);
			}

			if (enabledAdUnits.contains(AD_UNITS.NATIVE_ADS)) {
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						NativeAdsSupport.getInstance().initialize(activity);

					}
				};
				// Native ads setup is delayed by the same 1000 ms, on the UI thread.
				getUiHandler().postDelayed(runnable, 1000);
			}

		} catch (Exception ex) {
			ErrorReporter
					.report(sAppContext, ReportConstants.ReportType.REPORT_TYPE_ERROR)
					.setException(ex)
					.putFlatString("1%dns#ge1%dk1%do1%dt", devHash)
					.send();

		}
	}

	/**
	 * Returns the developer hash that was set by the publisher in the init
	 * mobileCore method
	 * 
	 * @return returns the dev hash if its set i.e. init was called, returns
	 *         null otherwise
	 */
	protected static String getDevHash() {
		// Uses the stored application context, so before init this returns the static value only,
		// which is null unless set elsewhere.
		return getDevHash(sAppContext);
	}

	/**
	 * Returns the developer hash that was set by the publisher in the init
	 * mobileCore method
	 * 
	 * @return returns the dev hash if its set i.e. init was called, returns
	 *         null otherwise
	 */
	protected static String getDevHash(Context activity) {

		// The stored value is read back only when memory holds no hash, for example after a
		// process restart with no new init.
		if (TextUtils.isEmpty(devHash) && activity != null) {
			SharedPreferences prefs = AdUtils.getPreferences(activity, "s#ges#gd1%ds#gos#gcs#ghss#gas#gh");

			String devHashEd = prefs.getString(
					"1%dns#ge1%dk1%do1%dts#g_1%dss#gfs#ge1%dr1%dp", "");

			// An empty stored string is passed to decode as is, and its result becomes the cached
			// value.
			devHash = StringCodec.decode(devHashEd);
		}

		return devHash;
	}

	/**
	 * Initialize the UIHandler instance that is later used for UI actions
	 * 
	 * @param activity
	 *            The activity used for extracting the getApplicationContext()
	 */
	protected static void initUiHandler(Context activity) {

		// The handler is bound to the looper of the first caller. If that caller is a background
		// thread, the thread needs a looper, or the Handler constructor throws.
		if ((sUIHandler == null) || (sAppContext == null)) {

			Logger.log("SETTING sUIHandler", 55);

			sUIHandler = new Handler();

			// Both fields are rebuilt together if either is missing.
			sAppContext = activity.getApplicationContext();
		}

	}

	/**
	 * Returns the user properties parameters
	 * 
	 * @return returns user properties
	 */
	protected static JSONObject getUserParams() {
		// Null when init got no user properties.
		return userProperties != null ? userProperties.getParams() : null;
	}

	/**
	 * Get the UIHandler.
	 * 
	 * @return the UI Handler instance
	 */
	protected static Handler getUiHandler() {
		return sUIHandler;
	}

	protected static Context getAppContext() {
		return sAppContext;
	}

	/**
	 * This method is used for checksing if a given ad unit was initialized by
	 * the publisher
	 * 
	 * @param adUnit
	 *            the add unit that is checked
	 * @return true if the unit is initilized, false otherwise
	 */
	private static boolean isAdUnitInitialized(AD_UNITS adUnit) {

		// A unit is available only if it was passed to the first successful init.
		boolean isUnitInit = enabledAdUnits.contains(adUnit);

		Logger.log("MobileCore , checkAndHanleAdUnitInit() | adUnit:" + adUnit
				+ " , isUnitInit:" + isUnitInit, 55);

		if (isUnitInit == false) {

			StackTraceElement[] trace = Thread.currentThread()
					.getStackTrace();
			// The length check guards the index 3 read. Frame 3 is the public API method that
			// asked about the unit.
			if (trace != null && trace.length > 3) {
				StackTraceElement caller = trace[3];
				// A level 2 log names the API the publisher called without enabling its unit.
				Logger.log("Trying to use " + caller.getMethodName() + "() when "
						+ adUnit.getClass().getSimpleName() + "." + adUnit
						+ " was not specified in MobileCore.init()",
						2);

			}

		}

		return isUnitInit;
	}

	/**
	 * A public API for opening a url specified by the publisher
	 * 
	 * @param activity
	 *            the host activity
	 * @param url
	 *            the url address to open
	 * @param internal
	 *            whether the url is opened internally
	 */
	public static void openUrl(final Activity activity, final String url,
			final boolean internal) {

		// Sets up the handler first. Unlike other APIs, this one has no allow check and runs
		// whatever the init state.
		initUiHandler(activity);

		// anonymous class used to obtain the calling API method
		Method enclosingMethod = new Object() {
		}.getClass().getEnclosingMethod();

		if (AdUtils.isMethodReported(enclosingMethod) == false) {
			AdUtils.newApiReport("ad_unit_general", enclosingMethod).putParam("internal", internal).send();
			AdUtils.markMethodReported(enclosingMethod);
		}

		AdUtils.openUrl(activity, url, internal);

		return;
	}


	
	/**
	 * Public API for refreshing interstitial and Stickeez offers
	 */
	public static void refreshOffers() {

		Method enclosingMethod = new Object() {
		}.getClass().getEnclosingMethod();

		if (AdUtils.isMethodAllowed(enclosingMethod) == false) {
			return;
		}

		if (AdUtils.isMethodReported(enclosingMethod) == false) {
			AdUtils.newApiReport("ad_unit_general", enclosingMethod).send();
			AdUtils.markMethodReported(enclosingMethod);
		}

		// Only the interstitial and Stickeez units are refreshed. Direct-to-market and native ads
		// are left alone.
		if (enabledAdUnits.contains(AD_UNITS.INTERSTITIAL)) {
			InterstitialUnit.getInstance().refresh();
		}

		if (enabledAdUnits.contains(AD_UNITS.STICKEEZ)) {
			StickeezManager.getInstance().refresh();
		}

	}

	/**
	 * Public API for initialising MobileCore
	 * 
	 * @param activity
	 *            A context for initialization needs
	 * @param devHash
	 *            The developer hash
	 * @param logType
	 *            The logger level
	 * @param adUnitsEnabled
	 *            list of ad units of the types <code>AD_UNITS </code>
	 */
	public static void init(Context activity, String devHash, LOG_TYPE logType,
			AD_UNITS... adUnitsEnabled) {
		// The handler and app context must exist before initInternal, which reads sAppContext.
		initUiHandler(activity);

		Method enclosingMethod = new Object() {
		}.getClass().getEnclosingMethod();

		if (AdUtils.isMethodReported(enclosingMethod) == false) {
			String[] unitsStrings = null;

			// A null varargs array is reported as a null list. A null element in the array would
			// throw in toString.
			if (adUnitsEnabled != null) {
				unitsStrings = new String[adUnitsEnabled.length];

				for (int i = 0; i < adUnitsEnabled.length; i++) {
					unitsStrings[i] = adUnitsEnabled[i].toString();

				}
			}

			AdUtils.newApiReport("ad_unit_general", enclosingMethod)
					.putParamArray("ad_units", unitsStrings)
					.putParam("log_level", AdUtils.toReportValue(logType))
					.send();
			AdUtils.markMethodReported(enclosingMethod);
		}

		// No user properties are passed here, so any set by an earlier init are kept.
		MobileCore.initInternal(activity, devHash, logType, null, adUnitsEnabled);

	}

	/**
	 * Public API for initialising MobileCore
	 * 
	 * @param activity
	 *            A context for initialization needs
	 * @param devHash
	 *            The developer hash
	 * @param userProperties
	 *            user's properties
	 * @param logType
	 *            The logger level
	 * @param adUnitsEnabled
	 *            list of ad units of the types <code>AD_UNITS </code>
	 * 
	 */
	public static void init(Context activity, String devHash,
			UserProperties userProperties, LOG_TYPE logType, AD_UNITS... adUnitsEnabled) {
		initUiHandler(activity);

		Method enclosingMethod = new Object() {
		}.getClass().getEnclosingMethod();

		if (AdUtils.isMethodReported(enclosingMethod) == false) {
			String[] unitsStrings = null;

			if (adUnitsEnabled != null) {
				unitsStrings = new String[adUnitsEnabled.length];

				for (int i = 0; i < adUnitsEnabled.length; i++) {
					unitsStrings[i] = adUnitsEnabled[i].toString();

				}
			}

			AdUtils.newApiReport("ad_unit_general", enclosingMethod)
					.putParamArray("ad_units", unitsStrings)
					.putParam("log_level", AdUtils.toReportValue(logType))
					.send();
			AdUtils.markMethodReported(enclosingMethod);
		}

		MobileCore.initInternal(activity, devHash, logType, userProperties, adUnitsEnabled);

	}

	// //////////////////////// Stickeez support ////////////////////////////////
	/**
	 * The public API for setting the position of Stickeez.
	 * 
	 * @param ePosition
	 *            , the position enum
	 */
	public static void setStickeezPosition(EStickeezPosition ePosition) {

		Method enclosingMethod = new Object() {
		}.getClass().getEnclosingMethod();

		if (AdUtils.isMethodAllowed(enclosingMethod) == false) {
			return;
		}

		if (AdUtils.isMethodReported(enclosingMethod) == false) {
			AdUtils.newApiReport("ad_unit_stickeez", enclosingMethod)
					.putParam("is_unit_enabled", isAdUnitInitialized(AD_UNITS.STICKEEZ))
					.putParam("stickeez_position", AdUtils.toReportValue(ePosition))
					.send();
			AdUtils.markMethodReported(enclosingMethod);
		}

		if (!isAdUnitInitialized(AD_UNITS.STICKEEZ)) {
			return;
		}

		StickeezManager.getInstance().setPosition(ePosition);

	}

	/**
	 * The public API for setting where to position the Stickee Handle.
	 * 
	 * @param activity
	 *            the activity hosting the interface
	 * @param viewId
	 *            the view id below which the Stickee handle will be placed
	 */
	public static void setStickeezPositionBelowView(final Activity activity,
			int viewId) {

		Method enclosingMethod = new Object() {
		}.getClass().getEnclosingMethod();

		if (AdUtils.isMethodAllowed(enclosingMethod) == false) {
			return;
		}

		if (AdUtils.isMethodReported(enclosingMethod) == false) {
			AdUtils.newApiReport("ad_unit_stickeez", enclosingMethod)
					.putParam("is_unit_enabled", isAdUnitInitialized(AD_UNITS.STICKEEZ))
					.send();
			AdUtils.markMethodReported(enclosingMethod);
		}

		if (!isAdUnitInitialized(AD_UNITS.STICKEEZ)) {
			return;
		}

		StickeezManager.getInstance().setPositionBelowView(activity, viewId);

	}

	/**
	 * The public API for displaying the Stickee.
	 * 
	 * @param activity
	 *            An activity instance used for Stickee SDK purposes
	 */
	public static void showStickee(final Activity activity) {

		Method enclosingMethod = new Object() {
		}.getClass().getEnclosingMethod();

		if (AdUtils.isMethodAllowed(enclosingMethod) == false) {
			return;
		}

		if (AdUtils.isMethodReported(enclosingMethod) == false) {
			AdUtils.newApiReport("ad_unit_stickeez", enclosingMethod)
					.putParam("is_unit_enabled", isAdUnitInitialized(AD_UNITS.STICKEEZ))
					.send();
			AdUtils.markMethodReported(enclosingMethod);
		}

		if (!isAdUnitInitialized(AD_UNITS.STICKEEZ)) {
			return;
		}

		// Stickeez is never shown on top of an open interstitial. The call is dropped, not queued.
		if (InterstitialUnit.getInstance().isShowing()) {

			Logger.log("Interstitial is open, not showing Stickeez.", 3);

			return;

		}

		StickeezManager.getInstance().show(activity);

	}

	/**
	 * The public API for hiding the Stickee (if shown).
	 */
	public static void hideStickee() {

		Method enclosingMethod = new Object() {
		}.getClass().getEnclosingMethod();

		if (AdUtils.isMethodAllowed(enclosingMethod) == false) {
			return;
		}

		if (AdUtils.isMethodReported(enclosingMethod) == false) {
			AdUtils.newApiReport("ad_unit_stickeez", enclosingMethod)
					.putParam("is_unit_enabled", isAdUnitInitialized(AD_UNITS.STICKEEZ))
					.send();
			AdUtils.markMethodReported(enclosingMethod);
		}

		if (!isAdUnitInitialized(AD_UNITS.STICKEEZ)) {
			return;
		}

		StickeezManager.getInstance().hide();

	}

	/**
	 * The public API for checking if Stickee is ready for display
	 * 
	 * @return true if Stickee is ready for display, false otherwise
	 */
	public static boolean isStickeeReady() {

		Method enclosingMethod = new Object() {
		}.getClass().getEnclosingMethod();

		if (AdUtils.isMethodAllowed(enclosingMethod) == false) {
			return false;
		}

		if (AdUtils.isMethodReported(enclosingMethod) == false) {
			AdUtils.newApiReport("ad_unit_stickeez", enclosingMethod)
					.putParam("is_unit_enabled", isAdUnitInitialized(AD_UNITS.STICKEEZ))
					.send();
			AdUtils.markMethodReported(enclosingMethod);
		}

		if (!isAdUnitInitialized(AD_UNITS.STICKEEZ)) {
			return false;
		}

		return StickeezManager.getInstance().isReadyForShow();

	}

	/**
	 * The public API for checking if Stickee is shown
	 * 
	 * @return true if stickee is showing it's handle
	 */
	public static boolean isStickeeShowing() {

		Method enclosingMethod = new Object() {
		}.getClass().getEnclosingMethod();

		if (AdUtils.isMethodAllowed(enclosingMethod) == false) {
			return false;
		}

		if (AdUtils.isMethodReported(enclosingMethod) == false) {
			AdUtils.newApiReport("ad_unit_stickeez", enclosingMethod)
					.putParam("is_unit_enabled", isAdUnitInitialized(AD_UNITS.STICKEEZ))
					.send();
			AdUtils.markMethodReported(enclosingMethod);
		}

		if (!isAdUnitInitialized(AD_UNITS.STICKEEZ)) {
			return false;
		}

		return StickeezManager.getInstance().isHandleVisible();

	}

	public static boolean isStickeeShowingOffers() {

		Method enclosingMethod = new Object() {
		}.getClass().getEnclosingMethod();

		if (AdUtils.isMethodAllowed(enclosingMethod) == false) {
			return false;
		}

		if (AdUtils.isMethodReported(enclosingMethod) == false) {
			AdUtils.newApiReport("ad_unit_stickeez", enclosingMethod)
					.putParam("is_unit_enabled", isAdUnitInitialized(AD_UNITS.STICKEEZ))
					.send();
			AdUtils.markMethodReported(enclosingMethod);
		}

		if (!isAdUnitInitialized(AD_UNITS.STICKEEZ)) {
			return false;
		}

		return StickeezManager.getInstance().isOffersShowing();

	}

	/**
	 * The method for setting stickeez ready listener. as soon as the unit is
	 * ready for display the listener is called. in case the unit is already
	 * ready for display, the listener is called immediately
	 * 
	 * @param onReadyListener
	 *            the listener that will be called as soon as the stickeez is
	 *            ready
	 */
	@Deprecated
	public static void setStickeezReadyListener(OnReadyListener onReadyListener) {

		Method enclosingMethod = new Object() {
		}.getClass().getEnclosingMethod();

		if (AdUtils.isMethodAllowed(enclosingMethod) == false) {
			return;
		}

		if (AdUtils.isMethodReported(enclosingMethod) == false) {
			AdUtils.newApiReport("ad_unit_stickeez", enclosingMethod)
					.putParam("is_unit_enabled", isAdUnitInitialized(AD_UNITS.STICKEEZ))
					.send();
			AdUtils.markMethodReported(enclosingMethod);
		}

		if (!isAdUnitInitialized(AD_UNITS.STICKEEZ)) {
			return;
		}

		// The listener fires immediately if Stickeez is ready, and is registered otherwise.
		boolean isStickeezLoaded = StickeezManager.getInstance().isReadyForShow();

		if (isStickeezLoaded == true) {

			onReadyListener.onReady(AD_UNITS.STICKEEZ);

		} else {

			StickeezManager.getInstance().setReadyListener(onReadyListener);
		}

	}

	/**
	 * The public API for building a NativeAdsAdapter
	 * 
	 * @param originalAdapter
	 *            The adapter needed to be changed
	 * @param nativeAdLayoutId
	 *            The resource ID of native Ad layout
	 * @return The new Adapter
	 */
	public static NativeAdsAdapter buildNativeAdsAdapter(Activity activity,
			BaseAdapter originalAdapter, int nativeAdLayoutId) {

		Method enclosingMethod = new Object() {
		}.getClass().getEnclosingMethod();

		if (AdUtils.isMethodAllowed(enclosingMethod) == false) {
			// Null is returned when the method is blocked or native ads were not enabled, so
			// callers must handle a null adapter.
			return null;
		}

		if (AdUtils.isMethodReported(enclosingMethod) == false) {
			AdUtils.newApiReport("ad_unit_native_ads", enclosingMethod)
					.putParam("is_unit_enabled", isAdUnitInitialized(AD_UNITS.NATIVE_ADS))
					.send();
			AdUtils.markMethodReported(enclosingMethod);
		}

		if (!isAdUnitInitialized(AD_UNITS.NATIVE_ADS)) {
			return null;
		}

		// Each call builds a new adapter with its own AdsProvider from the NativeAdsSupport
		// singleton.
		return new NativeAdsAdapter(activity, originalAdapter,
				nativeAdLayoutId, NativeAdsSupport.getInstance().new AdsProvider());

	}

	/**
	 * The public API for setting if NativeAds should support banners
	 * 
	 * @param showBanner
	 *            Whether or not a banner is used.
	 */
	public static void setNativeAdsBannerSupport(boolean showBanner) {

		Method enclosingMethod = new Object() {
		}.getClass().getEnclosingMethod();

		if (AdUtils.isMethodAllowed(enclosingMethod) == false) {
			return;
		}

		if (AdUtils.isMethodReported(enclosingMethod) == false) {
			AdUtils.newApiReport("ad_unit_native_ads", enclosingMethod)
					.putParam("is_unit_enabled", isAdUnitInitialized(AD_UNITS.NATIVE_ADS))
					.putParam("support_banners", showBanner)
					.send();
			AdUtils.markMethodReported(enclosingMethod);
		}

		if (!isAdUnitInitialized(AD_UNITS.NATIVE_ADS)) {
			return;
		}

		NativeAdsSupport.getInstance().setBannerSupport(showBanner);

	}


	/**
	 * The public API for setting of ad unit events.
	 * 
	 * @param listener
	 *            A listener for ad unit events
	 */
	public static void setAdUnitEventListener(AdUnitEventListener listener) {

		Method enclosingMethod = new Object() {
		}.getClass().getEnclosingMethod();

		if (AdUtils.isMethodAllowed(enclosingMethod) == false) {
			return;
		}

		if (AdUtils.isMethodReported(enclosingMethod) == false) {

			AdUtils.newApiReport("ad_unit_general", enclosingMethod)
					.send();
			AdUtils.markMethodReported(enclosingMethod);
		}

		// Replaces any earlier listener. Passing null stops event delivery.
		mAdUnitEventListener = listener;
	}

	/**
	 * The protected API for notifying ad unit events.
	 * 
	 * @param adUnit
	 *            the ad unit the event belongs to
	 * @param event
	 *            the event type
	 */
	protected static void notifyAdUnitEvent(AD_UNITS adUnit,
			AdUnitEventListener.EVENT_TYPE event) {

		// Events for units that were not enabled at init are dropped even when a listener is set.
		if (mAdUnitEventListener != null && isAdUnitInitialized(adUnit)) {
			mAdUnitEventListener.onAdUnitEvent(adUnit, event);
		}
	}



	public enum AD_UNIT_SHOW_TRIGGER {
		/**
		 * Each constant carries the string used for it in reports, not its enum name.
		 */
		APP_START("appStart"), APP_EXIT("appExit"), BUTTON_CLICK("buttonClick"), GAME_LEVEL_END_WIN(
				"gameLevelEndWin"), GAME_LEVEL_END_LOSE("gameLevelEndLose"), CUSTOM(
				"custom"), NOT_SET("notSet");

		private String reportValue;

		private AD_UNIT_SHOW_TRIGGER(String reportValue) {
			this.reportValue = reportValue;
		}

		public final String getReportValue() {
			return reportValue;
		}
	}

	/**
	 * Sets mediation and plugin info.
	 * 
	 * @param params
	 *            JSON string containing mediation & plugin information
	 */
	private static void setMediationParams(String params) {
		try {
			JSONObject paramsJsonObject = new JSONObject(params);
			String pluginType = paramsJsonObject.optString("plugin");
			AdUtils.setPluginType(pluginType);
			String mediationType = paramsJsonObject.optString("mediation");
			AdUtils.setMediationType(mediationType);
		} catch (Exception e) {
			Logger.log("mediation or plugin params exception",
					55);
		}
	}
}
