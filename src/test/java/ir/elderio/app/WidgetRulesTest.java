/*
 * Tests the widgets' parsing and layout rules without drawing anything. WidgetSnapshot.parse and
 * WidgetTasks.parse must return null for any payload this build cannot read, monthOf maps a day to
 * its month index within the snapshot's span, and TasksWidget.rowsOf turns the reported height
 * into a row count. Each rejection starts from a fresh valid fixture, changes one field and
 * expects parse to fail.
 */
package ir.elderio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.appwidget.AppWidgetManager;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {

    /**
     * Valid bases from Fixtures with 1000 as the today argument, rebuilt on every call so that a
     * change to one copy never leaks into the next case.
     */
    static JSONObject snapshot() {
        return Fixtures.snapshot(1000, "green");
    }

    static JSONObject tasks() {
        return Fixtures.tasks(1000, 1, 2, new String[] {"a", "نان", null});
    }

    @Test
    public void snapshotsThisBuildCannotReadAreRejected() throws Exception {
        assertNotNull(WidgetSnapshot.parse(snapshot().toString()));
        assertNull(WidgetSnapshot.parse(null));
        assertNull(WidgetSnapshot.parse("not json"));
        // A higher version, an empty months array, a month whose start breaks the sequence, month
        // number 13, a 28-day length, a one-entry weekday list, an unknown weekend or accent, and
        // the holiday entry added here each make parse return null.
        assertNull(WidgetSnapshot.parse(snapshot().put("v", 2).toString()));
        assertNull(WidgetSnapshot.parse(snapshot().put("months", new JSONArray()).toString()));
        JSONObject gap = snapshot();
        gap.getJSONArray("months").getJSONObject(1).put("start", 1000);
        assertNull(WidgetSnapshot.parse(gap.toString()));
        JSONObject month13 = snapshot();
        month13.getJSONArray("months").getJSONObject(0).put("jm", 13);
        assertNull(WidgetSnapshot.parse(month13.toString()));
        JSONObject short28 = snapshot();
        short28.getJSONArray("months").getJSONObject(2).put("length", 28);
        assertNull(WidgetSnapshot.parse(short28.toString()));
        assertNull(WidgetSnapshot.parse(snapshot().put("weekdayShort", new JSONArray("[\"ش\"]")).toString()));
        assertNull(WidgetSnapshot.parse(snapshot().put("weekend", "sat").toString()));
        assertNull(WidgetSnapshot.parse(snapshot().put("accent", "red").toString()));
        assertNull(WidgetSnapshot.parse(snapshot().put("holidays", new JSONObject().put("1405-09-01",
                new JSONObject().put("c", "certain").put("n", "نام"))).toString()));
    }

    @Test
    public void monthOfEndsAtTheSpansEdges() {
        WidgetSnapshot snap = WidgetSnapshot.parse(snapshot().toString());
        long[] starts = Fixtures.starts(1000);
        // The three months run back to back. monthOf gives -1 one day before the first start, and
        // again from the third start plus 30, so the last month here is 30 days long. A day
        // outside the span has no holiday.
        assertEquals(-1, snap.monthOf(starts[0] - 1));
        assertEquals(0, snap.monthOf(starts[0]));
        assertEquals(0, snap.monthOf(starts[1] - 1));
        assertEquals(1, snap.monthOf(starts[1]));
        assertEquals(2, snap.monthOf(starts[2] + 29));
        assertEquals(-1, snap.monthOf(starts[2] + 30));
        assertNull(snap.holidayOn(starts[2] + 30));
    }

    @Test
    public void tasksThisBuildCannotReadAreRejected() throws Exception {
        assertNotNull(WidgetTasks.parse(tasks().toString()));
        // An empty days array is still valid and parses to a non-null days list.
        assertNotNull(WidgetTasks.parse(tasks().put("days", new JSONArray()).toString()).days);
        // A higher version, an unknown accent, titles set to false, an open count of 3 on the
        // first day, a key without zero padding or a day with no label each reject the whole
        // payload.
        assertNull(WidgetTasks.parse(tasks().put("v", 2).toString()));
        assertNull(WidgetTasks.parse(tasks().put("accent", "red").toString()));
        assertNull(WidgetTasks.parse(tasks().put("titles", false).toString()));
        JSONObject day = tasks();
        day.getJSONArray("days").getJSONObject(0).put("open", 3);
        assertNull(WidgetTasks.parse(day.toString()));
        day = tasks();
        day.getJSONArray("days").getJSONObject(0).put("key", "1405-9-1");
        assertNull(WidgetTasks.parse(day.toString()));
        day = tasks();
        day.getJSONArray("days").getJSONObject(0).remove("label");
        assertNull(WidgetTasks.parse(day.toString()));
    }

    @Test
    public void rowsFollowTheReportedHeight() {
        assertEquals(3, TasksWidget.rowsOf(null));
        Bundle options = new Bundle();
        // Each pair is a reported max height and the expected rows. A height of 0 gives the same
        // default 3 as no options at all, 60 and 100 give no rows, 160 gives 3, and both 250 and
        // 1000 give 6.
        for (int[] heightRows : new int[][] {{0, 3}, {60, 0}, {100, 0}, {160, 3}, {250, 6}, {1000, 6}}) {
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightRows[0]);
            assertEquals(heightRows[1], TasksWidget.rowsOf(options));
        }
    }
}
