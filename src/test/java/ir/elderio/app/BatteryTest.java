/*
 * Exercises the Battery plugin through the page in Robolectric. info reports the power manager's
 * optimization exemption along with the probe's armedAt and firedAt stamps. resolvePath says
 * whether a candidate from the list resolves, and openSettings answers with the route it took once
 * the started screen returns. armProbe schedules an alarm, and firing it records the time it
 * fired. Screens added with installScreen stay in place for the rest of a test, so tiers and
 * candidates can be switched on one at a time.
 */
package ir.elderio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class BatteryTest {
    /**
     * Both candidates share package com.oem, but only the second names an activity; openSettings
     * expects com.oem.Screen to be the screen it starts.
     */
    static final String OEM = "{\"candidates\":[{\"package\":\"com.oem\"},{\"package\":\"com.oem\",\"activity\":\"com.oem.Screen\"}]}";

    @Test
    public void infoReportsTheOptimizationExemption() {
        Page page = Page.launch();
        JSONObject info = page.ok("Battery", "info", "{}");
        // The default passed to optBoolean is true, so a false result means the key is present and
        // set to false.
        assertFalse(info.optBoolean("ignoringOptimizations", true));
        // Before any probe is armed, both stamps are sent as JSON null rather than left out.
        assertTrue("sent as null", info.has("armedAt") && info.isNull("armedAt") && info.has("firedAt") && info.isNull("firedAt"));
        shadowOf(Page.context().getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(Page.PACKAGE, true);
        assertTrue(page.ok("Battery", "info", "{}").optBoolean("ignoringOptimizations"));
    }

    @Test
    public void resolvePathFindsAResolvingCandidate() {
        Page page = Page.launch();
        // With no screen installed, neither the candidate list nor an empty options object
        // resolves.
        assertFalse(page.ok("Battery", "resolvePath", OEM).optBoolean("available"));
        assertFalse(page.ok("Battery", "resolvePath", "{}").optBoolean("available"));
        // Registering any activity under com.oem is enough for the package-only candidate to
        // resolve.
        Page.installScreen("com.oem", "com.oem.SLEEP", null);
        assertTrue(page.ok("Battery", "resolvePath", OEM).optBoolean("available"));
    }

    /** Opens settings and returns the route it resolves with once the screen returns. */
    private static String openSettings(Page page, String expectedAction) {
        // post returns a call id, and the answers collected under that id are read back later.
        String id = page.post("Battery", "openSettings", OEM);
        // A null expectation means no screen should start, so the call must answer without
        // waiting.
        if (expectedAction != null) {
            // While the started screen is still open, the call has given no answer.
            assertTrue(Page.answers(id).isEmpty());
            Intent screen = shadowOf(page.activity()).getNextStartedActivityForResult().intent;
            // The OEM tier is recognised by its component class name; the other tiers are
            // recognised by their action.
            assertEquals(expectedAction, screen.getComponent() != null ? screen.getComponent().getClassName() : screen.getAction());
            // Even a cancelled result lets the call resolve with its route.
            shadowOf(page.activity()).receiveResult(screen, Activity.RESULT_CANCELED, null);
        }
        List<JSONObject> answers = Page.answers(id);
        assertEquals(1, answers.size());
        return Page.data(answers.get(0)).optString("route");
    }

    @Test
    public void openSettingsTakesTheFirstTierThatAnswers() {
        Page page = Page.launch();
        assertEquals("none", openSettings(page, null));
        // Earlier screens stay installed, so each step shows that the new tier wins over those
        // before it: app details, then the optimization request, then the OEM screen.
        Page.installScreen("com.android.settings", Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package");
        assertEquals("app", openSettings(page, Settings.ACTION_APPLICATION_DETAILS_SETTINGS));
        Page.installScreen("com.android.settings", Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, "package");
        assertEquals("generic", openSettings(page, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS));
        Page.installScreen("com.oem", "com.oem.SLEEP", null);
        assertEquals("oem", openSettings(page, "com.oem.Screen"));
    }

    @Test
    public void armProbeSetsTheAlarmAndTheProbeRecordsWhenItFired() {
        Page page = Page.launch();
        // A delayMs of zero is rejected with the same message as a missing one.
        assertEquals("delayMs is required", page.no("Battery", "armProbe", "{\"delayMs\":0}"));
        long before = System.currentTimeMillis();
        page.ok("Battery", "armProbe", "{\"delayMs\":60000}");
        ShadowAlarmManager alarms = shadowOf(Page.context().getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm probe = alarms.getScheduledAlarms().get(0);
        // The trigger must lie delayMs after some moment during the call: with before at 1000, it
        // falls between 61000 and now plus 60000.
        assertTrue(probe.triggerAtTime >= before + 60000 && probe.triggerAtTime <= System.currentTimeMillis() + 60000);
        JSONObject armed = page.ok("Battery", "info", "{}");
        assertTrue(armed.optLong("armedAt") >= before);
        assertTrue(armed.isNull("firedAt"));

        // Firing the alarm runs the probe, and settle lets it finish before info is read again.
        alarms.fireAlarm(probe);
        Page.settle();
        assertTrue(page.ok("Battery", "info", "{}").optLong("firedAt") >= armed.optLong("armedAt"));
    }
}
