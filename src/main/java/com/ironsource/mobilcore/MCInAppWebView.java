/*
 * Shows a WebView in place of an activity's whole window, under a header row, and later puts the
 * activity's own content back. show() saves the decor view's first child as mRootView. After a 500
 * ms delay it swaps that child for the page built by getBasePage(): a header holding a back arrow,
 * the app icon and the app name in capitals, with this WebView filling the space below.
 * closeSelf() reverses the swap and notifies the listener; it is reached from the icon click or
 * from the back key once history is empty. show() must run before closeSelf(), because only show()
 * sets mRootView.
 */
package com.ironsource.mobilcore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

@SuppressLint({ "SetJavaScriptEnabled", "ViewConstructor" })
class MCInAppWebView extends WebView {
	// Base64 text passed to DisplayUtils.base64StrToBitmap in getBasePage, then scaled and shown
	// as the back-arrow ImageView; it is never read anywhere else.
	private final String
	MC_WEB_PAGE_BACK = "iVBORw0KGgoAAAANSUhEUgAAAAsAAAAYCAYAAAAs7gcTAAAAAXNSR0IArs4c6QAAAAZiS0dEAP8A/wD/oL2nkwAAAAlwSFlzAAALEwAACxMBAJqcGAAAAAd0SU1FB90FHAwJN9A+JSQAAAGaSURBVDjLdZO9ihVBFIS/6tRIV4QVwUBW8RXMNJBFRFADM8N75gEM/AmERbngE0zPEwjCFUREIxNzExEDwUB2YTHYDY26DLZ7mTs7nmTgTHV1VZ3TYlLDMABs2f5q+y+AJAPfxEz1ff9a0gPp6LdtgDtr4Jwztjcl7TUgYGB/sVhsaob1fUrplm0kqX7vAW81YT2fUtqtgKrAvyPiIkBq4IhA0kvbHmmVpJ2G0ZhV0u5YaynloOu6jdZII9alJFzrKDF1OedjPynnzDAMp4CHNdMm9iAi3ozNp4jAdq5m3ORJetJuPdbc9/1ZSX8qgnrgMCLOTGNNkp41YCOw/Xhusgk4PW1KOvwf+PkEaODVHFh10z7Y3q5SVH3eB1ZrBodhoJRyTtL+aHIG9iLiwgnmOsUVcBdwTUXAtu1PXdetyaCUclXS9/G4bf+KiEsnmOuhd8Dt1m/aI2K1tnXL5RLbj0YGWzI7s8x1+b+klK6NBgRwA/g8lUEp5YqkH5NkfkbE5dkHm3P+CNwcbSDA9VSf/tqjBZ5OJBp48Q8fl9kHP5yZfQAAAABJRU5ErkJggg==";
	// Margin and icon-size values go through DisplayUtils.dpToPx, while the padding values are
	// passed to setPadding unconverted. The two IDs are the targets of the RelativeLayout RIGHT_OF
	// rules, so they must differ.
	private final int
			MC_EXIT_SECTION_RIGHT_MARGIN_VALUE = 5, 
			MC_BACK_ARROW_LEFT_MARGIN_VALUE = 2, 
			MC_APP_ICON_SIZE_VALUE = 48, 
			MC_HEADLINE_PADDING_Y = 9, 
			MC_HEADLINE_PADDING_X = 12,
			MC_BACK_ARROW_ID = 1,
			MC_EXIT_SECTION_ID = 2;

	// Called at the end of closeSelf(), after the activity's original content has been restored.
	public interface IOnWebViewClosedListener {
		void onWebViewClosed();
	}

	// Kept as a field so the icon's touch listener can recolour the whole exit section, not just
	// the icon.
	private RelativeLayout mExitSectionLayout;
	protected Activity mActivity;
	private IOnWebViewClosedListener mListener;
	// The activity's original content, saved by show() and added back by closeSelf().
	private View mRootView;

