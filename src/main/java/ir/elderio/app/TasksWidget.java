/*
 * Draws a home-screen widget that shows one day's tasks, taken from a WidgetTasks snapshot for
 * today's epoch day, with ticks still held in CompletionStore laid over the file's state. draw
 * loads the snapshot once for a whole batch of widget ids and builds each view through tasks().
 * tasks() works out the counts, title and spoken text, then fills the list with row() views and
 * one optional more() view, fitting as many rows as rowsOf allows for that widget's height. Each
 * task with an id toggles through WidgetCheckReceiver, and a tap on the widget body opens the day.
 */
package ir.elderio.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Set;

/** Today's tasks at a glance. */
public class TasksWidget extends AppWidgetProvider {

    /** Rows used when the launcher reports no height. */
    private static final int DEFAULT_ROWS = 3;
    /** Most rows the list ever shows. */
    private static final int MAX_ROWS = 6;
    /**
     * Height budget in dp: the header takes 86 and each list row 24, so a 200dp widget fits (200 -
     * 86) / 24 = 4 rows.
     */
    private static final int HEADER_DP = 86;
    private static final int ROW_DP = 24;

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        draw(context, manager, ids);
        // Runs only on a regular update; a resize redraws without calling it again.
        Widgets.scheduleMidnight(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle options) {
        // A resize changes the reported maximum height, so this one widget is redrawn with a new
        // row count.
        draw(context, manager, new int[] { id });
    }

    /** @param ids drawn together, sharing one load of the tasks file. */
    static void draw(Context context, AppWidgetManager manager, int[] ids) {
        if (ids.length == 0) {
            // An empty batch returns before the tasks file is read.
            return;
        }
        WidgetTasks tasks = WidgetTasks.load(context);
        long today = WidgetSnapshot.todayEpochDay(System.currentTimeMillis());
        // With no snapshot, or no entry for today, every widget in the batch shows the empty
        // message.
        WidgetTasks.Day day = tasks == null ? null : tasks.dayOn(today);
        for (int id: ids) {
            manager.updateAppWidget(id, day == null
                    ? Widgets.empty(context, R.string.widget_tasks_empty)
                    : tasks(context, tasks, day, rowsOf(manager.getAppWidgetOptions(id))));
        }
    }

    /** The rows that fit in the reported maximum height, below the header. */
    static int rowsOf(Bundle options) {
        int height = options == null ? 0 : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        if (height <= 0) {
            return DEFAULT_ROWS;
        }
        // Integer division rounds toward zero and the result is clamped: 100dp gives 14 / 24 = 0
        // rows, 50dp gives -36 / 24 = -1 and then 0, and 300dp gives 214 / 24 = 8, capped at 6.
        return Math.max(0, Math.min(MAX_ROWS, (height - HEADER_DP) / ROW_DP));
    }

