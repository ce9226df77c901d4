/*
 * Handles a completion broadcast: queues the reminder's completion time in CompletionStore, then
 * dismisses the notification whose id came with it.
 */
package ir.elderio.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CompletionReceiver extends BroadcastReceiver {

    public static final String ACTION_COMPLETE = "ir.elderio.app.action.COMPLETE";
    public static final String EXTRA_REMINDER_ID = "reminderId";
    public static final String EXTRA_NOTIFICATION_ID = "notificationId";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String reminderId = intent.getStringExtra(EXTRA_REMINDER_ID);
        if (reminderId == null || reminderId.isEmpty()) return;

        // The store keeps the first time for an id, so a repeated broadcast does not move it.
        CompletionStore.record(ctx, reminderId, System.currentTimeMillis());

        // -1 stands for no id sent; a negative id leaves the notification showing.
        int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1);
        if (notificationId >= 0) {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            if (nm != null) nm.cancel(notificationId);
        }
    }
}
