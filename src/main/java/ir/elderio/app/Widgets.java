package ir.elderio.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;

/**
 * Redraws every widget from the stored snapshots, and holds the shared pieces the
 * widgets are built from: cells, headers, tap targets and the accent pickers.
 */
final class Widgets {

    /**
     * The action set on the midnight refresh broadcast in scheduleMidnight; anything matching on
     * it must use this exact string.
     */
    static final String ACTION_REFRESH = "ir.elderio.app.action.WIDGET_REFRESH";

    /** How far the OS may defer the midnight refresh alarm. */
    private static final long MIDNIGHT_WINDOW_MS = 10 * 60 * 1000L;

    private Widgets() {}

    /** Redraw every calendar and task widget. Safe to call with no widgets added. */
    static void redrawAll(Context context) {
        // Each draw gets only its own provider's ids, an empty array when none of that kind is
        // placed. The tasks widget is drawn last, through redrawTasks.
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        MonthWidget.draw(context, manager, idsOf(context, manager, MonthWidget.class));
        WeekWidget.draw(context, manager, idsOf(context, manager, WeekWidget.class));
        TodayWidget.draw(context, manager, idsOf(context, manager, TodayWidget.class));
        redrawTasks(context);
    }

    /** Redraw the tasks widget only. */
    static void redrawTasks(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        TasksWidget.draw(context, manager, idsOf(context, manager, TasksWidget.class));
    }

    private static int[] idsOf(Context context, AppWidgetManager manager, Class<?> provider) {
        return manager.getAppWidgetIds(new ComponentName(context, provider));
    }

    /**
     * Keep the calendars current when the app isn't running to republish: schedule a
     * refresh broadcast to {@link WidgetClock} just after the next midnight.
     */
    static void scheduleMidnight(Context context) {
        // With no alarm service nothing is scheduled, and the widgets change only on the next
        // publish.
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }
        Intent ping = new Intent(context, WidgetClock.class).setAction(ACTION_REFRESH);
        // Request code 0 and the same intent give the same PendingIntent on every call, so
        // setWindow replaces the pending alarm rather than adding a second one.
        PendingIntent op = PendingIntent.getBroadcast(context, 0, ping,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The window opens one second after midnight so the redraw sees the new day. For a
        // midnight of T it runs from T+1,000 ms to T+601,000 ms, since MIDNIGHT_WINDOW_MS is
        // 600,000.
        long when = WidgetSnapshot.nextMidnightMs(System.currentTimeMillis());
        // A few minutes of slack lets the OS batch this wake-up with others.
        am.setWindow(AlarmManager.RTC, when + 1000, MIDNIGHT_WINDOW_MS, op);
    }

