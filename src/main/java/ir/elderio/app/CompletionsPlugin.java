/*
 * Hands queued completions to the web layer: drain returns each stored reminderId with its
 * completedAt without deleting anything, and ack removes the ids the caller confirms, so an entry
 * stays until acknowledged.
 */
package ir.elderio.app;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

@CapacitorPlugin(name = "Completions")
public class CompletionsPlugin extends Plugin {

    @PluginMethod
    public void drain(PluginCall call) {
        JSArray list = new JSArray();
        // read skips stored values that are not Long, so only timestamped entries are reported.
        for (CompletionStore.Entry e : CompletionStore.read(getContext())) {
            JSObject item = new JSObject();
            item.put("reminderId", e.reminderId);
            item.put("completedAt", e.completedAt);
            list.put(item);
        }
        JSObject ret = new JSObject();
        ret.put("completions", list);
        call.resolve(ret);
    }

    @PluginMethod
    public void ack(PluginCall call) {
        JSArray ids = call.getArray("reminderIds");
        if (ids == null) {
            call.reject("reminderIds is required");
            return;
        }
        List<String> out = new ArrayList<>();
        try {
            for (Object o : ids.toList()) {
                // Non-string entries are dropped silently; ["a", 3] removes only "a".
                if (o instanceof String) out.add((String) o);
            }
        } catch (JSONException e) {
            call.reject("reminderIds must be an array of strings", e);
            return;
        }
        // remove uses apply, so the disk write may finish after the call resolves.
        CompletionStore.remove(getContext(), out);
        call.resolve();
    }
}
