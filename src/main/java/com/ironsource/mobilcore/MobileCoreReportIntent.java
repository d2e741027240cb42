package com.ironsource.mobilcore;

import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Report request sent to the MobileCoreReport service: extras are set by the fluent setters and
 * the two additional-params JSON objects are written in only when send() is called.
 */
class MobileCoreReportIntent extends Intent {
    private Context mContext;
    private JSONObject mAdditionalParams;
    private JSONObject mAdditionalParamsFlat;



    public MobileCoreReportIntent(Context context,ReportingConsts.EReportType type){
        super(context,MobileCoreReport.class);
        mContext=context;
        mAdditionalParams = new JSONObject();
        mAdditionalParamsFlat = new JSONObject();
        // The service reads the service type from this extra, so it must be set before the intent
        // is started.
        Consts.EServiceType.SERVICE_TYPE_REPORT.setValue("extra_service_type",this);
        // The report type travels as its enum ordinal, so reordering the EReportType constants
        // changes what the receiver decodes.
        putExtra("s#ge1%dp1%dys#gT1%dt1%dr1%do1%dps#ge1%dr",type.ordinal());
        putExtra("1%dns#ge1%dk1%do1%dt",MobileCore.getToken(context));
        putExtra("s#gds#gis#g_s#ge1%du1%dqs#gi1%dn1%dus#g_s#ga1%dr1%dt1%dxs#ge", MCUniqueIDHelper.getInstance(context).getUniqueID());
    }
    /**
     * Set the reported flow
     *
     * @param flow The flow stringId
     * @param type The flow type
     * @return this
     */
    public MobileCoreReportIntent setFlow(String flow,String type){
        putExtra("com.ironsource.mobilecore.MobileCoreReport_extra_flow",flow);
        putExtra("com.ironsource.mobilcore.MobileCoreReport_extra_flow_type",type);
        return this;
    }
    /**
     * Set the reported result
     *
     * @param result The given result
     * @return this
     */
    public MobileCoreReportIntent setResult(ReportingConsts.EReportResult result){
        putExtra("com.ironsource.mobilecore.MobileCoreReport_extra_result", result.getReportTypeStr());
        return this;
    }

    /**
     * Set the reported result
     *
     * @param result The given result
     * @return this
     */
    public MobileCoreReportIntent setResult(String result){
        putExtra("com.ironsource.mobilecore.MobileCoreReport_extra_result", result);
        return this;
    }
    /**
     * Set the reported event data
     * @param component The component string id to report
     * @param event The Event string id to report
     * @param action The action taken
     * @return this
     */
    public MobileCoreReportIntent setEventData(String component,String event,String action){
        setEventData(component, event);
        putExtra("com.ironsource.mobilcore.MobileCoreReport_extra_action", action);
        return this;
    }

    /**
     * Set the reported event data
     * @param component The component string id to report
     * @param event The Event string id to report
     * @return this
     */
    public MobileCoreReportIntent setEventData(String component,String event){
        putExtra("com.ironsource.mobilcore.MobileCoreReport_extra_component", component);
        putExtra("com.ironsource.mobilcore.MobileCoreReport_extra_event", event);
        return this;
    }
    /**
     * Set the Reported Exception
     * @param ex The given exception
     * @return this
     */
    public MobileCoreReportIntent setError(Exception ex){
        // Every setError overload writes the same extra key, so a later call replaces the error
        // set by an earlier one.
        putExtra("com.ironsource.mobilcore.MobileCoreReport_extra_ex", MCUtils.formatExceptionMsg(ex, getCallerClassString()));
        return this;
    }

    /**
     * Set the error with a specific message.
     * The formatted exception is followed by " ### " and the message.
     *
     * @param ex   The given exception.
     * @param msg  The specific message to add to the formatted exception.
     * @return this
     */
    public MobileCoreReportIntent setError(Exception ex, String msg){
        String err = MCUtils.formatExceptionMsg(ex, getCallerClassString()) + " ### " + msg;
        putExtra("com.ironsource.mobilcore.MobileCoreReport_extra_ex", err);
        return this;
    }

    /**
     * Set the error with a specific message.
     * This error comes with class, method and line.
     * it will look like: "class: className ### method: methodName ### line: lineNumber ### msg"
     *
     * @param msg  The specific message to add to the caller description.
     * @return this
     */
    public MobileCoreReportIntent setError(String msg){
        String err = getCallerClassString() + " ### " + msg;
        putExtra("com.ironsource.mobilcore.MobileCoreReport_extra_ex", err);
        return this;
    }

