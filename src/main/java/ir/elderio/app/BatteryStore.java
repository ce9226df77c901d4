package ir.elderio.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The probe's memory: when it was armed and when it fired, kept in its own
 * SharedPreferences file apart from the completion bookkeeping.
 *
 * Both writers use .commit() so the values are on disk before returning.
 */
final class BatteryStore {

    private static final String FILE = "elderio-battery";
    private static final String ARMED_AT = "armedAt";
    private static final String FIRED_AT = "firedAt";

    private BatteryStore() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** Arming clears the previous verdict in the same commit: a new probe is
        judged on its own send and receive. */
    static void arm(Context ctx, long ts) {
        // Removing firedAt in the same edit means info never pairs a new armedAt with the previous
        // probe's firedAt.
        prefs(ctx).edit().putLong(ARMED_AT, ts).remove(FIRED_AT).commit();
    }

    /** Records when the probe fired. */
    static void recordFired(Context ctx, long ts) {
        prefs(ctx).edit().putLong(FIRED_AT, ts).commit();
    }

    /**
     * Returns 0 when never armed; info reports 0 as null.
     */
    static long armedAt(Context ctx) {
        return prefs(ctx).getLong(ARMED_AT, 0L);
    }

    static long firedAt(Context ctx) {
        return prefs(ctx).getLong(FIRED_AT, 0L);
    }
}
