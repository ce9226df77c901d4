/*
 * Builds the day widget: today's number, weekday and month from the stored calendar snapshot, plus
 * a strip for the nearest holiday within the lookahead. onUpdate draws and then asks Widgets to
 * schedule the midnight refresh. The snapshot is reloaded on every draw, and a missing snapshot or
 * a day outside its span gives the empty layout. One RemoteViews is built and pushed to every
 * widget id.
 */
package ir.elderio.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

public class TodayWidget extends AppWidgetProvider {
  // How many days ahead, starting today, to look for the next holiday.
  private static final int LOOKAHEAD_DAYS = 366;

  @Override
  public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
    draw(context, manager, ids);
    Widgets.scheduleMidnight(context);
  }

  static void draw(Context ctx, AppWidgetManager manager, int[] ids) {
    // With no widget ids there is nothing to draw, so the snapshot is never read.
    if (ids.length == 0) return;
    WidgetSnapshot snap = WidgetSnapshot.load(ctx);
    long today = WidgetSnapshot.todayEpochDay(System.currentTimeMillis());
    // A missing snapshot is folded into the same -1 that monthOf returns outside the span, so one
    // test picks the empty layout.
    int todayMonth = snap == null ? -1 : snap.monthOf(today);
    RemoteViews views = todayMonth < 0 ? Widgets.empty(ctx) : today(ctx, snap, todayMonth, today);
    for (int id : ids) manager.updateAppWidget(id, views);
  }

  private static RemoteViews today(Context ctx, WidgetSnapshot s, int todayMonth, long today) {
    RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_today);
    String day = WidgetSnapshot.fa(s.dayOf(todayMonth, today));
    String weekday = s.weekdayNames[WidgetSnapshot.weekdayOf(today)];
    String month = s.monthName(todayMonth) + " " + WidgetSnapshot.fa(s.jy[todayMonth]);

    v.setTextViewText(R.id.today_day, day);
    // setInt calls setBackgroundResource on the day view by name, giving the square a background
    // that follows the accent.
    v.setInt(
        R.id.today_day,
        "setBackgroundResource",
        Widgets.todaySquare(s.accent));
    v.setTextViewText(R.id.today_weekday, weekday);
    v.setTextViewText(R.id.today_month, month);

    // The holiday strip is hidden when no holiday falls inside the lookahead.
    StringBuilder label = new StringBuilder(ctx.getString(R.string.widget_today))
        .append("، ").append(weekday).append(' ').append(day).append(' ').append(month);
    WidgetSnapshot.Holiday next = null;
    long daysAhead = -1;
    // Scans forward from today (k = 0) and keeps the first hit; holidayOn returns null past the
    // end of the span, so days beyond the span never match even when fewer than 366 remain.
    for (int k = 0; k < LOOKAHEAD_DAYS; k++) {
      WidgetSnapshot.Holiday h = s.holidayOn(today + k);
      if (h != null) {
        next = h;
        daysAhead = k;
        break;
      }
    }

    if (next == null) {
      v.setViewVisibility(R.id.today_holiday, View.GONE);
    } else {
      // The holiday can fall in a later month, so its month index is looked up again. It came from
      // holidayOn, so holidayMonth is never -1.
      long at = today + daysAhead;
      int holidayMonth = s.monthOf(at);
      String name = String.join("، ", next.names);
      String when = whenOf(ctx, daysAhead,
          WidgetSnapshot.fa(s.dayOf(holidayMonth, at)) + " " + s.monthName(holidayMonth));
      if (!next.certain) when += "\n" + ctx.getString(R.string.widget_provisional);

      v.setViewVisibility(R.id.today_holiday, View.VISIBLE);
      v.setImageViewResource(
          R.id.today_dot,
          next.certain ? Widgets.dotCertain(s.accent) : Widgets.dotProvisional(s.accent));
      v.setTextViewText(R.id.today_holiday_name, name);
      v.setTextViewText(R.id.today_holiday_when, when);

      // The spoken description carries the holiday name and when it falls.
      label.append(". ").append(name).append("، ").append(when);
    }

    v.setContentDescription(R.id.today_root, label.toString());
    // A tap hands Widgets.openDay today's epoch day together with its date key.
    v.setOnClickPendingIntent(R.id.today_root, Widgets.openDay(ctx, today, s.keyOf(todayMonth, today)));
    return v;
  }

  /**
   * Days 0 to 2 get a word of their own and no date; from 3 on, the count is written in Persian
   * digits and followed by '، ' and the date, so daysAhead 5 gives the count text for ۵ and then
   * the day and month.
   */
  private static String whenOf(Context ctx, long daysAhead, String fullDate) {
    if (daysAhead == 0) return ctx.getString(R.string.widget_today);
    if (daysAhead == 1) return ctx.getString(R.string.widget_tomorrow);
    if (daysAhead == 2) return ctx.getString(R.string.widget_day_after);
    return ctx.getString(R.string.widget_days_ahead, WidgetSnapshot.fa(daysAhead)) + "، " + fullDate;
  }
}
