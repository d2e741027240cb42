/*
 * Binds native ad data to the views of a list-item layout supplied by the host application, and
 * adds compliance text and a badge to that layout. A layout is first checked with
 * isLayoutResourceValid and hasComplianceViews, then decorated by createViewWithComplianceView.
 * initHolder then finds its views by resource name, or by the static generated ids, and updateView
 * fills in the text and starts the image loads. Each image comes from the manager's bitmap cache
 * or from a BitmapWorkerTask stored as the ImageView's tag. This lets a recycled row cancel a
 * pending decode that belongs to another ad.
 */
package com.ironsource.mobilcore;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ironsource.mobilcore.ReportingConsts.EReportType;

import java.util.Arrays;

/**
 * One instance is kept per inflated row: initHolder is called once per row view, and updateView is
 * called each time the row is bound to a new data item.
 */
class NativeAdsAdapterUIHolder {

    /**
     * Replaced on every updateView and returned by getCurrentData, so it always reflects the last
     * item bound to this row.
     */
    private NativeAdsAdapterDataItem mCurrentDataItem;

    /**
     * Any of these stays null when the layout lacks the matching id; updateView checks only the
     * icon, description and banner views for null.
     */
    private ImageView mIconIV;
    private TextView mMainTV;
    private TextView mDescriptionTV;
    private ImageView mBannerIV;
    private TextView mComplianceTV;
    private ImageView mComplianceBadgeIV;

    private static final String VIEW_ID_ICON_IV = "mc_nativeAd_iconIV";
    private static final String VIEW_ID_BANNER_IV = "mc_nativeAd_bannerIV";
    private static final String VIEW_ID_MAIN_TV = "mc_nativeAd_mainTV";
    private static final String VIEW_ID_COMPLIANCE_TV = "mc_nativeAd_complianceTV";
    private static final String VIEW_ID_COMPLIANCE_BADGE_IV = "mc_nativeAd_complianceBadgeIV";
    private static final String VIEW_ID_DESCRIPTION_TV = "mc_nativeAd_descriptionTV";
    /**
     * Resources.getIdentifier returns 0 for an unknown name, and the static generated ids also use
     * 0 to mean not generated yet.
     */
    private static final int NON_VALID_RES_ID = 0;
    /**
     * Resource type passed to getIdentifier, so each name is resolved as an R.id entry of the host
     * package.
     */
    private static final String ID_FIELD = "id";

    // Disable Google Play Badge if needed
    private static Boolean sDisableGooglePlayBadge = false;


    /**
     * Resolves each view once so that later binds avoid repeated name lookups; the banner check
     * only logs a hint and still keeps the banner view.
     */
    public void initHolder(View view) {
        Context context = view.getContext();
        Resources res = context.getResources();
        String packageName = context.getPackageName();

        mIconIV = (ImageView) findViewByName(view, res, VIEW_ID_ICON_IV, packageName);
        mMainTV = (TextView) findViewByName(view, res, VIEW_ID_MAIN_TV, packageName);
        mDescriptionTV = (TextView) findViewByName(view, res, VIEW_ID_DESCRIPTION_TV, packageName);
        mBannerIV = (ImageView) findViewByName(view, res, VIEW_ID_BANNER_IV, packageName);
        if (mBannerIV != null && !NativeAdsManager.getInstance().isNativeAdsBannerSupportEnabled()) {
            Logger.log("You should enable banners by calling MobileCore.setNativeAdsBannerSupport(true).", Log.INFO);
        }

        // First try to find the compliance views in the given layout; if none is found, fall back to the generated ids
        mComplianceTV = (TextView) findViewByName(view, res, VIEW_ID_COMPLIANCE_TV, packageName);
        mComplianceBadgeIV = (ImageView) findViewByName(view, res, VIEW_ID_COMPLIANCE_BADGE_IV, packageName);

        // The generated ids only match views built by createComplianceTextView or
        // createComplianceBadgeImageView, so this view must have passed through
        // createViewWithComplianceView before initHolder runs.
        if (mComplianceTV == null) mComplianceTV = (TextView) view.findViewById(sComplianceId);
        if (mComplianceBadgeIV == null) mComplianceBadgeIV = (ImageView) view.findViewById(sBadgeComplianceId);

    }

