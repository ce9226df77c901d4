/*
 * Passes the arrival time of each probe broadcast, in epoch milliseconds, to
 * BatteryStore.recordFired, without reading anything from the intent.
 */
package ir.elderio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Records the time each probe broadcast arrives.
 */
public class ProbeReceiver extends BroadcastReceiver {

    public static final String ACTION_PROBE = "ir.elderio.app.action.PROBE";

    @Override
    public void onReceive(Context context, Intent intent) {
        BatteryStore.recordFired(context, System.currentTimeMillis());
    }
}
