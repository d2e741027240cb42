/*
 * Shows a darkened snapshot of an anchor view, with a small progress spinner, on a full-window
 * layer over the activity, and removes that layer again. show() draws the anchor into a bitmap,
 * dims it, crops it to the part visible on screen, and places it where that part appears. hide()
 * removes the layer and clears both fields, so hide() before show() or twice does nothing.
 */
package com.ironsource.mobilcore;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

final class ImageOverlay implements AnimationLoader.OverlayCallback {

	final View anchorView;
	final NativeAdsAdapter adapter;

	private RelativeLayout overlayLayout;
	private ViewGroup decorView;

	ImageOverlay(NativeAdsAdapter adapter, View anchorView) {
		this.adapter = adapter;
		this.anchorView = anchorView;
	}

	@Override
	public void show() {
		decorView = (ViewGroup) adapter.activity.getWindow().getDecorView();
		Rect rect = new Rect();
		anchorView.getGlobalVisibleRect(rect);
		int width = anchorView.getWidth();
		int height = anchorView.getHeight();
		// Width and height must both be positive, or createBitmap throws.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		anchorView.draw(canvas);
		Paint bitmapPaint = new Paint();
		bitmapPaint.setColor(Color.BLACK);
		bitmapPaint.setAlpha(115);
		// The translucent black fill over the drawn view gives the snapshot its dimmed look.
		canvas.drawRect(new Rect(0, 0, width, height), bitmapPaint);
		int[] viewLocation = new int[2];
		// For a view whose top is at 100 but which is visible only from 160 to 300, the crop
		// starts at row 60 and is 140 rows tall.
		anchorView.getLocationOnScreen(viewLocation);
		// keep only the vertically visible part of the snapshot
		bitmap = Bitmap.createBitmap(bitmap, 0, rect.top - viewLocation[1], width, rect.bottom - rect.top);

		overlayLayout = new RelativeLayout(adapter.activity);
		// Being focusable and clickable lets the layer take the touches meant for views beneath
		// it.
		overlayLayout.setFocusable(true);
		overlayLayout.setClickable(true);
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		overlayLayout.setLayoutParams(rl);
		overlayLayout.setBackgroundColor(Color.parseColor("#CC000000"));

		ImageView imageView = new ImageView(adapter.activity);
		imageView.setImageBitmap(bitmap);
		imageView.setBackgroundColor(Color.WHITE);
		ProgressBar progressBar = new ProgressBar(adapter.activity, null, android.R.attr.progressBarStyleSmall);
		RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setLayoutParams(progressParams);

		RelativeLayout imageLayout = new RelativeLayout(adapter.activity);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The visible rect's left and top place the cropped image over the anchor's visible part.
		lp.leftMargin = rect.left;
		lp.topMargin = rect.top;

		imageLayout.setLayoutParams(lp);
		imageLayout.addView(imageView);
		imageLayout.addView(progressBar);
		overlayLayout.addView(imageLayout);
		decorView.addView(overlayLayout);
	}

	@Override
	public void hide() {
		// Both fields are set only by show(), so this guard keeps hide() safe to call at any time.
		if (decorView != null && overlayLayout != null) {
			decorView.removeView(overlayLayout);
			decorView = null;
			overlayLayout = null;
		}
	}
}
