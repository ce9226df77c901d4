/*
 * Checks the midnight alarm behind the month widget. After a publish and a page back, firing the
 * WidgetClock alarm returns the widget to today's month and sets one new alarm for the next
 * midnight. clockAlarms keeps only the alarms whose pending intent targets WidgetClock, so other
 * alarms in the queue do not count.
 */
package ir.elderio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.widget.TextView;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetClockTest {

    private static List<ShadowAlarmManager.ScheduledAlarm> clockAlarms(ShadowAlarmManager alarms) {
        return alarms.getScheduledAlarms().stream()
                .filter(a -> shadowOf(a.operation).getSavedIntent().getComponent().getClassName()
                        .equals(WidgetClock.class.getName()))
                .collect(Collectors.toList());
    }

    private static String title(ShadowAppWidgetManager widgets, int id) {
        return ((TextView) widgets.getViewFor(id).findViewById(R.id.month_title)).getText().toString();
    }

    @Test
    public void midnightAlarmReturnsMonthWidgetsToTheNewDayAndSetsTheNextOne() {
        Page page = Page.launch();
        page.call("Widgets", "publish", Fixtures.options("snapshot", Fixtures.snapshot(Fixtures.today(), "blue")));
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(Page.context()));
        int id = widgets.createWidget(MonthWidget.class, R.layout.widget_month);
        String current = title(widgets, id);
        // Paging back first changes the title, so the checks after the alarm show that the alarm
        // resets the widget's offset.
        widgets.getViewFor(id).findViewById(R.id.month_back).performClick();
        Page.settle();
        assertNotEquals(current, title(widgets, id));

        ShadowAlarmManager alarms = shadowOf(Page.context().getSystemService(AlarmManager.class));
        List<ShadowAlarmManager.ScheduledAlarm> set = clockAlarms(alarms);
        assertEquals(1, set.size());
        alarms.fireAlarm(set.get(0));
        Page.settle();

        long today = Fixtures.today();
        // Whether today falls before the third month's start decides if the current month is
        // snapshot index 1 or 2. The expected title is then that month's name from
        // Fixtures.MONTHS, at 7 plus the index, followed by the year string.
        int month = today < Fixtures.starts(today)[2] ? 1 : 2;
        assertEquals(Fixtures.MONTHS[7 + month] + " ۱۴۰۵", title(widgets, id));
        List<ShadowAlarmManager.ScheduledAlarm> next = clockAlarms(alarms);
        assertEquals(1, next.size());
        assertNotSame(set.get(0), next.get(0));
        // The new alarm is a different object from the fired one and goes off one second after the
        // next midnight, as WidgetSnapshot works it out from now.
        assertEquals(WidgetSnapshot.nextMidnightMs(System.currentTimeMillis()) + 1000, next.get(0).triggerAtTime);
    }
}
