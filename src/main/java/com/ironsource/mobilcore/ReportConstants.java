/*
 * Defines report constants: a short code string for each report action, two key objects, and a
 * report type enum that can be rebuilt from its ordinal.
 */
package com.ironsource.mobilcore;

final class ReportConstants {

	

	protected enum ReportAction {
		/**
		 * Each constant's code is what getValue returns, for example "S-" for
		 * REPORT_ACTION_REGRET.
		 */
		REPORT_ACTION_SHOWN("W"), REPORT_ACTION_IMPRESSION("D"), REPORT_ACTION_QUIT(
				"Q"), REPORT_ACTION_NO_THANKS("-"), REPORT_ACTION_CLICK(
				"C"), REPORT_ACTION_START("S"), REPORT_ACTION_COMPLETE(
				"+"), REPORT_ACTION_REGRET("S-"), REPORT_ACTION_ALREADY_INSTALLED(
				"AI"), REPORT_ACTION_FILTERED_APPS("X");

		private String value;

		private ReportAction(String value) {
			this.value = value;
		}

		public final String getValue() {
			return this.value;
		}

	};

	protected static final Object eventsKey = "events";
	protected static final Object errorsKey = "errors";

	protected enum ReportType {
		REPORT_TYPE_INIT, REPORT_TYPE_EVENT, REPORT_TYPE_ERROR, REPORT_TYPE_RES;

		/**
		 * Scans values() linearly, so 2 yields REPORT_TYPE_ERROR, while negative or out-of-range
		 * ordinals throw.
		 */
		public static ReportType fromOrdinal(int value) {
			for (ReportType type : ReportType.values()) {
				if (value == type.ordinal()) {
					return type;
				}
			}
			throw new IllegalArgumentException();
		}

	}
}
