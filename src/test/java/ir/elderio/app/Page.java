package ir.elderio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The page's side of the app under Robolectric: MainActivity started from the manifest, and
 * messages posted on the bridge's "androidBridge" interface with the answers read back.
 */
final class Page {
    static final String PACKAGE = "ir.elderio.app";

    final ActivityController<MainActivity> controller;
    private int nextCallback = 1;

    private Page(ActivityController<MainActivity> controller) {
        this.controller = controller;
    }

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The launcher's intent for this package, resolved from the manifest. */
    static Intent launcherIntent() {
        return context().getPackageManager().getLaunchIntentForPackage(PACKAGE);
    }

    static Page launch() {
        return launch(launcherIntent());
    }

    /** Starts the activity that the manifest resolves the intent to. */
    @SuppressWarnings("unchecked")
    static Page launch(Intent intent) {
        return launch(intent, null);
    }

    /** With saved state, as when Android recreates the activity. */
    static Page launch(Intent intent, Bundle saved) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        RecordingWebView.scripts.clear();
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
                    context().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
            Page page = new Page((ActivityController<MainActivity>) (Object) Robolectric.buildActivity(type, intent));
            if (saved == null) page.controller.setup(); else page.controller.setup(saved);
            settle();
            return page;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    MainActivity activity() {
        return controller.get();
    }

    WebView webView() {
        return activity().getBridge().getWebView();
    }

    /** Posts the page's message and returns the callback id it went with. */
    String post(String pluginId, String methodName, String options) {
        String callbackId = String.valueOf(nextCallback++);
        MessageHandler handler = (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + callbackId + "\",\"pluginId\":\""
                + pluginId + "\",\"methodName\":\"" + methodName + "\",\"options\":" + options + "}");
        settle();
        return callbackId;
    }

    /** Calls a plugin method as the page does and returns the one answer the page got. */
    JSONObject call(String pluginId, String methodName, String options) {
        List<JSONObject> got = answers(post(pluginId, methodName, options));
        if (got.size() != 1) throw new AssertionError("answers to " + methodName + ": " + got);
        return got.get(0);
    }

    /** The data the call resolved with. */
    JSONObject ok(String pluginId, String methodName, String options) {
        return data(call(pluginId, methodName, options));
    }

    /** The message the call was rejected with. */
    String no(String pluginId, String methodName, String options) {
        return error(call(pluginId, methodName, options));
    }

    /** The data of a resolved answer. */
    static JSONObject data(JSONObject answer) {
        if (!answer.optBoolean("success")) throw new AssertionError("rejected: " + answer);
        JSONObject data = answer.optJSONObject("data");
        return data == null ? new JSONObject() : data;
    }

    /** The message of a rejected answer. */
    static String error(JSONObject answer) {
        if (answer.optBoolean("success")) throw new AssertionError("resolved: " + answer);
        return answer.optJSONObject("error").optString("message");
    }

    /** Subscribes as the page's addListener does; events come back under the returned id. */
    String listen(String pluginId, String eventName) {
        return post(pluginId, "addListener", "{\"eventName\":\"" + eventName + "\"}");
    }

    /** Every answer sent to the page under a callback id, oldest first. */
    static List<JSONObject> answers(String callbackId) {
        settle();
        List<JSONObject> out = new ArrayList<>();
        String prefix = "window.Capacitor.fromNative(";
        for (String script : RecordingWebView.scripts) {
            if (!script.startsWith(prefix)) continue;
            try {
                JSONObject answer = new JSONObject(script.substring(prefix.length(), script.length() - 1));
                if (callbackId.equals(answer.getString("callbackId"))) out.add(answer);
            } catch (Exception e) {
                throw new AssertionError(script, e);
            }
        }
        return out;
    }

    /** From now on a start that no activity answers throws, as on a phone. */
    static void checkActivities() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    /** Installs an activity in another app that answers the action, with data of the scheme if given. */
    static void installScreen(String pkg, String action, String scheme) {
        ComponentName screen = new ComponentName(pkg, pkg + ".Screen");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) filter.addDataScheme(scheme);
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(screen);
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(screen, filter);
    }

    /** Runs what the plugin thread and the main thread have queued, until both are quiet. */
    static void settle() {
        for (int round = 0; round < 3; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if ("CapacitorPlugins".equals(looper.getThread().getName())) shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Keeps every script the app runs in the page, not just the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** Robolectric has no WebView provider to give the service worker controller. */
    @Implements(ServiceWorkerController.class)
    public static class Workers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
