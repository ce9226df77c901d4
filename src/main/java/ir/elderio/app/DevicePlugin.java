package ir.elderio.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Native helpers for the Android app */
@CapacitorPlugin(name = "Device")
public class DevicePlugin extends Plugin {

    @PluginMethod
    public void bootAt(PluginCall call) {
        // Wall-clock time of the last boot.
        long bootAt = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        JSObject ret = new JSObject();
        ret.put("bootAt", bootAt);
        call.resolve(ret);
    }

    @PluginMethod
    public void stoppedBetween(PluginCall call) {
        // Index 0 is sent as from and 1 as to. When null, the result has neither key.
        long[] s = ElderioApplication.stopped;
        JSObject ret = new JSObject();
        if (s != null) {
            ret.put("from", s[0]);
            ret.put("to", s[1]);
        }
        call.resolve(ret);
    }

    // Opens this app's notification settings.
    // On Oreo+ go straight to the per-app notification screen; below that
    // fall back to app details. Reports which screen opened.
    @PluginMethod
    public void openNotificationSettings(PluginCall call) {
        Context ctx = getContext();
        Intent details = new Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", ctx.getPackageName(), null)
        );
        JSObject ret = new JSObject();
        try {
            // From Oreo on, EXTRA_APP_PACKAGE names which app's notification screen to open.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent notif = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                notif.putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
                getActivity().startActivity(notif);
                ret.put("opened", "notifications");
            } else {
                getActivity().startActivity(details);
                ret.put("opened", "details");
            }
        } catch (ActivityNotFoundException e) {
            // Fall back to app details.
            try {
                getActivity().startActivity(details);
                ret.put("opened", "details");
            } catch (ActivityNotFoundException e2) {
                call.reject("no settings screen answered");
                return;
            }
        }
        call.resolve(ret);
    }

    // Opens an http or https link in the system browser.
    @PluginMethod
    public void openUrl(PluginCall call) {
        String raw = call.getString("url", "");
        // The null check guards a null url value, which the default does not replace.
        Uri uri = (raw != null && !raw.isEmpty()) ? Uri.parse(raw) : null;
        String scheme = uri == null ? null : uri.getScheme();
        if (scheme == null || !(scheme.equals("http") || scheme.equals("https"))) {
            call.reject("only an http or https link is opened");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            call.reject("no app on this phone opens that link", e);
            return;
        }
        call.resolve();
    }

    /**
     * Opens the page of a store where this app can be reviewed.
     * * `bazaar` → `bazaar://details?id=<package>`, aimed at the Bazaar app only
     * * `myket`  → `myket://comment?id=<package>`
     * <p>
     * Any other store name, or a store that is not on the device, is a reject.
     */
    @PluginMethod
    public void openReview(PluginCall call) {
        // A missing or empty store falls through to the reject.
        String store = call.getString("store", "");
        String pkg = getContext().getPackageName();

        Intent intent;
        if ("bazaar".equals(store)) {
            // setPackage limits the target to the Bazaar app. When it is not installed the start
            // throws and the call is rejected.
            intent = new Intent(Intent.ACTION_EDIT, Uri.parse("bazaar://details?id=" + pkg));
            // Pinned to the Bazaar app.
            intent.setPackage("com.farsitel.bazaar");
        } else if ("myket".equals(store)) {
            // Not pinned to a package: any app that handles the myket scheme may open it.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("myket://comment?id=" + pkg));
        } else {
            call.reject("no review page for that store");
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            getActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            call.reject("that store is not on this phone", e);
            return;
        }
        call.resolve();
    }

    /** True when the system would show a rationale for the notification
     * permission, i.e. it has been refused before; always false below Android 13. */
    @PluginMethod
    public void notificationsRefused(PluginCall call) {
        // Short-circuits below Android 13. It is also false before the first request and after a
        // permanent refusal, so false does not mean granted.
        boolean refused =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.POST_NOTIFICATIONS);
        JSObject ret = new JSObject();
        ret.put("refused", refused);
        call.resolve(ret);
    }
}