    /** Open the app to a specific day. */
    static PendingIntent openDay(Context context, long epochDay, String dayKey) {
        // An epoch day fits in an int, so the cast gives every day its own code.
        // FLAG_UPDATE_CURRENT refreshes the day extra on a match.
        Intent intent = new Intent(context, MainActivity.class)
                .setAction(WidgetsPlugin.ACTION_OPEN_DAY)
                .putExtra(WidgetsPlugin.EXTRA_DAY, dayKey)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // One PendingIntent per cell: the request code must differ or they collapse.
        return PendingIntent.getActivity(context, (int) epochDay, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Open the app with no specific day. */
    static PendingIntent openApp(Context context) {
        Intent intent = new Intent(context, MainActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Every empty state and app tap shares request code 0, so they all reuse one
        // PendingIntent. It is an activity intent, so it does not clash with the broadcast that
        // also uses 0.
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** The empty state; tapping it opens the app. */
    static RemoteViews empty(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_empty);
        views.setOnClickPendingIntent(R.id.empty_root, openApp(context));
        return views;
    }

    /** The empty state with a resource-driven body. */
    static RemoteViews empty(Context context, int text) {
        // text is a string resource id. The tap target from the base empty state is kept.
        RemoteViews views = empty(context);
        views.setTextViewText(R.id.empty_text, context.getString(text));
        return views;
    }

    /** Fill the weekday header, one head view per short weekday name in the accent's layout. */
    static void heads(Context context, RemoteViews views, int grid, WidgetSnapshot snap) {
        // Cleared first so the header holds exactly one view per name, whatever the layout or an
        // earlier call left in the grid. The order of weekdayShort is the column order.
        views.removeAllViews(grid);
        for (String name : snap.weekdayShort) {
            RemoteViews head = new RemoteViews(context.getPackageName(), headLayout(snap.accent));
            head.setTextViewText(R.id.head_text, name);
            views.addView(grid, head);
        }
    }

    /**
     * One calendar cell.
     *
     * Weekends get a tinted background and provisional holidays a border (both for a
     * provisional weekend holiday); today's number is boxed and bold; any holiday gets
     * a dot, certain or provisional. Muted cells are dimmed and not tappable.
     */
    static RemoteViews cell(Context context, WidgetSnapshot snap, long epochDay, long todayEpochDay, boolean muted) {
        RemoteViews cell = new RemoteViews(context.getPackageName(), R.layout.widget_cell);

        // A negative month means the day lies outside the snapshot's months. Such a cell gets no
        // number, no description and no tap target.
        int month = snap.monthOf(epochDay);
        WidgetSnapshot.Holiday holiday = snap.holidayOn(epochDay);
        boolean weekend = snap.isWeekend(epochDay);
        boolean provisional = holiday != null && !holiday.certain;
        boolean today = epochDay == todayEpochDay;

        int number = month >= 0 ? snap.dayOf(month, epochDay) : 0;
        cell.setTextViewText(R.id.cell_num, month >= 0 ? WidgetSnapshot.fa(number) : "");

        int bg = 0;
        // The combined case must be tested first; otherwise a provisional weekend holiday would
        // get only the weekend tint.
        if (weekend && provisional) {
            bg = weekendProvisional(snap.accent);
        } else if (weekend) {
            bg = weekendTint(snap.accent);
        } else if (provisional) {
            bg = provisionalBorder(snap.accent);
        }
        // A zero bg means no override, and the layout's own background stays.
        if (bg != 0) {
            cell.setInt(R.id.cell, "setBackgroundResource", bg);
        }

        // Today takes precedence over muted: a muted today cell is still boxed in the surface
        // colour, not dimmed.
        if (today) {
            cell.setInt(R.id.cell_num, "setBackgroundResource", todayBox(snap.accent));
            cell.setTextColor(R.id.cell_num, context.getColor(R.color.widget_surface));
            // The bold span replaces the plain number set above.
            cell.setTextViewText(R.id.cell_num, boldOf(WidgetSnapshot.fa(number)));
        } else if (muted) {
            cell.setTextColor(R.id.cell_num, context.getColor(R.color.widget_ink_3));
        }

        // The dot is only ever made visible here; otherwise it keeps the visibility the cell
        // layout gives it.
        if (holiday != null) {
            cell.setImageViewResource(R.id.cell_dot, holiday.certain
                    ? dotCertain(snap.accent) : dotProvisional(snap.accent));
            cell.setViewVisibility(R.id.cell_dot, View.VISIBLE);
        }

        if (month >= 0) {
            cell.setContentDescription(R.id.cell, describe(context, snap, month, epochDay, today, holiday));
            // Muted cells keep their description for screen readers but get no tap target.
            if (!muted) {
                cell.setOnClickPendingIntent(R.id.cell,
                        openDay(context, epochDay, snap.keyOf(month, epochDay)));
            }
        }
        return cell;
    }

    /** A talkable description: weekday, day, month, holidays, and whether one is unconfirmed. */
    static String describe(Context context, WidgetSnapshot snap, int month, long epochDay,
                           boolean today, WidgetSnapshot.Holiday holiday) {
        // Parts are joined with the Arabic comma, e.g. "today، weekday day month، name1، name2،
        // provisional".
        StringBuilder sb = new StringBuilder();
        if (today) {
            sb.append(context.getString(R.string.widget_today)).append("، ");
        }
        // weekdayNames must have an entry for every index weekdayOf can return.
        sb.append(snap.weekdayNames[WidgetSnapshot.weekdayOf(epochDay)])
                .append(' ').append(WidgetSnapshot.fa(snap.dayOf(month, epochDay)))
                .append(' ').append(snap.monthName(month));
        if (holiday != null) {
            sb.append("، ").append(String.join("، ", holiday.names));
            if (!holiday.certain) {
                sb.append("، ").append(context.getString(R.string.widget_provisional));
            }
        }
        return sb.toString();
    }

    private static CharSequence boldOf(String text) {
        SpannableString span = new SpannableString(text);
        span.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), 0);
        return span;
    }

    // Drawable/layout pickers by accent id; an unknown accent falls back to orange.

    static int todayBox(String accent) {
        // A null accent throws here; the default only catches unknown non-null ids. The same
        // applies to every picker below.
        switch (accent) {
            case "blue":  return R.drawable.widget_today_box_blue;
            case "green": return R.drawable.widget_today_box_green;
            case "pink":  return R.drawable.widget_today_box_pink;
            default:      return R.drawable.widget_today_box_orange;
        }
    }

    static int todaySquare(String accent) {
        switch (accent) {
            case "blue":  return R.drawable.widget_today_square_blue;
            case "green": return R.drawable.widget_today_square_green;
            case "pink":  return R.drawable.widget_today_square_pink;
            default:      return R.drawable.widget_today_square_orange;
        }
    }

    static int taskDone(String accent) {
        switch (accent) {
            case "blue":  return R.drawable.widget_task_done_blue;
            case "green": return R.drawable.widget_task_done_green;
            case "pink":  return R.drawable.widget_task_done_pink;
            default:      return R.drawable.widget_task_done_orange;
        }
    }

    static int weekendTint(String accent) {
        switch (accent) {
            case "blue":  return R.drawable.widget_weekend_blue;
            case "green": return R.drawable.widget_weekend_green;
            case "pink":  return R.drawable.widget_weekend_pink;
            default:      return R.drawable.widget_weekend_orange;
        }
    }

    static int provisionalBorder(String accent) {
        switch (accent) {
            case "blue":  return R.drawable.widget_provisional_blue;
            case "green": return R.drawable.widget_provisional_green;
            case "pink":  return R.drawable.widget_provisional_pink;
            default:      return R.drawable.widget_provisional_orange;
        }
    }

    static int weekendProvisional(String accent) {
        switch (accent) {
            case "blue":  return R.drawable.widget_weekend_provisional_blue;
            case "green": return R.drawable.widget_weekend_provisional_green;
            case "pink":  return R.drawable.widget_weekend_provisional_pink;
            default:      return R.drawable.widget_weekend_provisional_orange;
        }
    }

    static int dotCertain(String accent) {
        switch (accent) {
            case "blue":  return R.drawable.widget_dot_certain_blue;
            case "green": return R.drawable.widget_dot_certain_green;
            case "pink":  return R.drawable.widget_dot_certain_pink;
            default:      return R.drawable.widget_dot_certain_orange;
        }
    }

    static int dotProvisional(String accent) {
        switch (accent) {
            case "blue":  return R.drawable.widget_dot_provisional_blue;
            case "green": return R.drawable.widget_dot_provisional_green;
            case "pink":  return R.drawable.widget_dot_provisional_pink;
            default:      return R.drawable.widget_dot_provisional_orange;
        }
    }

    static int headLayout(String accent) {
        switch (accent) {
            case "blue":  return R.layout.widget_head_blue;
            case "green": return R.layout.widget_head_green;
            case "pink":  return R.layout.widget_head_pink;
            default:      return R.layout.widget_head_orange;
        }
    }
}