    /**
     * The main and compliance text views are used without null checks, so initHolder must have
     * found both of them on this row first. The listener replaces any listener set on the row by
     * an earlier bind.
     */
    public void updateView(View view, NativeAdsAdapterDataItem data, View.OnClickListener onClickListener) {
        mCurrentDataItem = data;
        mMainTV.setText(mCurrentDataItem.getMainText());

        if (mDescriptionTV != null) mDescriptionTV.setText(mCurrentDataItem.getSecondaryText());

        // Display the compliance text
        mComplianceTV.setText(mCurrentDataItem.getNativeAdsConfig().getComplianceData().getText());

        if (null != mIconIV) {
            loadImageIntoIVAsync(mCurrentDataItem.getIconPath(), mIconIV, mCurrentDataItem.getNativeAdsConfig().getDefaultImageBitmap());
        }

        if (null != mBannerIV) {
            loadImageIntoIVAsync(mCurrentDataItem.getBannerPath(), mBannerIV, mCurrentDataItem.getNativeAdsConfig().getDefaultImageBannerBitmap());
        }
        view.setOnClickListener(onClickListener);
    }

    public NativeAdsAdapterDataItem getCurrentData() {
        return mCurrentDataItem;
    }

    /**
     * Returns true when the caller should start a new decode: there is no task tag, the path
     * differs from the tagged task's path (that task is then cancelled), or an exception is
     * reported. For example, with a task tagged for a.png, a call for b.png cancels it and returns
     * true, while a call for a.png returns false.
     */
    public static boolean cancelPotentialWork(String imagePath, ImageView imageView) {
        final Object tag = imageView.getTag();

        try {
            if (!(tag instanceof BitmapWorkerTask)) {
                return true;
            }
            final BitmapWorkerTask bitmapWorkerTask = (BitmapWorkerTask) tag;

            if (bitmapWorkerTask == null) {
                return true;
            }
            final String taskImagePath = bitmapWorkerTask.getImagePath();
            // Null-safe comparison: two null paths count as equal, so nothing is cancelled and the
            // method returns false.
            if (imagePath == null ? taskImagePath != null : !imagePath.equals(taskImagePath)) {
                bitmapWorkerTask.cancel(true);
                return true;
            }
            return false;
        }
        catch (Exception ex)
        {
            MobileCoreReportData.openReport(EReportType.REPORT_TYPE_ERROR).setError(ex).send();
            return true;
        }
    }


    /**
     * The cached bitmap is shown at once; otherwise the default image is shown while a background
     * task decodes the file. The tag on the ImageView is how later calls detect a task that is
     * still running for this view.
     */
    private void loadImageIntoIVAsync(String imagePath, ImageView iv, Bitmap defaultImage) {
        //Avoid errors when we don't have an image
        if (imagePath != null) {
            try {
                Bitmap cachedBitmap = NativeAdsManager.getInstance().getBitmapCache().get(imagePath);
                if (cachedBitmap != null) {
                    // a task still decoding another path for this view is cancelled and untagged
                    cancelPotentialWork(imagePath, iv);
                    // Clearing the tag stops a later call from comparing against a task that no
                    // longer matters for this view.
                    iv.setTag(null);
                    iv.setImageBitmap(cachedBitmap);
                } else
                {
                    // Only start decoding if no task for this image is already running on the view
                    if (cancelPotentialWork(imagePath, iv)) {
                        final BitmapWorkerTask task = new BitmapWorkerTask(imagePath, iv);
                        // The placeholder is set before the task starts, so a recycled row never
                        // shows the previous ad's image while decoding.
                        iv.setImageBitmap(defaultImage);
                        // The tag is set before execution, so an immediate rebind with the same
                        // path sees the running task and does not start a duplicate.
                        iv.setTag(task);
                        MCUtils.executeAsyncTask(task);
                    }
                }
            } catch (Exception ex) {
                MobileCoreReportData.openReport(EReportType.REPORT_TYPE_ERROR)
                        .setError("NativeAds ## loadImageIntoIVAsync ## " + ex.getMessage()).send();
                // Any failure while looking up or starting the load still leaves the placeholder
                // visible.
                iv.setImageBitmap(defaultImage);
            }
        } else {
            // A null path still cancels any task tagged for another image, so a late result cannot
            // overwrite the default image.
            cancelPotentialWork(null, iv);
            iv.setTag(null);
            iv.setImageBitmap(defaultImage);
        }
    }

