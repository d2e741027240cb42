/*
 * Turns a Context's current screen orientation into a fixed string label for event reports, and
 * holds key/value pairs whose value is a String or a JSONObject.
 */
package com.ironsource.mobilcore;

import android.content.Context;
import android.content.res.Configuration;

import org.json.JSONObject;

/**
 * Utilities for event reporting calls
 */
class EventParams {
	
	private static final String ADDITIONAL_PARAM_VALUE_ORIENTATION_PORTRAIT   = "orientation_portrait";
	private static final String ADDITIONAL_PARAM_VALUE_ORIENTATION_LANDSCAPE  = "orientation_landscape";
	private static final String ADDITIONAL_PARAM_VALUE_ORIENTATION_SQUARE     = "orientation_square";
	private static final String ADDITIONAL_PARAM_VALUE_ORIENTATION_UNDEFINED  = "orientation_undefined";
	
	public static final String getOrientationForEventReport(Context context) {
		
		// A null context yields null instead of a label, so callers must handle a missing
		// orientation.
		if (context == null) {

			return null;
		}
		
		int orientation = context.getResources().getConfiguration().orientation;
		String orientationStr = null;
		
		switch (orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:

			orientationStr = ADDITIONAL_PARAM_VALUE_ORIENTATION_LANDSCAPE;
			break;
			
		case Configuration.ORIENTATION_PORTRAIT:

			orientationStr = ADDITIONAL_PARAM_VALUE_ORIENTATION_PORTRAIT;
			break;
			
		case Configuration.ORIENTATION_SQUARE:

			orientationStr = ADDITIONAL_PARAM_VALUE_ORIENTATION_SQUARE;
			break;
			
		// Any other value, such as Configuration.ORIENTATION_UNDEFINED (0), maps to the undefined
		// label.
		default:
			
			orientationStr = ADDITIONAL_PARAM_VALUE_ORIENTATION_UNDEFINED;
			break;
		}
		
		return orientationStr;

	}
	
	public static class EventParam {
		
		protected String key;
		/**
		 * Typed Object so that both constructors can store into it; readers must check whether it
		 * holds a String or a JSONObject.
		 */
		protected Object value;
		
		public EventParam(String key,
							String value) {
			
			this.key   = key;
			this.value = value;
		}
		
		public EventParam(String 	 key,
							JSONObject value) {

			this.key   = key;
			this.value = value;
		}
	}
}
