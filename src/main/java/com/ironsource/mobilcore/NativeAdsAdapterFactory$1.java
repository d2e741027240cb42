package com.ironsource.mobilcore;

import android.os.AsyncTask;

import org.json.JSONObject;

final class NativeAdsAdapterFactory$1 extends AsyncTask<Void, Void, Void> {

	final JSONObject val$impression;
	final NativeAdsSupport.NativeAdsAdapterFactory this$1;

	NativeAdsAdapterFactory$1(final NativeAdsSupport.NativeAdsAdapterFactory factory, final JSONObject impression) {
		this$1 = factory;
		val$impression = impression;
	}

	private Void sendImpression() {
		// Runs off the UI thread because reporting may do I/O.
		OfferHandler.reportImpression(val$impression);
		return null;
	}

	@Override
	protected final void onPostExecute(Void result)
	{
		// Runs on the UI thread after the background report finishes. It records the impression
		// locally against the owner's flow name and flow id.
		ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_RES).setFlow(this$1.owner.getFlowName(), this$1.owner.getFlowId()).setResult(ReportConstants.ReportAction.REPORT_ACTION_IMPRESSION).setOffer(val$impression).send();
	}

	@Override
	protected final Void doInBackground(Void... params)
	{
		return sendImpression();
	}
}