    private static RemoteViews tasks(Context context, WidgetTasks snapshot, WidgetTasks.Day day, int maxRows) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_tasks);
        WidgetTasks.Item[] items = day.items == null ? new WidgetTasks.Item[0] : day.items;
        Set<String> queued = CompletionStore.queuedTasks(context);
        boolean[] done = new boolean[items.length];
        int ticked = 0;
        for (int i = 0; i < items.length; i++) {
            // A task without an id can never match a queued tick, so it is always shown as open.
            done[i] = items[i].id != null && queued.contains(items[i].id);
            if (done[i]) {
                ticked++;
            }
        }
        // Ticks still queued here are not in the file yet.
        int open = Math.max(0, day.open - ticked);

        String title;
        String sub;
        // The order matters: no tasks at all comes first, so a day with a total of 0 never reaches
        // the all-done title.
        if (day.total == 0) {
            title = context.getString(R.string.widget_tasks_none);
            sub = day.label;
        } else if (open == 0) {
            title = context.getString(R.string.widget_tasks_all_done);
            sub = context.getString(R.string.widget_tasks_count, WidgetSnapshot.fa(day.total));
        } else {
            title = context.getString(R.string.widget_tasks_left);
            sub = context.getString(R.string.widget_tasks_of, WidgetSnapshot.fa(day.total));
        }
        views.setTextViewText(R.id.tasks_count, WidgetSnapshot.fa(open));
        views.setInt(R.id.tasks_count, "setBackgroundResource", Widgets.todaySquare(snapshot.accent));
        views.setTextViewText(R.id.tasks_title, title);
        views.setTextViewText(R.id.tasks_sub, sub);

        // The number is part of what is read out, not decoration before it.
        StringBuilder spoken = new StringBuilder()
                .append(context.getString(R.string.widget_tasks_label)).append("، ");
        if (open > 0) {
            // The count is read only while tasks remain; otherwise the title alone says they are
            // all done.
            spoken.append(WidgetSnapshot.fa(open)).append(' ');
        }
        spoken.append(title).append("، ").append(sub);

        // Rows from an earlier draw are cleared, because addView only appends.
        views.removeAllViews(R.id.tasks_list);
        boolean showList = items.length > 0 && maxRows > 0;
        if (showList) {
            // The cut is by rows, and names how many are hidden.
            int shown = Math.min(items.length, maxRows);
            // Example: 8 items, 4 rows and 5 open tasks give shown = 3, so more starts at 5 - 3 =
            // 2.
            if (day.open > shown && shown == maxRows) {
                shown--; // leave a row for the "more" line
            }
            // The hidden count starts from the file's open count, not from the number of items.
            int more = day.open - shown;
            for (int i = 0; i < items.length; i++) {
                if (i >= shown) {
                    // A queued tick among the hidden tasks is no longer open.
                    if (done[i]) {
                        more--;
                    }
                    continue;
                }
                WidgetTasks.Item item = items[i];
                views.addView(R.id.tasks_list, row(context, snapshot.accent, item, done[i]));
                spoken.append(". ").append(item.text);
                if (item.at != null) {
                    spoken.append("، ").append(item.at);
                }
                if (done[i]) {
                    spoken.append("، ").append(context.getString(R.string.widget_tasks_ticked));
                }
            }
            if (more > 0) {
                String note = context.getString(R.string.widget_tasks_more, WidgetSnapshot.fa(more));
                // The note takes the row that was kept free above, so the list stays within
                // maxRows.
                views.addView(R.id.tasks_list, more(context, note));
                spoken.append(". ").append(note);
            }
        }
        // With no items, or no room for a row, the list is hidden completely, leaving the header.
        views.setViewVisibility(R.id.tasks_list, showList ? View.VISIBLE : View.GONE);
        views.setContentDescription(R.id.tasks_root, spoken.toString());
        views.setOnClickPendingIntent(R.id.tasks_root,
                Widgets.openDay(context, day.epochDay, day.key));
        return views;
    }

    private static RemoteViews row(Context context, String accent, WidgetTasks.Item item, boolean done) {
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_tasks_row);
        row.setTextViewText(R.id.task_text, done ? struck(item.text) : item.text);
        if (item.at == null) {
            row.setViewVisibility(R.id.task_at, View.GONE);
        } else {
            row.setTextViewText(R.id.task_at, done ? struck(item.at) : item.at);
        }
        if (done) {
            int spent = context.getColor(R.color.widget_ink_2);
            row.setTextColor(R.id.task_text, spent);
            row.setTextColor(R.id.task_at, spent);
            row.setImageViewResource(R.id.task_box, Widgets.taskDone(accent));
        }
        // Rows for tasks without an id get no click and no action description, so they cannot be
        // toggled from the widget.
        if (item.id != null) {
            row.setOnClickPendingIntent(R.id.task_row, WidgetCheckReceiver.toggle(context, item.id));
            row.setContentDescription(R.id.task_row, context.getString(
                    done ? R.string.widget_tasks_untick : R.string.widget_tasks_tick, item.text));
        }
        return row;
    }

    private static RemoteViews more(Context context, String text) {
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_tasks_row);
        row.setTextViewText(R.id.task_text, text);
        // INVISIBLE, unlike GONE, keeps the checkbox's space, so the note lines up with the task
        // text above it.
        row.setViewVisibility(R.id.task_box, View.INVISIBLE);
        row.setTextColor(R.id.task_text, context.getColor(R.color.widget_ink_meta));
        row.setViewVisibility(R.id.task_at, View.GONE);
        return row;
    }

    private static CharSequence struck(String text) {
        SpannableString line = new SpannableString(text);
        // The strike covers the whole string, whether it is the task text or its time.
        line.setSpan(new StrikethroughSpan(), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return line;
    }
}
