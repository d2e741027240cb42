/*
 * Listens for one pre-draw of an ad view. It then unregisters itself and schedules the adapter's
 * visibility check for its key again after 1000 ms, dropping any message already pending for that
 * key.
 */
package com.ironsource.mobilcore;

import android.view.ViewTreeObserver;

final class PreDrawRetrigger implements ViewTreeObserver.OnPreDrawListener {
	final NativeAdsAdapter adapter;
	final ViewTreeObserver observer;
	final int key;

	PreDrawRetrigger(NativeAdsAdapter adapter,
	                 ViewTreeObserver observer, int key) {
		this.adapter = adapter;
		this.observer = observer;
		this.key = key;
	}

	public final boolean onPreDraw() {
		try {
			observer.removeOnPreDrawListener(this);
			adapter.handler.removeMessages(key);
			adapter.handler.sendEmptyMessageDelayed(key, 1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returning true lets the current draw go ahead.
		return true;
	}
}
