package ir.elderio.app;

import android.content.Intent;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Catches text shared to the app and holds the payload until the page acknowledges it.
 */
@CapacitorPlugin(name = "ShareInbox")
public class ShareInboxPlugin extends Plugin {

    /** Held until the page acknowledges them. */
    private final List<JSObject> held = new ArrayList<>();
    /**
     * Ids start at 1 and only grow, so ack(upTo) can drop every item up to a given id in one pass.
     */
    private int nextId = 1;
    /** When set, the activity's own launch intent is not taken again. */
    static boolean recreated;

    @Override
    protected void handleOnNewIntent(Intent intent) {
        if (!Intent.ACTION_SEND.equals(intent.getAction())) {
            return;
        }
        String mime = intent.getType();
        if (mime == null || !mime.startsWith("text/")) {
            return;
        }
        // Compares references: only the activity's current intent object counts as its own.
        boolean sameIntent = intent == getActivity().getIntent();
        if (sameIntent && (recreated || (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0)) {
            // The activity's own intent after a recreation or a launch from history.
            return;
        }
        CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        // The intent is consumed before the emptiness check, so even an empty share is not taken
        // again.
        if (sameIntent) {
            // Consumed, so the same intent is not handled twice.
            getActivity().setIntent(new Intent(Intent.ACTION_MAIN));
        }
        if ((text == null || text.length() == 0) && (subject == null || subject.isEmpty())) {
            return;
        }
        JSObject payload = new JSObject();
        synchronized (held) {
            // The id is assigned inside the lock, so ids rise in list order.
            payload.put("id", nextId++);
            payload.put("text", text == null ? "" : text.toString());
            if (subject != null) {
                payload.put("subject", subject);
            }
            held.add(payload);
        }
        // A ping, not the payload: the page fetches items with take().
        notifyListeners("arrived", new JSObject());
    }

    @PluginMethod
    public void take(PluginCall call) {
        JSArray items = new JSArray();
        synchronized (held) {
            // take() copies but removes nothing. Items stay until acknowledged, so a reloaded page
            // receives them again.
            for (JSObject item: held) {
                items.put(item);
            }
        }
        JSObject ret = new JSObject();
        ret.put("items", items);
        call.resolve(ret);
    }

    @PluginMethod
    public void ack(PluginCall call) {
        Integer upTo = call.getInt("upTo");
        if (upTo == null) {
            call.reject("upTo is required");
            return;
        }
        synchronized (held) {
            // An item without an id counts as Integer.MAX_VALUE and is removed only when upTo is
            // MAX_VALUE.
            // An iterator rather than removeIf, which Android has only from API 24.
            for (Iterator<JSObject> it = held.iterator(); it.hasNext(); ) {
                if (it.next().getInteger("id", Integer.MAX_VALUE) <= upTo) it.remove();
            }
        }
        call.resolve();
    }
}
