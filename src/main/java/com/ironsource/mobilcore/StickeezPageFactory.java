/*
 * Builds the View for one Stickeez page. Callers bundle a page type, background and arrow
 * drawables, and an offer JSON into StickeePageData, and newPage picks the view class from that
 * type.
 */
package com.ironsource.mobilcore;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

class StickeezPageFactory {
	protected enum StikeezPageTypes {
		SIMPLE_BANNER,
	}
	
	/**
	 * Holder whose fields are set only by the constructor and have no setters.
	 */
	static public class StickeePageData {
		private StikeezPageTypes mType;
		private Drawable mBackground;
		private Drawable mArrow;
		private JSONObject mOffer;
		
		public StickeePageData(StikeezPageTypes type, Drawable background, Drawable arrow, JSONObject offer) {
			mType = type;
			mBackground = background;
			mArrow = arrow;
			mOffer = offer;
		}
		
		public StikeezPageTypes getType() {
			return mType;
		}
		
		public Drawable getBackground() {
			return mBackground;
		}
		
		public Drawable getArrow() {
			return mArrow;
		}
		
		public JSONObject getOffer() {
			return mOffer;
		}
	}
	
	/**
	 * Only SIMPLE_BANNER has a case; any other type leaves page null, so callers get null back.
	 */
	static public View newPage(Context context, StickeePageData pageData, StickeezLayout.LayoutListener onStickeezEventListener) throws JSONException {
		View page = null;
		
		switch (pageData.getType()) {
			case SIMPLE_BANNER:
				page = new StickeezSimpleBanner(context, pageData, onStickeezEventListener);
				break;
			default:
				break;
		}
		
		return page;
	}
}
