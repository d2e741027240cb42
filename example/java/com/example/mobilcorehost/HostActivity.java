// The example host app: one Activity that starts the SDK and calls its public API, one line per call.
package com.example.mobilcorehost;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ironsource.mobilcore.MobileCore;
import com.ironsource.mobilcore.NativeAdsAdapter;

public class HostActivity extends Activity {

    /**
     * HostExample reads this tag's log by the literal "HostActivity", so renaming TAG silently
     * empties that log.
     */
    static final String TAG = "HostActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.host_activity);
        // Every other MobileCore call here depends on this running first; AdUtils.isMethodAllowed
        // logs and returns false for calls made before init.
        MobileCore.init(this, "example-dev-hash", MobileCore.LOG_TYPE.DEBUG, MobileCore.AD_UNITS.INTERSTITIAL,
                MobileCore.AD_UNITS.DIRECT_TO_MARKET, MobileCore.AD_UNITS.STICKEEZ, MobileCore.AD_UNITS.NATIVE_ADS);
        // HostExample waits for the exact text "event NATIVE_ADS AD_UNIT_READY", so this message
        // format is relied on.
        MobileCore.setAdUnitEventListener((unit, event) -> Log.i(TAG, "event " + unit + " " + event));
    }

    public void showInterstitial() {
        MobileCore.showInterstitial(this, type -> Log.i(TAG, "interstitial ended: " + type));
    }

    public void goToMarket() {
        MobileCore.directToMarket(this);
    }

    public void showStickee() {
        MobileCore.showStickee(this);
    }

    /** Puts native ads between the host's own list rows; null when native ads are not enabled. */
    public NativeAdsAdapter showNativeAds() {
        ArrayAdapter<String> rows = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                new String[] {"Row 1", "Row 2", "Row 3", "Row 4", "Row 5", "Row 6", "Row 7", "Row 8"});
        // ListView.setAdapter accepts null, so when no adapter is built the list is left without
        // one rather than failing.
        NativeAdsAdapter adapter = MobileCore.buildNativeAdsAdapter(this, rows, R.layout.native_ad_row);
        ((ListView) findViewById(R.id.host_list)).setAdapter(adapter);
        return adapter;
    }

    public void openUrl(String url) {
        MobileCore.openUrl(this, url, false);
    }
}
