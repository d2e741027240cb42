/*
 * Builds an Intent addressed to the MobileCoreReport service that carries one report as extras,
 * then starts that service with it. The constructor stamps the report type, service type,
 * developer hash and app identifier, and the fluent setters add flow, result, exception and offer
 * extras, each returning this so calls can be chained. Key-value parameters collect in two JSON
 * objects that become extras only when send() runs. An instance built with the no-argument
 * constructor has no context, so send() returns without starting anything.
 */
package com.ironsource.mobilcore;

import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.ironsource.mobilcore.EventParams.EventParam;
import com.ironsource.mobilcore.ReportConstants.ReportAction;
import com.ironsource.mobilcore.ReportConstants.ReportType;
import com.ironsource.mobilcore.ServiceTypes.ServiceType;

final class ReportIntent extends Intent {

    /**
     * Null only for the no-argument constructor; send() uses this as its gate.
     */
    private Context context;
    /**
     * Serialized in send() under the additional-params extra, and only if it holds at least one
     * key.
     */
    private JSONObject additionalParams;
    private JSONObject flatAdditionalParams;


    // A report made before init (ErrorReporter): its setters work and send() does nothing.
    ReportIntent() {
        additionalParams = new JSONObject();
        flatAdditionalParams = new JSONObject();
    }

    public ReportIntent(Context context, ReportType type) {
        super(context, MobileCoreReport.class);

        this.context = context;

        // Both objects must exist before any setter runs, because the put methods call them
        // without null checks.
        additionalParams = new JSONObject();
        flatAdditionalParams = new JSONObject();

        ServiceType.SERVICE_TYPE_REPORT.putInto("extra_service_type", this);
        // The enum's ordinal is stored, not its name, so reordering ReportType changes which type
        // the receiver reads.
        putExtra("s#ge1%dp1%dys#gT1%dt1%dr1%do1%dps#ge1%dr", type.ordinal());

        this.putExtra("1%dns#ge1%dk1%do1%dt", MobileCore.getDevHash(context));
        this.putExtra("s#gds#gis#g_s#ge1%du1%dqs#gi1%dn1%dus#g_s#ga1%dr1%dt1%dxs#ge", AppIdentity.getInstance(context).getIdentifier());
    }


    public final ReportIntent setFlow(String flow, String flowType) {
        putExtra("com.ironsource.mobilecore.MobileCoreReport_extra_flow", flow);
        putExtra("com.ironsource.mobilcore.MobileCoreReport_extra_flow_type", flowType);
        return this;
    }

    /**
     * Both setResult overloads write the same key, so the later call replaces the earlier result.
     */
    public final ReportIntent setResult(ReportAction action) {
        putExtra("com.ironsource.mobilecore.MobileCoreReport_extra_result", action.getValue());
        return this;
    }

    public final ReportIntent setResult(String result) {
        putExtra("com.ironsource.mobilecore.MobileCoreReport_extra_result", result);
        return this;
    }

    public final ReportIntent setComponentEventAction(String component, String event, String action) {
        putExtra("com.ironsource.mobilcore.MobileCoreReport_extra_component", component);
        putExtra("com.ironsource.mobilcore.MobileCoreReport_extra_event", event);
        putExtra("com.ironsource.mobilcore.MobileCoreReport_extra_action", action);
        return this;
    }

    /**
     * All three exception setters write one key, so only the last call's text is kept.
     */
    public final ReportIntent setException(final Exception e) {
        putExtra("com.ironsource.mobilcore.MobileCoreReport_extra_ex", AdUtils.formatException(e, getCallerLocation()));
        return this;
    }

    public final ReportIntent setException(final Exception e, final String detail) {
        // The formatted exception and the detail are joined with " ### ", as in "<formatted> ###
        // timeout".
        String msg = AdUtils.formatException(e, getCallerLocation()) + " ### " + detail;
        putExtra("com.ironsource.mobilcore.MobileCoreReport_extra_ex", msg);
        return this;
    }

