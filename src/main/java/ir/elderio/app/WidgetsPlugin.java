package ir.elderio.app;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * The bridge between the shell and the home widgets. The shell renders the day model
 * and hands it here; nothing here re-derives a calendar.
 */
@CapacitorPlugin(name = "Widgets")
public class WidgetsPlugin extends Plugin {

    /**
     * Must match the action openDay puts on cell taps; only intents with it are handled below.
     */
    static final String ACTION_OPEN_DAY = "ir.elderio.app.action.OPEN_DAY";
    static final String EXTRA_DAY = "day";

    // A 'YYYY-MM-DD' key, and nothing else, crosses this boundary.
    private static final Pattern DAY = Pattern.compile("^\\d{4}-\\d{2}-\\d{2}$");

    // The tapped day, held until the webview asks for it.
    private String pending = null;

    // Set when the activity has been recreated; its current intent is then a leftover
    // and must not be handled again.
    static boolean recreated = false;

    @Override
    protected void handleOnNewIntent(Intent intent) {
        if (ACTION_OPEN_DAY.equals(intent.getAction())) {
            // The activity's own intent is only taken if it is fresh: not after a
            // recreation and not replayed from recents.
            boolean retained = intent == getActivity().getIntent();
            // Only the activity's retained intent is filtered. An intent delivered to a running
            // activity is always taken.
            if (retained && (recreated
                    || (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0)) {
                return;
            }
            if (retained) {
                // Clear it, so it is not handled a second time.
                getActivity().setIntent(new Intent(Intent.ACTION_MAIN));
            }
            // A missing key, or one failing the pattern, is dropped with no event.
            String day = intent.getStringExtra(EXTRA_DAY);
            if (day != null && DAY.matcher(day).matches()) {
                // Only one day is held: a second tap before take() overwrites the first.
                synchronized (this) {
                    pending = day;
                }
                // The event carries no data. The listener has to call take() to get the day.
                notifyListeners("openDay", new JSObject());
            }
        }
    }

    /** Store the latest model and redraw. Rejects a snapshot this build can't parse. */
    @PluginMethod
    public void publish(PluginCall call) {
        String json = call.getString("snapshot");
        // Parsing before saving means an unreadable snapshot never replaces the stored one.
        if (WidgetSnapshot.parse(json) == null) {
            call.reject("the widget snapshot is missing or not one this build can read");
            return;
        }
        WidgetSnapshot.save(getContext(), json);
        Widgets.redrawAll(getContext());
        // Rescheduling after each publish replaces the previous alarm, see scheduleMidnight.
        Widgets.scheduleMidnight(getContext());
        call.resolve();
    }

    /** Store the task list and redraw the tasks widget. A separate channel to the calendar's. */
    @PluginMethod
    public void publishTasks(PluginCall call) {
        String json = call.getString("tasks");
        if (WidgetTasks.parse(json) == null) {
            call.reject("the tasks payload is missing or not one this build can read");
            return;
        }
        WidgetTasks.save(getContext(), json);
        Widgets.redrawTasks(getContext());
        Widgets.scheduleMidnight(getContext());
        call.resolve();
    }

    /** The day the last widget tap asked for, consumed once — or null when there is none. */
    @PluginMethod
    public void take(PluginCall call) {
        String day;
        synchronized (this) {
            day = pending;
            pending = null;
        }
        JSObject out = new JSObject();
        // JSONObject.NULL makes the key present and null in JS instead of absent.
        out.put("day", day == null ? JSONObject.NULL : day);
        call.resolve(out);
    }
}
