/*
 * Covers the Device plugin. stoppedBetween reports the span from a user-requested stop to the
 * process start that follows it, and reports it only once. openNotificationSettings prefers the
 * app's notification screen and falls back to app details. openUrl passes only http or https
 * links, and only to an app that resolves them. openReview opens a page for two named stores, and
 * notificationsRefused follows the permission rationale flag. stoppedWindowRules calls
 * StoppedWindow.between directly to pin down when a span is reported.
 */
package ir.elderio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    @Test
    public void stoppedBetweenReportsAForceStopOnceAfterTheStartThatFollowsIt() {
        // The exit is placed an hour in the past so the start that follows it is clearly later.
        long exit = System.currentTimeMillis() - 3_600_000L;
        shadowOf(Page.context().getSystemService(ActivityManager.class)).addApplicationExitInfo(
                ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                        .setProcessName(Page.PACKAGE).setTimestamp(exit).setReason(StoppedWindow.USER_REQUESTED)
                        .setDescription("stop ir.elderio.app due to from pid 4242").build());
        // The process starts again after the stop.
        ((ElderioApplication) Page.context()).onCreate();
        Page page = Page.launch();
        JSONObject stopped = page.ok("Device", "stoppedBetween", "{}");
        assertEquals(exit, stopped.optLong("from"));
        // to is a time after the exit and no later than now, which is what the start just recorded
        // allows.
        assertTrue(stopped.optLong("to") > exit && stopped.optLong("to") <= System.currentTimeMillis());

        ((ElderioApplication) Page.context()).onCreate();
        // A second start after the span was reported gives an empty object, so the same stop is
        // not reported twice.
        assertEquals(0, page.ok("Device", "stoppedBetween", "{}").length());
    }

    @Test
    public void openNotificationSettingsFallsBackToAppDetailsThenRejects() {
        Page page = Page.launch();
        Page.checkActivities();
        // With no settings screen installed, both tiers fail and the call is rejected.
        assertEquals("no settings screen answered", page.no("Device", "openNotificationSettings", "{}"));
        Page.installScreen("com.android.settings", Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package");
        assertEquals("details", page.ok("Device", "openNotificationSettings", "{}").optString("opened"));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(page.activity()).getNextStartedActivity().getAction());
        // Once the notification screen exists it wins over app details, and the intent names this
        // package in EXTRA_APP_PACKAGE.
        Page.installScreen("com.android.settings", Settings.ACTION_APP_NOTIFICATION_SETTINGS, null);
        assertEquals("notifications", page.ok("Device", "openNotificationSettings", "{}").optString("opened"));
        assertEquals(Page.PACKAGE, shadowOf(page.activity()).getNextStartedActivity().getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void openUrlOpensOnlyWebLinks() {
        Page page = Page.launch();
        Page.checkActivities();
        // A javascript link and a missing url get the same rejection, before any app is looked up.
        assertEquals("only an http or https link is opened",
                page.no("Device", "openUrl", "{\"url\":\"javascript:alert(1)\"}"));
        assertEquals("only an http or https link is opened", page.no("Device", "openUrl", "{}"));
        // A valid https link is still rejected when no app resolves it; once an https viewer is
        // installed, the link is opened with the url as data.
        assertEquals("no app on this phone opens that link",
                page.no("Device", "openUrl", "{\"url\":\"https://elderio.ir/help\"}"));
        Page.installScreen("org.browser", Intent.ACTION_VIEW, "https");
        page.ok("Device", "openUrl", "{\"url\":\"https://elderio.ir/help\"}");
        assertEquals(Uri.parse("https://elderio.ir/help"), shadowOf(page.activity()).getNextStartedActivity().getData());
    }

    @Test
    public void openReviewOpensBazaarOrMyketAndRejectsOtherStores() {
        Page page = Page.launch();
        Page.checkActivities();
        // An unknown store and a missing store share one message; a known store whose app is
        // absent gets a different one.
        assertEquals("no review page for that store", page.no("Device", "openReview", "{\"store\":\"play\"}"));
        assertEquals("no review page for that store", page.no("Device", "openReview", "{}"));
        assertEquals("that store is not on this phone",
                page.no("Device", "openReview", "{\"store\":\"bazaar\"}"));
        Page.installScreen("com.farsitel.bazaar", Intent.ACTION_EDIT, "bazaar");
        Page.installScreen("ir.mservices.market", Intent.ACTION_VIEW, "myket");
        page.ok("Device", "openReview", "{\"store\":\"bazaar\"}");
        // The started intent is pinned to the store app's package and carries a details uri for
        // this app; the other store gets a comment uri.
        Intent bazaar = shadowOf(page.activity()).getNextStartedActivity();
        assertEquals("com.farsitel.bazaar", bazaar.getPackage());
        assertEquals("bazaar://details?id=ir.elderio.app", bazaar.getDataString());
        page.ok("Device", "openReview", "{\"store\":\"myket\"}");
        assertEquals("myket://comment?id=ir.elderio.app", shadowOf(page.activity()).getNextStartedActivity().getDataString());
    }

    @Test
    public void notificationsRefusedFollowsTheRationale() {
        Page page = Page.launch();
        // The default is true, so a false result means refused is present and false.
        assertFalse(page.ok("Device", "notificationsRefused", "{}").optBoolean("refused", true));
        shadowOf(Page.context().getPackageManager())
                .setShouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS, true);
        assertTrue(page.ok("Device", "notificationsRefused", "{}").optBoolean("refused"));
    }

    @Test
    public void stoppedWindowRules() {
        String p = Page.PACKAGE;
        String stop = "stop ir.elderio.app due to from pid 7";
        // When the flag is null, the outcome rests on the reason and the description: reason 10
        // with a stop description naming this package gives a span starting at the exit time, 100.
        assertEquals(100L, StoppedWindow.between(p, null, 100, 10, stop, -1, 500)[0]);
        // With the flag true, neither reason 0 nor a null description matters, and the span ends
        // at the last argument, 500.
        assertEquals(500L, StoppedWindow.between(p, true, 100, 0, null, -1, 500)[1]);
        // A false flag gives no span even when the reason and description match.
        assertNull(StoppedWindow.between(p, false, 100, 10, stop, -1, 500));
        // An exit time of NONE gives no span.
        assertNull(StoppedWindow.between(p, true, StoppedWindow.NONE, 10, stop, -1, 500));
        // An exit at the same time as the end, 500, gives no span.
        assertNull(StoppedWindow.between(p, true, 500, 10, stop, -1, 500));
        // When the sixth argument equals the exit time, 100, no span is given, though the same
        // case with -1 gives one.
        assertNull(StoppedWindow.between(p, true, 100, 10, stop, 100, 500));
        // With the flag null, reason 4 gives no span, and neither does a description naming
        // another package or no description at all.
        assertNull(StoppedWindow.between(p, null, 100, 4, stop, -1, 500));
        assertNull(StoppedWindow.between(p, null, 100, 10, "stop other.app due to from pid 7", -1, 500));
        assertNull(StoppedWindow.between(p, null, 100, 10, null, -1, 500));
    }
}
