/*
 * Turns a tap on a widget task checkbox into a completion toggle, then redraws the task widgets.
 */
package ir.elderio.app;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

// The checkbox toggle for interactive task widgets.
public class WidgetCheckReceiver extends BroadcastReceiver {
  static final String ACTION_TOGGLE = "ir.elderio.app.action.WIDGET_TOGGLE_TASK";
  static final String EXTRA_TASK_ID = "taskId";

  static PendingIntent toggle(Context ctx, String taskId) {
    // Each task gets its own data URI because PendingIntent matching ignores extras; with request
    // code 0 and FLAG_UPDATE_CURRENT, all tasks would otherwise share one intent and the last
    // extras would win.
    Intent intent =
        new Intent(ctx, WidgetCheckReceiver.class)
            .setAction(ACTION_TOGGLE)
            .setData(Uri.fromParts("elderio-task", taskId, null))
            .putExtra(EXTRA_TASK_ID, taskId);
    return PendingIntent.getBroadcast(
        ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  @Override
  public void onReceive(Context ctx, Intent intent) {
    String taskId = intent.getStringExtra(EXTRA_TASK_ID);
    if (taskId == null || taskId.isEmpty()) return;
    CompletionStore.toggle(ctx, taskId, System.currentTimeMillis());
    Widgets.redrawTasks(ctx);
  }
}