    /**
     * Decodes one file path off the UI thread and writes the result into the ImageView it was
     * created for.
     */
    static class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
        ImageView mImageView;
        String mPathName;

        public BitmapWorkerTask(String imagePath, ImageView imageView) {
            mImageView = imageView;
            mPathName = imagePath;
        }

        public String getImagePath() {
            return mPathName;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(mPathName, options);
                MCAndroidGraphicsUtils.calculateInSampleSizeToDensity(MobileCore.getAppContext(), options);
                options.inJustDecodeBounds = false;
                return BitmapFactory.decodeFile(mPathName, options);
            } catch (Exception ex) {
                MobileCoreReportData.openReport(EReportType.REPORT_TYPE_ERROR)
                        .setError("BitmapWorkerTask ## doInBackground ##" + ex.getMessage()).send();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the UI thread. On null, the failure is only reported and the placeholder set
            // earlier stays visible.
            super.onPostExecute(bitmap);
            if (bitmap == null) {
                onDecodeBitmapAsyncFailure();
            } else {
                onDecodeBitmapAsyncSuccess(bitmap);
            }
        }

        /**
         * The bitmap is scaled to the view's current width and keeps its aspect ratio. For
         * example, a 200x100 bitmap in a 300 px wide view becomes 300x150. If the view has not
         * been laid out, its width is 0 and the bitmap keeps its own width.
         */
        public void onDecodeBitmapAsyncSuccess(Bitmap bitmap) {
            if (bitmap != null) {
                try {
                    int currentWidth = mImageView.getWidth() > 0 ? mImageView.getWidth() : bitmap.getWidth();
                    // Integer division truncates the height: a 200x101 bitmap in a 333 px view
                    // gives 333 * 101 / 200 = 168.
                    int currentHeight = currentWidth * bitmap.getHeight() / bitmap.getWidth();
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, currentWidth, currentHeight, false);
                    // The original is recycled only on versions before Honeycomb, and only when
                    // scaling produced a separate bitmap, so the displayed bitmap is never
                    // recycled.
                    if (!scaledBitmap.equals(bitmap) && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                        bitmap.recycle();
                    mImageView.setImageBitmap(scaledBitmap);
                    mImageView.setAdjustViewBounds(true);
                } catch (Exception ex) {
                    MobileCoreReportData.openReport(EReportType.REPORT_TYPE_ERROR)
                            .setError("NativeAds ## BitmapWorkerTask ## " + ex.getMessage()).send();
                    // The log text points to a wrap_content list height as the likely cause of the
                    // failure.
                    Logger.log("NativeAds | Use of layout_height=\"wrap_content\" on listview, please fix", 3);
                }
            } else {
                MobileCoreReportData.openReport(EReportType.REPORT_TYPE_ERROR)
                        .setError("BitmapWorkerTask, " + mPathName + " is null").send();
            }
        }

