/*
 * Records the start time of each TimerEvent. On stop it computes the elapsed milliseconds, keeps
 * the latest value per event and sends it as an event report with any extra params. Both maps are
 * guarded by the class lock, while the logging and reporting in stop happen outside it. addTimings
 * copies the kept durations into a JSON object.
 */
package com.ironsource.mobilcore;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.ironsource.mobilcore.EventParams.EventParam;
import com.ironsource.mobilcore.TimerEvents.TimerEvent;

/**
 * Measures the time between start and stop of a TimerEvent and reports it; a stop without a start
 * is ignored.
 */
final class FlowTimer {

    /**
     * Holds one pending start per event; a second start before stop replaces the first.
     */
    private static final Map<TimerEvent, Long> startTimes = new HashMap<TimerEvent, Long>();
    private static final Map<TimerEvent, Long> durations = new HashMap<TimerEvent, Long>();

    static synchronized void start(TimerEvent event) {
        startTimes.put(event, SystemClock.elapsedRealtime());
    }

    static void stop(TimerEvent event, EventParam[] extra) {
        long duration;
        synchronized (FlowTimer.class) {
            Long start = startTimes.remove(event);
            if (start == null) {
                return;
            }
            // elapsedRealtime is monotonic, so a wall-clock change does not skew the duration.
            duration = SystemClock.elapsedRealtime() - start;
            // Only the most recent duration per event is kept for addTimings.
            durations.put(event, duration);
        }
        Logger.log("FlowTimer | " + event + " took " + duration + " ms", 55);
        ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_EVENT)
                .setComponentEventAction(event.getReportComponent(), TimerEvents.EVENT_COMMON_TIME_MEASUREMENT, event.getReportAction())
                .putParam(TimerEvents.ADDITIONAL_PARAM_DURATION, String.valueOf(duration))
                .putParams(extra)
                .send();
    }

    /**
     * Adds every measured duration (ms) under "<component>_<action>".
     */
    static synchronized void addTimings(JSONObject json) {
        // Example: component c and action a measured at 420 ms add the key "c_a" with value 420; a
        // put that fails is skipped.
        for (Map.Entry<TimerEvent, Long> entry : durations.entrySet()) {
            try {
                json.put(entry.getKey().getReportComponent() + "_" + entry.getKey().getReportAction(), entry.getValue());
            } catch (JSONException ignored) {
            }
        }
    }
}
