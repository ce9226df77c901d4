package ir.elderio.app;

import android.util.Log;
import android.webkit.ConsoleMessage;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

/**
 * Routes WebView console errors to logcat as class + module only, never the message.
 * Everything below ERROR is dropped.
 */
final class ReleaseConsole extends BridgeWebChromeClient {

    ReleaseConsole(Bridge bridge) {
        super(bridge);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage message) {
        // A missing level becomes null, which consoleLine rejects like any non-error level.
        String level = message.messageLevel() == null ? null : message.messageLevel().name();
        String line = ReleaseLog.consoleLine(level, message.sourceId(), message.lineNumber(), message.message());
        if (line != null) {
            Log.e(ReleaseLog.TAG, line);
        }
        // Returning true marks the message as handled. Only the summary line from ReleaseLog ever
        // reaches logcat, and levels other than ERROR are dropped.
        return true;
    }
}
