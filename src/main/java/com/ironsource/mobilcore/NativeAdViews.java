package com.ironsource.mobilcore;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Arrays;

/**
 * Handles the views that need to be filled when we render a native ad.
 * 
 * TextView mainView - REQUIRED. the view that will hold the title text.
 * 
 * TextView descriptionView - OPTIONAL. the view that will hold the description text.
 * 
 * ImageView iconView / ImageView bannerView - at least one of them is required.
 */
final class NativeAdViews {
	/**
	 * Each view is looked up by resource name in the host app's package, so any of these may be
	 * null when the layout lacks that id.
	 */
	private ImageView iconView;
	private TextView titleView;
	private TextView descriptionView;
	private ImageView bannerView;

	private TextView complianceView;
	private ImageView complianceBadgeView;

	private NativeAd nativeAd;
	/**
	 * Static, so one call to disableGooglePlayBadge affects every later addComplianceLayout in the
	 * process.
	 */
	private static Boolean googlePlayBadgeDisabled = false;

	public void findViews(View v) {
		Context context = v.getContext();
		Resources resources = context.getResources();
		String packageName = context.getPackageName();

		iconView = (ImageView) findViewByName(v, resources, "mc_nativeAd_iconIV", packageName);
		titleView = (TextView) findViewByName(v, resources, "mc_nativeAd_mainTV", packageName);
		descriptionView = (TextView) findViewByName(v, resources, "mc_nativeAd_descriptionTV", packageName);
		bannerView = (ImageView) findViewByName(v, resources, "mc_nativeAd_bannerIV", packageName);

		// Only logs; the banner view is still bound even when banner support is off.
		if (bannerView != null && !NativeAdsSupport.getInstance().isBannerSupportEnabled()) {
			Logger.log("You should enable banners by calling MobileCore.setNativeAdsBannerSupport(true).", 4);
		}

		complianceView = (TextView) findViewByName(v, resources, "mc_nativeAd_complianceTV", packageName);
		complianceBadgeView = (ImageView) findViewByName(v, resources, "mc_nativeAd_complianceBadgeIV", packageName);

		// The name lookup fails for views that addComplianceLayout created itself, since those
		// carry generated ids rather than layout ids; fall back to the stored generated ids.
		if (complianceView == null) {
			complianceView = (TextView) v.findViewById(complianceTextId);
		}
		if (complianceBadgeView == null) {
			complianceBadgeView = (ImageView) v.findViewById(complianceBadgeId);
		}
	}

	/**
	 * Requires findViews to have run first: titleView and complianceView are dereferenced without
	 * null checks.
	 */
	public void bind(View v, NativeAd nativeAd, View.OnClickListener clickListener) {

		this.nativeAd = nativeAd;

		titleView.setText(this.nativeAd.getTitle());

		if (descriptionView != null) {
			descriptionView.setText(nativeAd.getDescription());
		}

		// the compliance text comes with the ad, so it is set during bind time.
		complianceView.setText(nativeAd.getAssets().getComplianceSettings().getText());

		if (iconView != null) {
			loadImage(nativeAd.getIconUrl(), iconView, nativeAd.getAssets().getIconPlaceholder());
		}

		if (bannerView != null) {
			loadImage(nativeAd.getBannerUrl(), bannerView, nativeAd.getAssets().getBannerPlaceholder());
		}

		v.setOnClickListener(clickListener);
	}

	public NativeAd getNativeAd() {
		return nativeAd;
	}

	/**
	 * Checking if the url can be used in the imageView. Needed for recycling in order to avoid duplications images
	 * 
	 * @return true if the image view can hold the url passed.
	 */
	private static boolean shouldReload(String url, ImageView imageView) {

		// Defaults to true, so an untagged view or a failed check always leads to a fresh load.
		boolean forceReload = true;
		Object tag = imageView.getTag();
		try {
			if (tag instanceof BitmapLoadTask) {
				BitmapLoadTask bitmapLoadTask = (BitmapLoadTask) tag;

				if (bitmapLoadTask != null) {
					// if the imageView is bound to another url, cancel its task
					// and force a reload.
					if (url != bitmapLoadTask.getImageUrl()) {
						bitmapLoadTask.cancel(true);
						forceReload = true;
					} else {
						forceReload = false;
					}
				}
			}

		} catch (Exception e) {
			ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(e).send();
		}
		return forceReload;
	}

