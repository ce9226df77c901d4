/*
 * Drives the home-screen widgets end to end through Robolectric's widget manager. A launched Page
 * publishes a snapshot or a tasks payload through the Widgets plugin, widgets are placed with the
 * empty layout, and the views they draw are read back by id. Clicks and broadcasts are followed by
 * Page.settle so that the providers' redraws land before the asserts. today and starts come from
 * Fixtures and fix which month is current and where the three months begin, so the expected
 * titles, cells and backgrounds are worked out from them.
 */
package ir.elderio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    final long today = Fixtures.today();
    final long[] starts = Fixtures.starts(today);

    static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(Page.context()));
    }

    /** Placed on the home screen: the launcher shows the initial layout, then onUpdate draws. */
    static int place(Class<? extends AppWidgetProvider> provider) {
        return widgets().createWidget(provider, R.layout.widget_empty);
    }

    static View view(int widget, int id) {
        return widgets().getViewFor(widget).findViewById(id);
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static String text(int widget, int id) {
        return text(view(widget, id));
    }

    static String string(int id, Object... args) {
        return Page.context().getString(id, args);
    }

    static int background(View view) {
        // Compares backgrounds by the drawable resource id the view's background was created from.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** The month grid's cell for a day of the month that starts at start. */
    static View cell(int widget, long start, long day) {
        // Cells run seven to a row from the month's first day, shifted by that day's weekday. For
        // a month starting on weekday 3, the day start plus 10 has index 13, which is row 1,
        // column 6.
        int index = (int) (day - start + WidgetSnapshot.weekdayOf(start));
        ViewGroup row = (ViewGroup) ((ViewGroup) view(widget, R.id.month_grid)).getChildAt(index / 7);
        return row.getChildAt(index % 7);
    }

    private void publish(Page page) {
        // The pink accent is what the background ids and the stored snapshot checks below expect.
        page.ok("Widgets", "publish", Fixtures.options("snapshot", Fixtures.snapshot(today, "pink")));
    }

    @Test
    public void publishRedrawsTheCalendarsAndKeepsTheStoredSnapshotOverAnUnreadableOne() {
        Page page = Page.launch();
        int todayWidget = place(TodayWidget.class), week = place(WeekWidget.class), month = place(MonthWidget.class);
        for (int id : new int[] {todayWidget, week, month}) {
            // Until a publish, each calendar widget shows only the empty text.
            assertEquals(string(R.string.widget_empty), text(id, R.id.empty_text));
        }
        publish(page);
        assertEquals("۵", text(todayWidget, R.id.today_day));
        assertEquals(7, ((ViewGroup) view(week, R.id.week_row)).getChildCount());
        assertEquals("آذر ۱۴۰۵", text(month, R.id.month_title));
        // An unreadable snapshot is rejected with this message, and the stored pink snapshot stays
        // in place.
        assertEquals("the widget snapshot is missing or not one this build can read",
                page.no("Widgets", "publish", Fixtures.options("snapshot", "{\"v\":2}")));
        assertEquals("pink", WidgetSnapshot.load(Page.context()).accent);
    }

    @Test
    public void todayShowsTheDateAndTheNextHoliday() {
        publish(Page.launch());
        int id = place(TodayWidget.class);
        // WidgetSnapshot's weekday index also indexes Fixtures.WEEKDAYS, so the expected name
        // comes from the same count.
        String weekday = Fixtures.WEEKDAYS[WidgetSnapshot.weekdayOf(today)];
        assertEquals(weekday, text(id, R.id.today_weekday));
        assertEquals("آذر ۱۴۰۵", text(id, R.id.today_month));
        assertEquals(R.drawable.widget_today_square_pink, background(view(id, R.id.today_day)));
        // The fixture has a holiday two days ahead, so the holiday row is shown with its name and
        // the day-after string, and the content description joins these after the date.
        assertEquals(View.VISIBLE, view(id, R.id.today_holiday).getVisibility());
        assertEquals("روز نخست، روز دوم", text(id, R.id.today_holiday_name));
        assertEquals(string(R.string.widget_day_after), text(id, R.id.today_holiday_when));
        assertEquals("امروز، " + weekday + " ۵ آذر ۱۴۰۵. روز نخست، روز دوم، پس‌فردا",
                view(id, R.id.today_root).getContentDescription());
    }

    @Test
    @Config(qualifiers = "fa-rIR")
    public void weekShowsItsHeadsAndSevenDays() {
        publish(Page.launch());
        int id = place(WeekWidget.class);
        ViewGroup heads = (ViewGroup) view(id, R.id.week_heads);
        ViewGroup days = (ViewGroup) view(id, R.id.week_row);
        // saturday is the first day of today's week. Each day's number counts from the start of
        // the month it falls in, month 0 or 1, because a week can straddle the boundary.
        long saturday = today - WidgetSnapshot.weekdayOf(today);
        for (int i = 0; i < 7; i++) {
            assertEquals(Fixtures.SHORT[i], text(heads.getChildAt(i)));
            long day = saturday + i;
            long start = starts[day < starts[1] ? 0 : 1];
            assertEquals(WidgetSnapshot.fa(day - start + 1), text(days.getChildAt(i).findViewById(R.id.cell_num)));
        }
        // Column 6, six days after Saturday, gets the weekend background, and today's number gets
        // the today box.
        assertEquals(R.drawable.widget_weekend_pink, background(days.getChildAt(6)));
        assertEquals(R.drawable.widget_today_box_pink, background(days.getChildAt((int) (today - saturday)).findViewById(R.id.cell_num)));
        // Putting the widget view into a throwaway activity has it measured and laid out, so left
        // positions can be compared.
        Robolectric.setupActivity(Activity.class).setContentView(widgets().getViewFor(id));
        Page.settle();
        assertTrue("Saturday stands rightmost", heads.getChildAt(0).getLeft() > heads.getChildAt(6).getLeft());
    }

    @Test
    public void monthPagesPerWidgetAndForgetsTheOffsetOnDelete() {
        publish(Page.launch());
        int paged = place(MonthWidget.class), other = place(MonthWidget.class);
        assertEquals(View.GONE, view(paged, R.id.month_today).getVisibility());
        // While the current month is shown, the today button is hidden. The grid has one row per
        // seven cells counted from the first day's weekday over 30 days, rounded up: a month
        // starting on weekday 5 needs (5 + 30 + 6) / 7 = 5 rows.
        assertEquals((WidgetSnapshot.weekdayOf(starts[1]) + 30 + 6) / 7, ((ViewGroup) view(paged, R.id.month_grid)).getChildCount());
        view(paged, R.id.month_next).performClick();
        Page.settle();
        assertEquals("دی ۱۴۰۵", text(paged, R.id.month_title));
        // Next has moved the widget to the snapshot's last month, so next is hidden and the today
        // button shows.
        assertEquals(View.INVISIBLE, view(paged, R.id.month_next).getVisibility());
        assertEquals(View.VISIBLE, view(paged, R.id.month_today).getVisibility());
        // The fourth day of the last month has the provisional background, in its weekend form
        // when it falls on weekday 6. The second widget keeps its own page.
        boolean friday = WidgetSnapshot.weekdayOf(starts[2] + 3) == 6;
        assertEquals(friday ? R.drawable.widget_weekend_provisional_pink : R.drawable.widget_provisional_pink,
                background(cell(paged, starts[2], starts[2] + 3)));
        assertEquals("آذر ۱۴۰۵", text(other, R.id.month_title));
        view(paged, R.id.month_today).performClick();
        Page.settle();
        assertEquals("آذر ۱۴۰۵", text(paged, R.id.month_title));

        view(paged, R.id.month_back).performClick();
        Page.settle();
        assertEquals("آبان ۱۴۰۵", text(paged, R.id.month_title));
        // Deleting the paged widget through the provider's broadcast must leave no month-offset
        // key in the widget preferences.
        Page.context().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setClass(Page.context(), MonthWidget.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, paged));
        Page.settle();
        assertTrue(Page.context().getSharedPreferences("elderio-widgets", 0).getAll().keySet().stream()
                .noneMatch(key -> key.startsWith("month-offset-")));
    }

    @Test
    public void aTappedDayOpensTheAppWithThatDayOnce() {
        Page page = Page.launch();
        publish(page);
        int id = place(MonthWidget.class);
        // The holiday two days ahead is in month 1, and its cell's description ends with the
        // holiday name.
        View holiday = cell(id, starts[1], today + 2);
        assertTrue(holiday.getContentDescription().toString().endsWith("روز نخست، روز دوم"));
        holiday.performClick();
        Intent tap = shadowOf(Page.context()).getNextStartedActivity();
        String opened = page.listen("Widgets", "openDay");
        // The tap's intent reaches the running activity as a new intent. That must send exactly
        // one openDay event to the listener, and take then hands the day over once and gives null
        // after that.
        page.controller.newIntent(tap);
        Page.settle();
        assertEquals(1, Page.answers(opened).size());
        assertEquals(Fixtures.key(today, 1, today + 2), page.ok("Widgets", "take", "{}").optString("day"));
        assertTrue(page.ok("Widgets", "take", "{}").isNull("day"));

        // A fresh launch with the same intent also hands the day to take, so the day gets through
        // whether or not the app was already running.
        Page launched = Page.launch(tap);
        assertEquals(Fixtures.key(today, 1, today + 2), launched.ok("Widgets", "take", "{}").optString("day"));
    }

    @Test
    public void tasksShowRowsByHeightAndATapTicksOrUnticks() throws Exception {
        Page page = Page.launch();
        int id = place(TasksWidget.class);
        assertEquals(string(R.string.widget_tasks_empty), text(id, R.id.empty_text));
        Bundle options = new Bundle();
        // A max height of 160 gives three rows, as WidgetRulesTest expects from rowsOf.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 160);
        AppWidgetManager.getInstance(Page.context()).updateAppWidgetOptions(id, options);
        // Five open tasks of six with three rows: two tasks are shown, and the third row counts
        // the other three, while the header shows 5 of 6.
        JSONObject tasks = Fixtures.tasks(today, 5, 6, new String[] {"bread", "نان", "۸:۰۰"},
                new String[] {"pill", "دارو", null}, new String[] {"c", "آب", null},
                new String[] {"d", "نامه", null}, new String[] {"e", "گل", null});
        // A payload with only a version is rejected with this message.
        assertEquals("the tasks payload is missing or not one this build can read",
                page.no("Widgets", "publishTasks", Fixtures.options("tasks", "{\"v\":1}")));
        page.ok("Widgets", "publishTasks", Fixtures.options("tasks", tasks));
        ViewGroup list = (ViewGroup) view(id, R.id.tasks_list);
        assertEquals(3, list.getChildCount());
        assertEquals("۸:۰۰", text(list.getChildAt(0).findViewById(R.id.task_at)));
        assertEquals(string(R.string.widget_tasks_more, "۳"), text(list.getChildAt(2).findViewById(R.id.task_text)));
        assertEquals("۵", text(id, R.id.tasks_count));
        assertEquals(string(R.string.widget_tasks_of, "۶"), text(id, R.id.tasks_sub));

        // Tapping the first task ticks it. The open count drops to 4, its description switches to
        // the untick form, and a completion with its reminder id is queued for the Completions
        // plugin's drain.
        list.getChildAt(0).performClick();
        Page.settle();
        assertEquals("۴", text(id, R.id.tasks_count));
        assertEquals(string(R.string.widget_tasks_untick, "نان"), list.getChildAt(0).getContentDescription());
        assertEquals("bread", page.ok("Completions", "drain", "{}").optJSONArray("completions").optJSONObject(0).optString("reminderId"));
        // Ticking e through the receiver's toggle intent takes it out of the overflow count, from
        // 3 to 2.
        WidgetCheckReceiver.toggle(Page.context(), "e").send();
        Page.settle();
        assertEquals(string(R.string.widget_tasks_more, "۲"), text(list.getChildAt(2).findViewById(R.id.task_text)));
        // A second tap unticks the first task. The count stays at 4 because e is still ticked.
        list.getChildAt(0).performClick();
        Page.settle();
        assertEquals("۴", text(id, R.id.tasks_count));
        assertEquals(string(R.string.widget_tasks_tick, "نان"), list.getChildAt(0).getContentDescription());
    }
}
