/*
 * Starts MainActivity through Page and checks what the app sets up at start: the bridge's plugins
 * and a round trip to one of them, back presses that ask the page before finishing, the release
 * console client, removal of the old default notification channel, and recreation after a lost
 * renderer. Each test launches its own activity from the manifest's launcher intent. Page.settle
 * drains the plugin and main loopers, so answers and posted work are in place before the asserts.
 */
package ir.elderio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.webkit.ConsoleMessage;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchBuildsTheBridgeWithTheNinePluginsAndAnswersThePage() {
        Page page = Page.launch();
        assertTrue(page.activity().getApplication() instanceof ElderioApplication);
        // Each of the nine plugin ids must be registered with the bridge, and a missing one fails
        // with its id as the message.
        for (String id : new String[] {"Completions", "Battery", "Device", "Files", "NavBar",
                "ShareInbox", "ComposeRequest", "Widgets", "Billing"}) {
            assertNotNull(id, page.activity().getBridge().getPlugin(id));
        }

        // before is read ahead of the call, so the boot time answered must be positive and no
        // later than it.
        long before = System.currentTimeMillis();
        JSONObject answer = page.call("Device", "bootAt", "{}");
        assertEquals("Device", answer.optString("pluginId"));
        assertEquals("bootAt", answer.optString("methodName"));
        long bootAt = Page.data(answer).optLong("bootAt");
        assertTrue(bootAt > 0 && bootAt <= before);
    }

    @Test
    public void backGoesToThePageFirstAndFallsThroughUnlessItAnswersTrue() {
        Page page = Page.launch();
        // A back press is passed to the page as a script. The answer true means the page handled
        // it, so the activity keeps running; on the second press the answer false falls through
        // and the activity finishes.
        page.activity().getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(page.webView()).getLastEvaluatedJavascript().contains("window.elderioHandleBack"));
        shadowOf(page.webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(page.activity().isFinishing());
        page.activity().getOnBackPressedDispatcher().onBackPressed();
        shadowOf(page.webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(page.activity().isFinishing());
    }

    @Test
    public void releaseConsoleLogsOnlyTheModuleLineAndErrorName() {
        Page page = Page.launch();
        WebChromeClient console = shadowOf(page.webView()).getWebChromeClient();
        assertTrue(console instanceof ReleaseConsole);
        // The ERROR message is cut down to module, line and error name, and the WARNING is
        // consumed without a line. Both calls return true, yet only one line reaches the tag.
        assertTrue(console.onConsoleMessage(new ConsoleMessage("Uncaught TypeError: name Ali is null",
                "https://localhost/assets/app.js?v=2", 12, ConsoleMessage.MessageLevel.ERROR)));
        assertTrue(console.onConsoleMessage(new ConsoleMessage("user Ali", "app.js", 3,
                ConsoleMessage.MessageLevel.WARNING)));
        assertEquals(1, ShadowLog.getLogsForTag(ReleaseLog.TAG).size());
        assertEquals("js app.js:12 TypeError", ShadowLog.getLogsForTag(ReleaseLog.TAG).get(0).msg);
    }

    @Test
    public void theOldDefaultChannelIsDeletedAtStart() {
        NotificationManager manager = Page.context().getSystemService(NotificationManager.class);
        // The channel is created before the launch so that the start has one to delete.
        manager.createNotificationChannel(new NotificationChannel("default", "Default", NotificationManager.IMPORTANCE_DEFAULT));
        Page.launch();
        assertNull(manager.getNotificationChannel("default"));
    }

    @Test
    public void aLostRendererRecreatesTheActivityOnceAMinute() {
        Page page = Page.launch();
        MainActivity first = page.activity();
        RenderProcessGoneDetail detail = new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        };
        // The first lost renderer is handled: the call returns true and the activity is recreated
        // once the loopers settle. A second loss straight after returns false, in line with the
        // once-a-minute limit in the test's name.
        assertTrue(shadowOf(page.webView()).getWebViewClient().onRenderProcessGone(page.webView(), detail));
        Page.settle();
        assertNotSame(first, page.activity());
        assertFalse(shadowOf(page.webView()).getWebViewClient().onRenderProcessGone(page.webView(), detail));
    }
}