	/**
	 * Loads the bitmap from disk asynchronously and adds it to the imageView. If it is already in the cache, then add
	 * the bitmap from the cache.
	 */
	private static void loadImage(String url, ImageView imageView, Bitmap placeholder) {
		if (url != null) {
			try {
				NativeAdsSupport nativeAdsSupportInstance = NativeAdsSupport.getInstance();

				// check if it already in the cache.
				Bitmap bitmap = nativeAdsSupportInstance.getBitmapCache().get(url);
				// A cache hit sets the bitmap directly; a task still loading another url for this
				// view is cancelled and untagged, so it cannot replace the bitmap later.
				if (bitmap != null) {
					shouldReload(url, imageView);
					imageView.setTag(null);
					imageView.setImageBitmap(bitmap);
					return;
				}
				// if we should reload the image set the placeHolder image
				// and schedule download.
				if (shouldReload(url, imageView)) {
					// The placeholder and tag are set before the task starts, so a recycled view
					// shows the placeholder and a later bind can find and cancel this task.
					BitmapLoadTask bitmapLoadTask = new BitmapLoadTask(url, imageView);
					imageView.setImageBitmap(placeholder);
					imageView.setTag(bitmapLoadTask);
					AdUtils.execute(bitmapLoadTask, null);
				}
				return;
			} catch (Exception e) {
				ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR)
						.setExceptionDetail("NativeAds ## loadImageIntoIVAsync ## " + e.getMessage()).send();
			}
		} else {
			shouldReload(null, imageView);
			imageView.setTag(null);
		}
		// setting the placeHolder if url is null or loading failed.
		imageView.setImageBitmap(placeholder);
	}

	private static void styleBadge(Context context, TextView complianceView, NativeAdsSupport.Style style) {
		// This is 3 dp converted to pixels.
		int margin3Dp = DisplayUtils.dpToPx(context, 3.0F);

		complianceView.setTextColor(style.getTextColor());
		complianceView.setPadding(margin3Dp, 0, margin3Dp, 0);

		// Add round corners and background color
		GradientDrawable shape = new GradientDrawable();
		// The radius is in raw pixels, not dp.
		shape.setCornerRadius(8.0F);
		shape.setColor(style.getBackgroundColor());
		DisplayUtils.setBackground(complianceView, shape);
	}

	/**
	 * Generated once per process and reused, so every wrapped layout shares the same two ids and
	 * findViews can find them again.
	 */
	private static int complianceTextId = 0;
	private static int complianceBadgeId = 0;

	public static View addComplianceLayout(Context context, View view, NativeAdsSupport.Style style) {
		View result = view;
		try {
			Resources resources = context.getResources();
			String packageName = context.getPackageName();

			View complianceText = findViewByName(view, resources, "mc_nativeAd_complianceTV", packageName);
			// if we don't have a compliance text add one next to the mainTV.
			if (complianceText == null) {
				// Assumes the main title view exists and has a ViewGroup parent; otherwise the
				// cast or dereference throws and the catch below returns the view unchanged.
				TextView mainTV = (TextView) findViewByName(view, context.getResources(),
						"mc_nativeAd_mainTV", context.getPackageName());
				// Read before the title view is detached, because the wrapper layout takes these
				// params over.
				ViewGroup.LayoutParams mainTVLayoutParams = mainTV.getLayoutParams();

				TextView newComplianceTextView = new TextView(context);
				styleBadge(context, newComplianceTextView, style);

				if (complianceTextId == 0) {
					complianceTextId = DisplayUtils.generateViewId();
				}

				newComplianceTextView.setId(complianceTextId);

				// get the mainTV's parent, and the mainTv's index in its parent,
				// Both are needed, so that after we will add the ViewGroup in
				// the exact place the mainTv was.
				ViewGroup mainTVParent = (ViewGroup) mainTV.getParent();
				int mainTVIndexInParent = mainTVParent.indexOfChild(mainTV);

				// detach the mainTV so it can be added to the new layout.
				mainTVParent.removeView(mainTV);

				// create a horizontal LinearLayout for the compliance text and the mainTV
				LinearLayout newLinearLayout = new LinearLayout(context);
				newLinearLayout.setOrientation(LinearLayout.HORIZONTAL);

				// the new LinearLayout takes the mainTV's layout params
				newLinearLayout.setLayoutParams(mainTVLayoutParams);

				// add the compliance view
				newLinearLayout.addView(newComplianceTextView);
				// The compliance text is added first, so it sits to the left of the title.
				newLinearLayout.addView(mainTV);

				// add the new layout where the mainTV was
				mainTVParent.addView(newLinearLayout, mainTVIndexInParent);
			} else {
				styleBadge(context, (TextView) complianceText, style);
			}

			// Badge wrapping happens only while the Google Play badge is not disabled.
			if (!googlePlayBadgeDisabled) {
				// if we don't have a compliance badge wrap the view with a layout holding one.
				View complianceBadgeView = findViewByName(view, resources, "mc_nativeAd_complianceBadgeIV", packageName);
				if (complianceBadgeView == null) {
					int margin3Dp = DisplayUtils.dpToPx(context, 3.0F);

					RelativeLayout badgeFrame = new RelativeLayout(context);
					// AbsListView params let the returned frame be used directly as a list row.
					badgeFrame.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));

					LinearLayout complianceLayout = new LinearLayout(context);
					android.widget.RelativeLayout.LayoutParams complianceLayoutParams = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					// Pins the badge to the right edge, over the original view.
					complianceLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					complianceLayout.setLayoutParams(complianceLayoutParams);

					complianceLayout.setOrientation(LinearLayout.HORIZONTAL);
					complianceLayout.setGravity(Gravity.CENTER_VERTICAL);
					complianceLayout.setPadding(margin3Dp, margin3Dp, margin3Dp, margin3Dp);

					ImageView newComplianceBadgeView = new ImageView(context);
					android.widget.LinearLayout.LayoutParams complianceBadgeParams = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					complianceBadgeParams.rightMargin = margin3Dp;
					newComplianceBadgeView.setLayoutParams(complianceBadgeParams);

					// set the designed imageView
					newComplianceBadgeView.setImageBitmap(style.getBadgeBitmap());

					if (complianceBadgeId == 0) {
						complianceBadgeId = DisplayUtils.generateViewId();
					}

					newComplianceBadgeView.setId(complianceBadgeId);

					complianceLayout.addView(newComplianceBadgeView);

					badgeFrame.addView(view);
					badgeFrame.addView(complianceLayout);

					// The caller gets a new root view; the original view becomes its first child.
					result = badgeFrame;
				} else {
					((ImageView) complianceBadgeView).setImageBitmap(style.getBadgeBitmap());
				}
			}

		} catch (Exception e) {
			ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(e).send();
		}
		// On any exception the report is sent and the original, possibly half-changed, view is
		// returned.
		return result;
	}

	/**
	 * Inflates the layout passed by the developer and checks that it contains the mandatory ids, logging a warning
	 * for each missing one.
	 */
	public static boolean isValidLayout(Context context, LayoutInflater inflater, int layout) {
		Resources resources = context.getResources();
		String packageName = context.getPackageName();

		// create the layout and find the views found on the users layout.
		View v = inflater.inflate(layout, null);

		View icon = findViewByName(v, resources, "mc_nativeAd_iconIV", packageName);
		View banner = findViewByName(v, resources, "mc_nativeAd_bannerIV", packageName);
		View mainText = findViewByName(v, resources, "mc_nativeAd_mainTV", packageName);
		boolean result = true;
		// check iv case
		if (icon == null && banner == null) {
			result = false;
			warnMissingIds("mc_nativeAd_iconIV", "mc_nativeAd_bannerIV");
		}

		// check main text case
		if (mainText == null) {
			result = false;
			warnMissingIds("mc_nativeAd_mainTV");
		}
		return result;
	}

	/**
	 * Returns true if the layout has both the compliance badge id and the compliance text id.
	 */
	public static boolean hasComplianceViews(Context context, View view) {
		boolean result = false;
		Resources resources = context.getResources();
		String packageName = context.getPackageName();

		View complianceBadge = findViewByName(view, resources, "mc_nativeAd_complianceBadgeIV", packageName);
		View complianceText = findViewByName(view, resources, "mc_nativeAd_complianceTV", packageName);
		if (complianceBadge != null && complianceText != null) {
			result = true;
		}
		return result;
	}

	public static void disableGooglePlayBadge() {
		googlePlayBadgeDisabled = true;
	}

	/**
	 * getIdentifier returns 0 for an unknown name, and the lookup with 0 finds no view, which
	 * gives null.
	 */
	private static View findViewByName(View v, Resources resources, String name, String packageName) {
		return v.findViewById(resources.getIdentifier(name, "id", packageName));
	}

	private static void warnMissingIds(String... ids) {
		if (ids.length == 1) {
			Logger.log(
					"The layout passed to mobileCore does not contain the mandatory '" + ids[0]
							+ "' id. " + "please refer to the documentation for more information", 2);
		} else if (ids.length > 1) {
			Logger.log("The layout passed to mobileCore must contain at least one of the following ids:"
					+ Arrays.toString(ids)
					+ ". please refer to the documentation for more information", 2);
		}
	}

	/**
	 * BitmapWorkerTask which decodes the bitmap, and add it to the imageView.
	 */
	static final class BitmapLoadTask extends AsyncTask<Void, Void, Bitmap> {

		ImageView imageView;
		String imageUrl;

		public BitmapLoadTask(String url, ImageView imageView) {
			this.imageView = imageView;
			this.imageUrl = url;
		}

		public String getImageUrl() {
			return imageUrl;
		}

		/**
		 * We call this method from a background thread because it's lengthy.
		 */
		private Bitmap decodeBitmap() {
			Bitmap result = null;
			try {
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(imageUrl, options);

				// The first pass reads only the bounds, so the sample size can be chosen before
				// the full decode allocates any pixels.
				DisplayUtils.setSampleSize(MobileCore.getAppContext(), options);

				options.inJustDecodeBounds = false;

				result = BitmapFactory.decodeFile(imageUrl, options);

			} catch (Exception e) {
				ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR)
						.setExceptionDetail("BitmapWorkerTask ## doInBackground ##" + e.getMessage()).send();
				result = null;
			}
			return result;
		}

		/**
		 * decoded a bitmap from disk in a background thread so it won't lag the UI.
		 */
		@Override
		protected Bitmap doInBackground(Void... params) {
			return decodeBitmap();
		}

		/**
		 * adding the bitmap to the imageView.
		 */
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			if (bitmap == null) {
				ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR)
						.setExceptionDetail("NativeAds ## BitmapWorkerTask ## Failed to decode " + imageUrl).send();
			} else if (bitmap != null) {
				try {
					// A view that is not yet laid out has width 0; the bitmap then keeps its own width.
					int imageViewWidth = this.imageView.getWidth() > 0 ? this.imageView.getWidth() : bitmap.getWidth();
					// Height follows the aspect ratio: a 200x100 bitmap in a 300 px wide view
					// becomes 300x150.
					int heightByExactWidth = imageViewWidth * bitmap.getHeight() / bitmap.getWidth();
					// scale to the imageView's width, keeping the bitmap's aspect ratio.
					Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, imageViewWidth,
							heightByExactWidth, false);

					// if createScaledBitmap returned the same bitmap it must not be recycled
					if (!scaledBitmap.equals(bitmap) && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						bitmap.recycle();
					}
					// put the scaled bitmap in cache.
					Logger.log("NativeAds | onDecodeBitmapAsyncSuccess | getBitmapCache()",
								   55);
					// Cached under the file path, so later binds of the same URL skip decoding.
					NativeAdsSupport.getInstance().getBitmapCache().put(imageUrl, scaledBitmap);
					// Sets the bitmap without checking whether the view has since been rebound;
					// only cancellation in shouldReload guards against that.
					this.imageView.setImageBitmap(scaledBitmap);
				} catch (Error e) {
					ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR)
							.setExceptionDetail("NativeAds ## BitmapWorkerTask ## " + e.getMessage()).send();
					e.printStackTrace();

				} catch (Exception e) {
					ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR)
							.setExceptionDetail("NativeAds ## BitmapWorkerTask ## " + e.getMessage()).send();
					// most probably the error will be because layout_height=wrap_content is set on listview
					Logger.log("NativeAds | Use of layout_height=\"wrap_content\" on listview, please fix",
							3);
				}
			} else {
				ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR)
						.setExceptionDetail("BitmapWorkerTask, " + imageUrl + " is null").send();
			}
		}
	}
}