    /**
     * Returns "class: X ### method: Y ### line: N" for the first stack frame whose class name
     * contains this package name and is not this class. If there is no such frame, or the scan
     * throws, it falls back to the class name of frame 1.
     */
    private String getCallerClassString(){
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        String callerClass = stackTraceElements[1].getClassName();
        try{
            // first frame from this package that is not this class
            for(StackTraceElement element : stackTraceElements){
                String classStr = element.getClassName();
                if(classStr != null && classStr.contains(this.getClass().getPackage().getName())){
                    if(!classStr.equals(this.getClass().getName())){
                        callerClass = "class: " + element.getClassName() + " ### method: " + element.getMethodName() + " ### line: " + element.getLineNumber();
                        break;
                    }
                }
            }
        }catch (Exception e){

        }
        return callerClass;
    }


    /**
     * Set the Reported offers
     * @param offer A given offer object
     * @return this
     */
    public MobileCoreReportIntent setOffers(JSONObject offer){
        // A null offer leaves the offers extra unset and returns quietly.
        if(offer!=null){
            JSONArray offers=new JSONArray();
            offers.put(offer);
            setOffers(offers);
        }
        return this;
    }

    /**
     * Set the Reported offers
     * @param offers A given offer array
     * @return this
     */
    public MobileCoreReportIntent setOffers(JSONArray offers){
        String offersStr= ReportHelper.formatOffersForReport(offers);
        setOffers(offersStr);
        return this;
    }

    /**
     * Set the Reported offers
     * @param formattedOffers Reported offers format
     * @return this
     */
    public MobileCoreReportIntent setOffers(String formattedOffers){
        putExtra("com.ironsource.mobilcore.MobileCoreReport_extra_offers", formattedOffers);
        return this;
    }

    /**
     * set the value (long) of given key in flat additional params json
     * @param key Key to save param in extra params json with
     * @param value Value of the param
     * @return this
     */
    public MobileCoreReportIntent setExtra(String key, long value){
        try {
            mAdditionalParamsFlat.put(key, value);
        } catch (JSONException e) {
        }
        return this;
    }

    /**
     * set the value (String) of given key in flat additional params json
     * @param key Key to save param in extra params json with
     * @param value Value of the param
     * @return this
     */
    public MobileCoreReportIntent setExtra(String key, String value){
        // A null value is ignored instead of stored, so an earlier value under the same key is
        // kept.
        if(value==null) return this;

        try {
            mAdditionalParamsFlat.put(key, value);
        } catch (JSONException e) {
        }
        return this;
    }

    /**
     * set the value (String) of given key in addtional params json
     * @param key Key to save param in extra params json with
     * @param value Value of the param
     * @return this
     */
    public MobileCoreReportIntent setAdditionalParam(String key,String value){
        // A null value is ignored, so an existing entry for this key stays as it was.
        if(value==null) return this;

        try {
            mAdditionalParams.put(key, value);
        } catch (JSONException e) {
        }
        return this;
    }

    /**
     * Add the given key/value pairs to the additional params json
     *
     * @param additionalParams The pairs to add, null entries are skipped
     * @return this
     */
    public MobileCoreReportIntent setAdditionalParams(MCEventReportingUtil.KeyValuePair[] additionalParams){
        // A null array throws a NullPointerException here; null entries inside the array are
        // skipped.
        for(MCEventReportingUtil.KeyValuePair pair : additionalParams){
            if(pair != null){
                try {
                    mAdditionalParams.put(pair.key, pair.value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return this;
    }

    /**
     * set the value (boolean) of given key in addtional params json
     * @param key Key to save param in extra params json with
     * @param value Value of the param
     * @return this
     */
    public MobileCoreReportIntent setAdditionalParam(String key,boolean value){
        try {
            mAdditionalParams.put(key, value);
        } catch (JSONException e) {
        }
        return this;
    }

    /**
     * set the value (String array) of given key in addtional params json
     * @param key Key to save param in extra params json with
     * @param value Value of the param
     * @return this
     */
    public MobileCoreReportIntent setAdditionalParam(String key,String[] value){
        try {
            // A null array makes Arrays.asList throw a NullPointerException, which the
            // JSONException catch does not handle.
            JSONArray array=new JSONArray(Arrays.asList(value));
            mAdditionalParams.put(key, array);
        } catch (JSONException e) {
        }
        return this;
    }
    /**
     * Send the report intent
     */
    public void send(){
        // Empty param objects add no extra at all, so the service sees the key as absent rather
        // than as "{}". Params set after send() are not sent with that intent.
        if(mAdditionalParams.length()>0){
            putExtra("com.ironsource.mobilcore.MobileCoreReport_extra_additional_params", mAdditionalParams.toString());
        }
        if(mAdditionalParamsFlat.length() > 0){
            putExtra("com.ironsource.mobilcore.MobileCoreReport_extra_flat_additional_params", mAdditionalParamsFlat.toString());
        }
        mContext.startService(this);
    }
}
