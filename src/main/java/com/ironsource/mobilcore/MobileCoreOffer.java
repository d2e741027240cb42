/*
 * Shows a cancelable dialog wrapping a caller-supplied view over the given activity, and reads and
 * writes string, int and boolean values in the preferences store from MCUtils.getSharedPrefs;
 * showDialog uses whichever view setView last stored.
 */
package com.ironsource.mobilcore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;

class MobileCoreOffer {
	private SharedPreferences mPrefs;

	protected static final int FROM_MARKET = 1;
	protected static final String irVer = "1.1";

	protected Activity mActivity;
	private View mDialogView;

	@SuppressLint("InlinedApi")
	protected MobileCoreOffer(Activity activity) {
		mActivity = activity;
		mPrefs = MCUtils.getSharedPrefs(mActivity);
	}

	protected void setView(View dialogView) {
		mDialogView = dialogView;
	}

	/**
	 * Any exception while building or showing is reported as an error and turned into a null
	 * return, so callers must check the result before using the dialog.
	 */
	protected AlertDialog showDialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

			builder.setInverseBackgroundForced(true);
			builder.setView(mDialogView);

			builder.setTitle("");
			builder.setCancelable(true);

			final AlertDialog dialog = builder.create();
			// Window flag 1: allow the screen to lock while this dialog is shown
			dialog.getWindow().addFlags(1);
			dialog.show();

			return dialog;
		} catch (Exception e) {
			MobileCoreReportData.openReport(ReportingConsts.EReportType.REPORT_TYPE_ERROR).setError(e).send();
			return null;
		}
	}

	protected void setSharedPreferences(String key, String val) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(key, val);
		// commit writes synchronously, so each setter persists its key before returning.
		editor.commit();
	}

	protected void setSharedPreferences(String key, int val) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putInt(key, val);
		editor.commit();
	}

	protected void setSharedPreferences(String key, boolean val) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(key, val);
		editor.commit();
	}

	protected String getSharedPreferences(String key) { 
        // A missing key returns an empty string rather than null.
        return mPrefs.getString(key, "");  
    }

	protected boolean getSharedPreferences(String key, boolean defaultValue) { 
		return mPrefs.getBoolean(key, defaultValue);  
	}

	/**
	 * defValue is returned when the key is absent.
	 */
	protected int getSharedPreferences(String key, int defValue){
		return mPrefs.getInt(key, defValue);
	}

}