    public final ReportIntent setExceptionDetail(final String detail) {
        String msg = getCallerLocation() + " ### " + detail;
        putExtra("com.ironsource.mobilcore.MobileCoreReport_extra_ex", msg);
        return this;
    }


    // Finds the first stack frame from this package outside this class and describes it.
    private String getCallerLocation() {

        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        // Fallback returned when no frame matches or the search throws.
        String defaultValue = elements[1].getClassName();

        try {
            for (StackTraceElement element : elements) {
                String className = element.getClassName();
                // The first frame whose class lies in this package but is not ReportIntent is
                // described; frames from platform classes fail the contains test and are skipped.
                if (className != null &&
                        className.contains(this.getClass().getPackage().getName()) &&
                        !className.equals(this.getClass().getName())) {

                    return "class: " + element.getClassName() +
                            " ### method: " + element.getMethodName() +
                            " ### line: " + element.getLineNumber();
                }
            }
        } catch (Exception ignored) {
        }

        return defaultValue;
    }

    public final ReportIntent setOffer(JSONObject offer) {
        // A null offer adds nothing and leaves any offers extra set earlier unchanged.
        if (offer != null) {
            // A single offer is wrapped in a one-element array so it goes through the same path as
            // setOffers.
            JSONArray offers = new JSONArray();
            offers.put(offer);
            setOffers(offers);
        }
        return this;
    }

    public final ReportIntent setOffers(JSONArray offers) {
        setOffersJson(OfferHandler.toReportString(offers));
        return this;
    }

    public final ReportIntent setOffersJson(String offersJson) {
        putExtra("com.ironsource.mobilcore.MobileCoreReport_extra_offers", offersJson);
        return this;
    }

    public final ReportIntent putFlatLong(String key, long value) {
        try {
            // A rejected put is dropped silently and the chain continues.
            flatAdditionalParams.put(key, value);
        } catch (JSONException ignored) {
        }
        return this;
    }

    public final ReportIntent putFlatString(String key, String value) {
        // A null value is skipped rather than stored, so an earlier value under the same key
        // stays.
        if (value == null) {
            return this;
        }
        try {
            flatAdditionalParams.put(key, value);
        } catch (JSONException ignored) {
        }
        return this;
    }

    public final ReportIntent putParam(String key, String value) {
        if (value == null) {
            return this;
        }
        try {
            additionalParams.put(key, value);
        } catch (JSONException ignored) {
        }
        return this;
    }

    public final ReportIntent putParams(EventParam[] params) {
        // A null array throws here, while null entries inside it are skipped; a failing entry is
        // printed and the loop moves on.
        for (EventParam param : params) {
            if (param != null) {
                try {
                    additionalParams.put(param.key, param.value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return this;
    }

    public final ReportIntent putParam(String key, boolean value) {
        try {
            additionalParams.put(key, value);
        } catch (JSONException ignored) {
        }
        return this;
    }

    public final ReportIntent putParamArray(String key, String[] values) {
        try {
            // Unlike putParam with a null string, a null array still records the key, holding an
            // explicit JSON null.
            if (values == null) {
                additionalParams.put(key, JSONObject.NULL);
                return this;
            }
            additionalParams.put(key, new JSONArray(Arrays.asList(values)));
        } catch (JSONException ignored) {
        }
        return this;
    }


    public final void send() {
        if (context == null) {
            return;
        }
        // Empty objects add no extra at all, so the receiver sees no params key rather than an
        // empty object.
        if (additionalParams.length() > 0) {
            putExtra("com.ironsource.mobilcore.MobileCoreReport_extra_additional_params", additionalParams.toString());
        }
        if (flatAdditionalParams.length() > 0) {
            putExtra("com.ironsource.mobilcore.MobileCoreReport_extra_flat_additional_params", flatAdditionalParams.toString());
        }
        // The extras written above reflect the JSON state at this moment; params added after
        // send() are not delivered unless send() is called again.
        context.startService(this);
    }
}
