package ir.elderio.app;

import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Logger;

import ir.elderio.app.billing.BillingPlugin;

/**
 * Entry activity: registers the app's plugins, then adjusts logging, notifications and back
 * handling once the bridge exists.
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins and the WebView listener must be registered before super.onCreate, which builds
        // the bridge from them.
        registerPlugin(CompletionsPlugin.class);
        registerPlugin(BatteryPlugin.class);
        registerPlugin(DevicePlugin.class);
        registerPlugin(FilesPlugin.class);
        registerPlugin(NavBarPlugin.class);
        // Whether this launch restores saved state is set before each plugin is registered.
        ShareInboxPlugin.recreated = savedInstanceState != null;
        registerPlugin(ShareInboxPlugin.class);
        ComposeRequestPlugin.recreated = savedInstanceState != null;
        registerPlugin(ComposeRequestPlugin.class);
        WidgetsPlugin.recreated = savedInstanceState != null;
        registerPlugin(WidgetsPlugin.class);
        registerPlugin(BillingPlugin.class);
        bridgeBuilder.addWebViewListener(new WebViewRecovery(this));
        super.onCreate(savedInstanceState);
        // These run after super.onCreate because they need the bridge it creates.
        keepReleaseLogsFreeOfUserData();
        dropTheEnglishChannel();
        // Back goes to the web layer first. The page answers whether it used
        // the press; when it did not, or when it throws, the default back
        // handling runs.
        offerBackToTheWebLayer();
    }

    private void keepReleaseLogsFreeOfUserData() {
        if (Logger.shouldLog()) return;
        if (getBridge() == null) return;
        // When logging is off, page console output goes through ReleaseConsole instead.
        getBridge().getWebView().setWebChromeClient(new ReleaseConsole(getBridge()));
    }

    private void dropTheEnglishChannel() {
        // Channels, and deleteNotificationChannel, exist only from Android 8 (API 26).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) return;
        manager.deleteNotificationChannel("default");
    }

    private void offerBackToTheWebLayer() {
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView web = (getBridge() == null) ? null : getBridge().getWebView();
                if (web == null) {
                    fallThrough();
                    return;
                }
                // Only the answer "true" means the page used the press.
                String js = "(function(){try{return !!(window.elderioHandleBack && window.elderioHandleBack())}catch(e){return false}})()";
                // The answer arrives asynchronously, after handleOnBackPressed has returned, so
                // the fallback re-dispatches the press later. The result is JSON text, so a page
                // returning true yields "true".
                web.evaluateJavascript(js, result -> {
                    if ("true".equals(result)) return;
                    fallThrough();
                });
            }

            private void fallThrough() {
                // Disabled for one dispatch so the press reaches whatever handles back underneath.
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
                // Re-enabled straight away so the next press is offered to the page again.
                setEnabled(true);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }
}
