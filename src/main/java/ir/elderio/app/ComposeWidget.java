/*
 * Makes each compose widget open MainActivity with the compose action, which ComposeRequestPlugin
 * turns into a compose request.
 */
package ir.elderio.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class ComposeWidget extends AppWidgetProvider {

    /**
     * Points every widget instance at MainActivity with the compose action.
     */
    @Override
    public void onUpdate(Context ctx, AppWidgetManager manager, int[] ids) {
        Intent launch = new Intent(ctx, MainActivity.class)
            .setAction(ComposeRequestPlugin.ACTION)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every instance
        // instead of making one per widget.
        PendingIntent pending = PendingIntent.getActivity(
            ctx,
            0,
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Each id gets fresh RemoteViews from the layout, all sharing that click target.
        for (int id : ids) {
            RemoteViews view = new RemoteViews(ctx.getPackageName(), R.layout.compose_widget);
            view.setOnClickPendingIntent(R.id.compose_widget_root, pending);
            manager.updateAppWidget(id, view);
        }
    }
}
