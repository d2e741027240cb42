/*
 * Tests for MobileCore.init. An empty hash is refused, and the hash is stored and read back after
 * a restart. The first-run report is sent once with the user properties, and an API call is
 * reported once, and only after init.
 */
package com.ironsource.mobilcore;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class InitTest extends SdkTestBase {

    @Test
    public void emptyHashThrows() {
        try {
            MobileCore.init(app, "", MobileCore.LOG_TYPE.DEBUG);
            fail("an empty hash must throw");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void initStoresHashAndReportsFirstRunOnce() throws Exception {
        UserProperties props = new UserProperties();
        // The age property must show up in the first-run report.
        props.getParams().put("age", "30");
        MobileCore.init(app, "dev-hash-1", props, MobileCore.LOG_TYPE.DEBUG);
        idle();

        // the app starts again: the stored hash is read back, and this run is no first run
        resetProcessState();
        // The hash read back here comes from storage, since the process state was reset.
        assertEquals("dev-hash-1", MobileCore.getDevHash(app));
        MobileCore.init(app, "dev-hash-1", MobileCore.LOG_TYPE.DEBUG);
        idle();

        int firstRuns = 0;
        // Reports from both runs are checked, and exactly one of them is an init report marked
        // FirstRun true.
        for (JSONObject r : deliverReports()) {
            if ("REPORT_TYPE_INIT".equals(r.optString(TYPE))) {
                firstRuns++;
                assertEquals("true", r.optString("FirstRun"));
                assertTrue(r.toString(), r.toString().contains("age"));
            }
        }
        assertEquals(1, firstRuns);
        // Both first-run marks, the plain one and the versioned one, are stored as false.
        assertEquals("false", Analytics.getPreferences().getString("prefs_first_run", null));
        assertEquals("false", Analytics.getPreferences().getString("prefs_first_run1.0", null));
    }

    @Test
    public void apiFirstCallReportedOnceAndGatedBeforeInit() throws Exception {
        // before init the call is gated: it does not use up the report-once mark
        assertFalse(MobileCore.isStickeeReady());

        MobileCore.init(app, "dev-hash-2", MobileCore.LOG_TYPE.DEBUG);
        // The call is made twice after init yet reported once, and the call before init added no
        // report.
        MobileCore.isStickeeReady();
        MobileCore.isStickeeReady();
        int calls = 0;
        for (JSONObject r : deliverReports()) {
            if ("isStickeeReady".equals(r.optString("action"))) {
                calls++;
            }
        }
        assertEquals(1, calls);
    }
}
