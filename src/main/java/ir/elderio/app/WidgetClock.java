package ir.elderio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turns the widgets to the new day at midnight, reached by the alarm that
 * {@link Widgets#scheduleMidnight} sets.
 */
public class WidgetClock extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Widgets.ACTION_REFRESH.equals(intent.getAction())) return;
        MonthWidget.resetPages(context);
        Widgets.redrawAll(context);
        // Each refresh sets the alarm for the midnight after.
        Widgets.scheduleMidnight(context);
    }
}
