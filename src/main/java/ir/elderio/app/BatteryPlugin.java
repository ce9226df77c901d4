package ir.elderio.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Capacitor plugin "Battery": reports whether battery optimization is ignored, opens settings
 * screens in tiers and arms a one-shot probe alarm whose times are kept in BatteryStore.
 */
@CapacitorPlugin(name = "Battery")
public class BatteryPlugin extends Plugin {

    // Fixed request code: every arming replaces the previous probe, so only
    // one can be pending.
    private static final int PROBE_REQUEST_CODE = 1;

    // The route ("oem", "generic" or "app") of the screen that was launched,
    // read back when the activity result arrives.
    private String pendingRoute = null;

    @PluginMethod
    public void info(PluginCall call) {
        Context ctx = getContext();
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as not ignoring optimizations.
        boolean ignoring = pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
        JSObject ret = new JSObject();
        ret.put("manufacturer", Build.MANUFACTURER);
        ret.put("ignoringOptimizations", ignoring);
        long armedAt = BatteryStore.armedAt(ctx);
        long firedAt = BatteryStore.firedAt(ctx);
        // Zero is the store's default for a value never written, so it is sent as null rather than
        // as the epoch. JSONObject.NULL keeps the key present; a plain null would drop it.
        ret.put("armedAt", armedAt == 0 ? JSONObject.NULL : armedAt);
        ret.put("firedAt", firedAt == 0 ? JSONObject.NULL : firedAt);
        call.resolve(ret);
    }

    @PluginMethod
    public void resolvePath(PluginCall call) {
        // Only checks whether some candidate resolves; nothing is launched. An absent or empty
        // list, or one with no usable entry, gives false.
        JSArray candidates = call.getArray("candidates");
        boolean available = false;
        if (candidates != null) {
            try {
                for (Object item : candidates.toList()) {
                    // Entries that are not objects or lack a package or activity are skipped, not
                    // treated as errors.
                    if (!(item instanceof JSONObject)) continue;
                    JSONObject o = (JSONObject) item;
                    String pkg = o.optString("package", "");
                    String activity = o.optString("activity", "");
                    if (pkg.isEmpty() || activity.isEmpty()) continue;
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName(pkg, activity));
                    if (getContext().getPackageManager().resolveActivity(intent, 0) != null) {
                        available = true;
                        break;
                    }
                }
            } catch (JSONException e) {
                // leave available=false
            }
        }
        JSObject ret = new JSObject();
        ret.put("available", available);
        call.resolve(ret);
    }

    @PluginMethod
    public void openSettings(PluginCall call) {
        // Tier 1: the first OEM candidate whose component resolves.
        JSArray candidates = call.getArray("candidates");
        if (candidates != null) {
            try {
                for (Object item : candidates.toList()) {
                    if (!(item instanceof JSONObject)) continue;
                    JSONObject o = (JSONObject) item;
                    String pkg = o.optString("package", "");
                    String activity = o.optString("activity", "");
                    if (pkg.isEmpty() || activity.isEmpty()) continue;
                    Intent oem = new Intent();
                    oem.setComponent(new ComponentName(pkg, activity));
                    // A candidate that does not resolve or fails to start lets the loop try the
                    // next one. Returning on the first success means one screen opens and
                    // afterSettings resolves the call.
                    if (start(call, oem, "oem")) return;
                }
            } catch (JSONException e) {
                // fall through to tier 2
            }
        }

        // Tier 2: the stock battery-optimization request screen.
        Intent generic = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        // The request screen needs this app's package URI.
        generic.setData(Uri.parse("package:" + getContext().getPackageName()));
        if (start(call, generic, "generic")) return;

        // Tier 3: our own app-info screen.
        Intent app = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        app.setData(Uri.parse("package:" + getContext().getPackageName()));
        if (start(call, app, "app")) return;

        // Even app info did not answer; report that nothing opened.
        resolveWith(call, "none");
    }

    /** Starts one settings intent for a tier. Returns false when nothing
        answers the intent or it could not be started; true when the intent
        was handed off. */
    private boolean start(PluginCall call, Intent intent, String route) {
        // Checking resolution first avoids the exception for the common missing case. The catch
        // still covers a component that resolves but cannot be started.
        if (getContext().getPackageManager().resolveActivity(intent, 0) == null) return false;
        try {
            // Set before launching so it is in place when the result arrives, and cleared on
            // failure so a failed tier's route is never reported.
            pendingRoute = route;
            startActivityForResult(call, intent, "afterSettings");
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            pendingRoute = null;
            return false;
        }
    }

    @ActivityCallback
    private void afterSettings(PluginCall call, ActivityResult result) {
        // A null call has nothing to resolve.
        if (call == null) return;
        // The result code is not used; only the route that opened the screen is reported.
        String route = pendingRoute;
        if (route == null) route = "none";
        // Cleared so a later result cannot reuse this route.
        pendingRoute = null;
        resolveWith(call, route);
    }

    @PluginMethod
    public void armProbe(PluginCall call) {
        Integer delayMs = call.getInt("delayMs");
        // Absent, zero and negative delays are all rejected.
        if (delayMs == null || delayMs <= 0) {
            call.reject("delayMs is required");
            return;
        }
        Context ctx = getContext();
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            call.reject("no alarm manager");
            return;
        }

        // FLAG_CANCEL_CURRENT on the fixed request code replaces any pending probe.
        Intent intent = new Intent(ctx, ProbeReceiver.class);
        intent.setAction(ProbeReceiver.ACTION_PROBE);
        PendingIntent pi = PendingIntent.getBroadcast(
            ctx,
            PROBE_REQUEST_CODE,
            intent,
            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Arming clears firedAt, so it is written before the alarm is set; otherwise an alarm that
        // fires quickly could have its time wiped.
        long now = System.currentTimeMillis();
        BatteryStore.arm(ctx, now);
        // RTC_WAKEUP follows the wall clock, so changing the clock moves the alarm.
        // setAndAllowWhileIdle may fire during Doze but not at an exact time. Example: delayMs
        // 60000 is about one minute after now.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, now + delayMs, pi);
        call.resolve();
    }

    /**
     * Resolves with {route}, where route is "oem", "generic", "app" or "none".
     */
    private void resolveWith(PluginCall call, String route) {
        JSObject ret = new JSObject();
        ret.put("route", route);
        call.resolve(ret);
    }
}