	// The activity supplies the window whose content is replaced and the context for every header
	// view. JavaScript is switched on before any page loads.
	public MCInAppWebView(Context context, Activity activity) {
		super(context);
		mActivity = activity;
		this.getSettings().setJavaScriptEnabled(true);
		setupWebViewClients();
	}	

	public void setOnCloseListener(IOnWebViewClosedListener listener) {
		mListener = listener;
	}

	public void show() {
		// With no activity there is no window to take over, so nothing happens and no delayed task
		// is posted.
		if (mActivity == null) { return; }

		final ViewGroup decorView = (ViewGroup)mActivity.getWindow().getDecorView();
		this.mRootView = (ViewGroup)decorView.getChildAt(0);

		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
		// The keyboard is dismissed using the old content's window token, before that content is
		// detached.
		imm.hideSoftInputFromWindow(mRootView.getWindowToken(), 0);

		// The swap runs 500 ms later on the UI thread, through the root view's handler.
		mRootView.postDelayed(new Runnable() {
			@Override
			public void run() {
				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				decorView.removeAllViews();
				// Top padding equals the visible frame's top edge. For example, a 50 px status bar
				// pushes the header down 50 px.
				decorView.setPadding(0, getStatusBarCompensationPadding(decorView), 0, 0);
				decorView.addView(getBasePage(), lp);

				// getBasePage() has just added this view to a LinearLayout, so its layout params
				// are non-null here and are forced to fill the parent.
				ViewGroup.LayoutParams layoutParams = getLayoutParams();
				layoutParams.height = LayoutParams.MATCH_PARENT;
				layoutParams.width = LayoutParams.MATCH_PARENT;
				setLayoutParams(layoutParams);
			}
		}, 500);
		// Focus is requested at once, not inside the delayed task, so that back-key presses reach
		// onKeyDown.
		requestFocus();
	}

	private int getStatusBarCompensationPadding(View decorView) {
		Rect r = new Rect();
		decorView.getWindowVisibleDisplayFrame(r);
		// r.top is the number of pixels the system uses above the visible area, and 0 when nothing
		// sits there.
		return r.top;
	}