        /**
         * Only reports the failure; the ImageView keeps whatever it was showing.
         */
        public void onDecodeBitmapAsyncFailure() {
            MobileCoreReportData.openReport(EReportType.REPORT_TYPE_ERROR)
                    .setError("NativeAds ## BitmapWorkerTask ## Failed to decode " + mPathName).send();
        }
    }

    /**
     * Used both for a generated compliance view and for one already in the layout. It sets colors,
     * 3 dp of horizontal padding and a rounded background with a corner radius of 8 px.
     */
    private static void buildComplianceTextView(Context context, TextView complianceTV, NativeAdsManager.ComplianceData complianceData){
        // The value is 3 dp. It is used for horizontal padding only.
        final int threeDP = MCAndroidGraphicsUtils.dpToPx(context, 3);

        complianceTV.setTextColor(complianceData.getTextColor());
        complianceTV.setPadding(threeDP, 0, threeDP, 0);
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(8);
        shape.setColor(complianceData.getBackgroundColor());
        MCAndroidGraphicsUtils.setBackgroundDrawableInView(complianceTV, shape);
    }

    /**
     * Places the compliance text to the left of the main text. The main text view is swapped out
     * for a horizontal LinearLayout that holds both views and takes over the main text's position
     * and layout params. The main text must exist and have a parent; a failure is caught by the
     * caller.
     */
    private static void createComplianceTextView(Context context, View originalView, NativeAdsManager.ComplianceData complianceData) {
        final Resources res = context.getResources();
        final String packageName = context.getPackageName();
        final TextView mainTV = (TextView) findViewByName(originalView, res, VIEW_ID_MAIN_TV, packageName);
        final ViewGroup.LayoutParams mainTVLayoutParams = mainTV.getLayoutParams();
        final TextView complianceTV = new TextView(context);
        buildComplianceTextView(context, complianceTV, complianceData);

        // Generate the id of the complianceTV once and reuse it
        if (sComplianceId == NON_VALID_RES_ID) sComplianceId = MCAndroidGraphicsUtils.generateViewId();
        // Every generated compliance view gets the same process-wide id, which is what lets
        // initHolder find it in any row.
        complianceTV.setId(sComplianceId);

        ViewGroup mainTVParent = (ViewGroup) mainTV.getParent();
        int index = mainTVParent.indexOfChild(mainTV);
        // The main text must leave its parent before it is added to the new container, because a
        // view can have only one parent.
        mainTVParent.removeView(mainTV);
        LinearLayout mainTVContainer = new LinearLayout(context);
        mainTVContainer.setOrientation(LinearLayout.HORIZONTAL);
        mainTVContainer.setLayoutParams(mainTVLayoutParams);
        mainTVContainer.addView(complianceTV);
        mainTVContainer.addView(mainTV);
        // Inserting at the old index keeps the sibling order of the original layout.
        mainTVParent.addView(mainTVContainer, index);
    }

    /**
     * Wraps the whole row in a RelativeLayout with list-item params and pins the badge holder to
     * the top right. The original is added first, so the badge is drawn over it. The caller must
     * use the returned wrapper in place of the original view.
     */
    private static View createComplianceBadgeImageView(Context context, View originalView, NativeAdsManager.ComplianceData complianceData) {
        final int threeDP = MCAndroidGraphicsUtils.dpToPx(context, 3);

        RelativeLayout containerView = new RelativeLayout(context);
        AbsListView.LayoutParams containerParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        containerView.setLayoutParams(containerParams);

        final LinearLayout viewsHolder = new LinearLayout(context);
        RelativeLayout.LayoutParams viewsHolderParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        viewsHolderParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        viewsHolder.setLayoutParams(viewsHolderParams);
        viewsHolder.setOrientation(LinearLayout.HORIZONTAL);
        viewsHolder.setGravity(Gravity.CENTER_VERTICAL);
        viewsHolder.setPadding(threeDP, threeDP, threeDP, threeDP);

        final ImageView complianceBadgeIV = new ImageView(context);
        LinearLayout.LayoutParams complianceBadgeIVParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        complianceBadgeIVParams.rightMargin = threeDP;
        complianceBadgeIV.setLayoutParams(complianceBadgeIVParams);
        complianceBadgeIV.setImageBitmap(complianceData.getBadgeBitmap());

        // Generate the id of the complianceBadgeIV once and reuse it
        if (sBadgeComplianceId == NON_VALID_RES_ID) sBadgeComplianceId = MCAndroidGraphicsUtils.generateViewId();
        complianceBadgeIV.setId(sBadgeComplianceId);
        viewsHolder.addView(complianceBadgeIV);

        containerView.addView(originalView);
        containerView.addView(viewsHolder);
        return containerView;
    }

    // We should save the id of the complianceTV and the complianceBadgeIV in order to use it for the view holder
    private static int sComplianceId = NON_VALID_RES_ID;
    /**
     * Badge counterpart of sComplianceId; it stays 0 until the first generated badge needs an id.
     */
    private static int sBadgeComplianceId = NON_VALID_RES_ID;

    /**
     * Returns either the original view or a badge wrapper, and the adapter must use the returned
     * view. On an exception the error is reported and the changes made so far, such as a moved
     * main text, stay in place.
     */
    public static View createViewWithComplianceView(Context context, View originalView, NativeAdsManager.ComplianceData complianceData) {
        View returnView = originalView;
        try{
            final Resources res = context.getResources();
            final String packageName = context.getPackageName();

            // Check if the complianceTV exists
            View complianceTextView = findViewByName(originalView, res, VIEW_ID_COMPLIANCE_TV, packageName);

            // A compliance text view already in the layout is kept and only styled.
            if (complianceTextView == null) createComplianceTextView(context, originalView, complianceData);
            else buildComplianceTextView(context, (TextView) complianceTextView, complianceData);

            // Check if the complianceBadgeIV exists
            if(!sDisableGooglePlayBadge){
                View complianceBadgeImageView = findViewByName(originalView, res, VIEW_ID_COMPLIANCE_BADGE_IV, packageName);
                // A badge view already in the layout just gets the badge bitmap, and the original
                // view is returned unwrapped.
                if (complianceBadgeImageView == null)
                    returnView = createComplianceBadgeImageView(context, originalView, complianceData);
                else
                    ((ImageView) complianceBadgeImageView).setImageBitmap(complianceData.getBadgeBitmap());
            }
        } catch (Exception e){
            MobileCoreReportData.openReport(EReportType.REPORT_TYPE_ERROR).setError(e).send();
        }
        return returnView;
    }

    /**
     * Inflates the layout with no root only to inspect it. The layout is valid when it has the
     * main text and at least one of icon or banner; each missing requirement is logged, so both
     * errors can appear together.
     */
    public static boolean isLayoutResourceValid(Context context, LayoutInflater inflater, int layoutResId) {
        final Resources res = context.getResources();
        final String packageName = context.getPackageName();
        boolean isValid = true;
        View checkView = inflater.inflate(layoutResId, null);
        View iconIV = findViewByName(checkView, res, VIEW_ID_ICON_IV, packageName);
        View bannerIV = findViewByName(checkView, res, VIEW_ID_BANNER_IV, packageName);
        View mainTV = findViewByName(checkView, res, VIEW_ID_MAIN_TV, packageName);
        if (iconIV == null && bannerIV == null) {
            isValid = false;
            printIdMissingError(VIEW_ID_ICON_IV, VIEW_ID_BANNER_IV);
        }

        if (mainTV == null) {
            isValid = false;
            printIdMissingError(VIEW_ID_MAIN_TV);
        }

        return isValid;
    }

    /**
     * True only when the layout declares both the badge and the compliance text ids; either one
     * alone returns false.
     */
    public static boolean hasComplianceViews(Context context, LayoutInflater inflater, int layoutResId) {

        final Resources res = context.getResources();
        final String packageName = context.getPackageName();
        View checkView = inflater.inflate(layoutResId, null);
        View complianceBadgeView = findViewByName(checkView, res, VIEW_ID_COMPLIANCE_BADGE_IV, packageName);
        View complianceTextView = findViewByName(checkView, res, VIEW_ID_COMPLIANCE_TV, packageName);
        if (complianceBadgeView != null && complianceTextView != null) {
            return true;
        }
        return false;
    }

    /**
     * Process-wide and one-way: every later createViewWithComplianceView call skips the badge, and
     * nothing here sets the flag back.
     */
    public static void disableGooglePlayBadge() {
        sDisableGooglePlayBadge = true;
    }

    // View ids are looked up by name in the host application's resources
    private static View findViewByName(View parentView, Resources res, String viewName, String packageName) {
        // Works only for ids declared in the host package's resources, resolved by name at
        // runtime.
        final int id = res.getIdentifier(viewName, ID_FIELD, packageName);
        return parentView.findViewById(id);
    }

    /**
     * One name logs a mandatory-id message, several names log an at-least-one message, and an
     * empty call logs nothing.
     */
    private static void printIdMissingError(String... resIdsArr) {
        if (resIdsArr.length == 1)
            Logger.log("The layout passed to mobileCore does not contain the mandatory '" + resIdsArr[0] + "' id. please refer to the documentation for more information", 2);
        else if (resIdsArr.length > 1)
            Logger.log("The layout passed to mobileCore must contain at least one of the following ids:" + Arrays.toString(resIdsArr) + ". please refer to the documentation for more information", 2);
    }

}
