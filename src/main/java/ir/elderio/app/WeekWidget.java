/*
 * Draws the week widget: weekday heads and seven day cells for the Saturday-first week holding
 * today, or the empty layout when there is no snapshot or today is outside its span; onUpdate also
 * schedules the midnight redraw.
 */
package ir.elderio.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

public class WeekWidget extends AppWidgetProvider {
  @Override
  public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
    draw(context, manager, ids);
    Widgets.scheduleMidnight(context);
  }

  static void draw(Context ctx, AppWidgetManager manager, int[] ids) {
    if (ids.length == 0) return;
    WidgetSnapshot snap = WidgetSnapshot.load(ctx);
    long today = WidgetSnapshot.todayEpochDay(System.currentTimeMillis());
    RemoteViews views;
    if (snap == null || snap.monthOf(today) < 0) {
      // Outside the shipped span there is no calendar to show, so the empty state is drawn.
      views = Widgets.empty(ctx);
    } else {
      views = new RemoteViews(ctx.getPackageName(), R.layout.widget_week);
      Widgets.heads(ctx, views, R.id.week_heads, snap);
      views.removeAllViews(R.id.week_row);
      // weekdayOf counts from Saturday, so subtracting it lands on Saturday; if today is Thursday
      // (5), weekStart is five days back.
      long weekStart = today - WidgetSnapshot.weekdayOf(today);
      for (int i = 0; i < 7; i += 1) {
        views.addView(R.id.week_row, Widgets.cell(ctx, snap, weekStart + i, today, false));
      }
    }
    for (int id : ids) manager.updateAppWidget(id, views);
  }
}