	private class MCWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			// Returning false makes this WebView load every link itself, instead of passing the
			// URL to another app.
			return false;
		}
	}

	// Called from the constructor. Subclasses can override it to install other clients.
	protected void setupWebViewClients() {
		setWebViewClient(new MCWebViewClient());
	}

	protected void closeSelf() {
		ViewGroup decorView = (ViewGroup)mActivity.getWindow().getDecorView();
		decorView.removeAllViews();
		// The padding added by show() is cleared, so the restored content starts at the top of the
		// window again.
		decorView.setPadding(0, 0, 0, 0);
		decorView.addView(mRootView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		if (mListener != null) {
			mListener.onWebViewClosed();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back moves through page history first; once history is empty it closes the view. The key
		// is consumed either way, so the activity is never finished by it.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// if we can go back, do it:
			if (this.canGoBack()) { 
				this.goBack(); 
			} else {
				// can't go back - close the webview:
				this.closeSelf();
			}
			// return true so activity doesn't exit:
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@SuppressLint("NewApi")
	private View getBasePage() {
		final PackageManager pm = mActivity.getPackageManager();

		// Parent Layout
		LinearLayout.LayoutParams baseWebViewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		LinearLayout basePageLayout = new LinearLayout(mActivity);
		basePageLayout.setLayoutParams(baseWebViewParams);
		basePageLayout.setOrientation(LinearLayout.VERTICAL);

		// exit section layout
		RelativeLayout.LayoutParams exitSectionParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);			
		exitSectionParams.rightMargin = DisplayUtils.dpToPx(mActivity, MC_EXIT_SECTION_RIGHT_MARGIN_VALUE);
		mExitSectionLayout = new RelativeLayout(mActivity);
		mExitSectionLayout.setId(MC_EXIT_SECTION_ID);
		mExitSectionLayout.setLayoutParams(exitSectionParams);
		mExitSectionLayout.setPadding(MC_HEADLINE_PADDING_X, MC_HEADLINE_PADDING_Y, 0, MC_HEADLINE_PADDING_Y);

		//back icon
		RelativeLayout.LayoutParams backIVParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		backIVParams.addRule(RelativeLayout.CENTER_VERTICAL);
		Bitmap backArrowBitmap = DisplayUtils.base64StrToBitmap(MC_WEB_PAGE_BACK);
		backArrowBitmap = DisplayUtils.scaleBitmap(mActivity, backArrowBitmap);
		ImageView backArrowImageView = new ImageView(mActivity);
		backArrowImageView.setImageBitmap(backArrowBitmap);
		backArrowImageView.setLayoutParams(backIVParams);
		backArrowImageView.setId(MC_BACK_ARROW_ID);

		//back button
		// get application's icon
		final String pkgName = mActivity.getApplicationContext().getPackageName();
		Drawable icon = null;

		// If the icon lookup fails, icon stays null and the button shows no image, but it can
		// still be clicked.
		try {
			icon = pm.getApplicationIcon(pkgName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		RelativeLayout.LayoutParams backButtonParams = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(mActivity, MC_APP_ICON_SIZE_VALUE),DisplayUtils.dpToPx(mActivity, MC_APP_ICON_SIZE_VALUE));
		backButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);		
		backButtonParams.addRule(RelativeLayout.RIGHT_OF, MC_BACK_ARROW_ID);
		backButtonParams.leftMargin = DisplayUtils.dpToPx(mActivity, MC_BACK_ARROW_LEFT_MARGIN_VALUE);
		ImageView backButton = new ImageView(mActivity);
		backButton.setLayoutParams(backButtonParams);		
		backButton.setImageDrawable(icon);
		// Highlights the exit section while the icon is pressed. Returning false lets the click
		// listener still fire.
		backButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mExitSectionLayout.setBackgroundColor(Color.LTGRAY);
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					mExitSectionLayout.setBackgroundColor(Color.TRANSPARENT);
					break;
				}
				return false;
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeSelf();
			}
		});

		//return to app headline
		TextView mainTV = new TextView(mActivity);
		RelativeLayout.LayoutParams mainTVParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mainTVParams.addRule(RelativeLayout.CENTER_VERTICAL);
		// The title sits to the right of the exit section, located by its ID inside
		// headlineLayout.
		mainTVParams.addRule(RelativeLayout.RIGHT_OF, MC_EXIT_SECTION_ID);			
		mainTV.setLayoutParams(mainTVParams);
		mainTV.setSingleLine();
		mainTV.setEllipsize(TextUtils.TruncateAt.END);
		mainTV.setTypeface(null, Typeface.BOLD);
		DisplayUtils.setTVTextSizeInSP(mainTV, 18);
		mainTV.setBackgroundColor(Color.TRANSPARENT);
		ApplicationInfo appInfo = null;
		try {
			appInfo = pm.getApplicationInfo(mActivity.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The app's label is shown in upper case. For example, a label of "My App" is shown as "MY
		// APP".
		final String applicationName = (String) pm.getApplicationLabel(appInfo);
		mainTV.setText(applicationName.toUpperCase());	

		//Relative headline layout
		RelativeLayout.LayoutParams headlineParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		RelativeLayout headlineLayout = new RelativeLayout(mActivity);
		headlineLayout.setLayoutParams(headlineParams);
		headlineLayout.setPadding(0, 0, MC_HEADLINE_PADDING_X, 0);

		mExitSectionLayout.addView(backArrowImageView);
		mExitSectionLayout.addView(backButton);

		headlineLayout.addView(mExitSectionLayout);
		headlineLayout.addView(mainTV);

		//put it all together
		basePageLayout.addView(headlineLayout);
		// This WebView becomes a child here. A view can have only one parent, so it must not be
		// attached anywhere else when getBasePage() runs.
		basePageLayout.addView(this);

		return basePageLayout;
	}
}
