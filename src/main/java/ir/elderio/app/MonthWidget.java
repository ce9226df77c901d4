/*
 * Draws a home-screen month calendar for each widget from the stored WidgetSnapshot, and pages
 * through months by broadcasting to itself from the widget's buttons. Each widget's page is kept
 * as an offset from the month holding today, in the snapshot's shared preferences, keyed by widget
 * id. The back and next buttons add to that offset and the today button zeroes it. Deleting a
 * widget or calling resetPages clears it. draw then clamps the offset into the snapshot's months
 * and builds the grid as week rows of Widgets cells.
 */
package ir.elderio.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

public class MonthWidget extends AppWidgetProvider {

    /** Prefs key prefix for each widget's month offset from the current month. */
    private static final String OFFSET = "month-offset-";

    static final String ACTION_PAGE = "ir.elderio.app.action.WIDGET_PAGE";
    static final String EXTRA_ID = "id";
    static final String EXTRA_DELTA = "delta";

    @Override public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        draw(context, manager, ids);
        Widgets.scheduleMidnight(context);
    }

    @Override public void onReceive(Context context, Intent intent) {
        if (!ACTION_PAGE.equals(intent.getAction())) {
            super.onReceive(context, intent);
            return;
        }
        int id = intent.getIntExtra(EXTRA_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        int delta = intent.getIntExtra(EXTRA_DELTA, 0);
        if (id == AppWidgetManager.INVALID_APPWIDGET_ID) return;

        SharedPreferences prefs = prefs(context);
        // Delta zero comes from the today button and resets the offset instead of adding to it: a
        // stored 3 becomes 2 for delta -1 and 0 for delta 0.
        int offset = delta == 0 ? 0 : prefs.getInt(OFFSET + id, 0) + delta;
        prefs.edit().putInt(OFFSET + id, offset).apply();
        draw(context, AppWidgetManager.getInstance(context), new int[] { id });
    }

    @Override public void onDeleted(Context context, int[] ids) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (int id : ids) editor.remove(OFFSET + id);
        editor.apply();
    }

    /** Returns every month widget to the current month. */
    static void resetPages(Context context) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(OFFSET)) editor.remove(key);
        }
        editor.apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(WidgetSnapshot.PREFS, Context.MODE_PRIVATE);
    }

    static void draw(Context context, AppWidgetManager manager, int[] ids) {
        // Returning here skips loading the snapshot when there is nothing to redraw.
        if (ids.length == 0) return;
        WidgetSnapshot snapshot = WidgetSnapshot.load(context);
        long today = WidgetSnapshot.todayEpochDay(System.currentTimeMillis());
        // -1 when there is no snapshot or monthOf gives a negative index for today, and then every
        // widget in the loop gets the empty view.
        int currentMonth = snapshot == null ? -1 : snapshot.monthOf(today);
        for (int id : ids) {
            if (currentMonth < 0) {
                manager.updateAppWidget(id, Widgets.empty(context));
                continue;
            }
            int offset = prefs(context).getInt(OFFSET + id, 0);
            // Clamped, because the stored offset is not bounded. With 12 months, currentMonth 10
            // and offset 5, the sum 15 draws month 11.
            int month = Math.max(0, Math.min(snapshot.start.length - 1, currentMonth + offset));
            manager.updateAppWidget(id, month(context, snapshot, id, month, currentMonth, today));
        }
    }

    private static RemoteViews month(
        Context context, WidgetSnapshot snapshot, int widgetId, int index, int currentMonth, long today
    ) {
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_month);

        view.setTextViewText(R.id.month_title, snapshot.monthName(index) + " " + WidgetSnapshot.fa(snapshot.jy[index]));
        // The today button shows only on months other than the one holding today.
        view.setViewVisibility(R.id.month_today, index == currentMonth ? View.GONE : View.VISIBLE);
        view.setOnClickPendingIntent(R.id.month_today, page(context, widgetId, 0));
        // INVISIBLE rather than GONE keeps the arrow's space, so the title does not shift at the
        // first or last month.
        view.setViewVisibility(R.id.month_back, index > 0 ? View.VISIBLE : View.INVISIBLE);
        view.setOnClickPendingIntent(R.id.month_back, page(context, widgetId, -1));
        view.setViewVisibility(R.id.month_next, index < snapshot.start.length - 1 ? View.VISIBLE : View.INVISIBLE);
        view.setOnClickPendingIntent(R.id.month_next, page(context, widgetId, 1));

        Widgets.heads(context, view, R.id.month_heads, snapshot);
        view.removeAllViews(R.id.month_grid);

        long start = snapshot.start[index];
        int leading = WidgetSnapshot.weekdayOf(start);
        int days = snapshot.length[index];
        // Rounds up to whole weeks: a month starting in column 3 with 31 days needs (3 + 31 + 6) /
        // 7 = 5 rows.
        int rows = (leading + days + 6) / 7;
        // The grid begins leading days before the month's first day. Those days, and any after the
        // end, are drawn as outside cells.
        long gridStart = start - leading;
        long end = start + days;
        for (int row = 0; row < rows; row++) {
            RemoteViews week = new RemoteViews(context.getPackageName(), R.layout.widget_month_row);
            for (int column = 0; column < 7; column++) {
                long day = gridStart + row * 7L + column;
                boolean outside = day < start || day >= end;
                week.addView(R.id.row, Widgets.cell(context, snapshot, day, today, outside));
            }
            view.addView(R.id.month_grid, week);
        }
        return view;
    }

    private static PendingIntent page(Context context, int widgetId, int delta) {
        // The request code 4 * id + delta + 1 gives each of a widget's three buttons its own value
        // (4id, 4id+1, 4id+2). Without that, FLAG_UPDATE_CURRENT would fold them into one intent.
        return PendingIntent.getBroadcast(
            context,
            4 * widgetId + delta + 1,
            new Intent(context, MonthWidget.class)
                .setAction(ACTION_PAGE)
                .putExtra(EXTRA_ID, widgetId)
                .putExtra(EXTRA_DELTA, delta),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
    }
}
