/*
 * Wraps one native ad feed item. The constructor stores the view type, item JSON and placement
 * config, then parses the title, description, icon path, optional cover banner and click URL into
 * fields that the getters expose. The ad counts as valid only if every parsing step finishes; any
 * exception marks it invalid and sends an error report.
 */
package com.ironsource.mobilcore;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

class NativeAd {
	
	private static final String FILE_PREFIX = "file://";
	
	private boolean mIsValid;
	private int mType;
	private JSONObject mItemJson;
	
	private String mMainText;
	private String mSecondaryText;
	private String mIconPath;
	private String mBannerPath;
	private String mClickUrl;
	
	private NativeAdsSupport.AdPlacementConfig mNativeAdsConfig;
	
	/**
	 * Parsing runs here, so isValid() is settled once the constructor returns.
	 */
	public NativeAd(int type, JSONObject itemJson, NativeAdsSupport.AdPlacementConfig nativeAdsConfig) {
		mType = type;
		mItemJson = itemJson;
		mNativeAdsConfig = nativeAdsConfig;
		initMembers();
	}
	
	public boolean isValid() {
		return mIsValid;
	}
	
	public int getViewType() {
		return mType;
	}
	
	public JSONObject getData() {
		return mItemJson;
	}
	
	public String getTitle() {
		return mMainText;
	}
	
	public String getDescription() {
		return mSecondaryText;
	}
	
	public String getIconUrl() {
		return mIconPath;
	}
	
	public String getBannerUrl() {
		return mBannerPath;
	}
	
	public String getClickUrl() {
		return mClickUrl;
	}
	
	public NativeAdsSupport.AdPlacementConfig getAssets() {
		return mNativeAdsConfig;
	}

	private void initMembers() {
		try {
			mMainText = mItemJson.getString("title");
			mSecondaryText = mItemJson.getString("desc");
			
			String localPath = ResourceManager.getCacheDirectory();
			String iconPath = mItemJson.getString("img");
			iconPath = ResourceManager.buildResourcePath(localPath, iconPath);
			iconPath = removeFilePrefix(iconPath);
			mIconPath = iconPath;
			
			// The banner is optional: only the first "cover_img" entry with a non-empty value is
			// used, and mBannerPath stays null otherwise. An entry without "name" throws and
			// invalidates the whole ad.
			JSONArray extra = mItemJson.optJSONArray("extra");
			if (extra != null && extra.length() > 0) {
				for (int i = 0; i < extra.length(); i++) {
					if (extra.getJSONObject(i).getString("name").equals("cover_img")) {
						String imgUrl = extra.getJSONObject(i).optString("value", null);
						if (!TextUtils.isEmpty(imgUrl)) {
							mBannerPath = ResourceManager.buildResourcePath(localPath, imgUrl);
							mBannerPath = removeFilePrefix(mBannerPath);
							break;
						}
					}
				}
			}
			
			mClickUrl = mItemJson.getString("click");
			
			// Reached only when "title", "desc", "img" and "click" were all present.
			mIsValid = true;	
		} catch (Exception e) {
			mIsValid = false;
			ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR).setExceptionDetail("got an invalid native ad feed item").send();
		}
	}
	
	private String removeFilePrefix(String pathStr) {
		if (pathStr.indexOf(FILE_PREFIX) == 0) {
			pathStr = pathStr.substring(FILE_PREFIX.length());
		}
		return pathStr;
	}

}
