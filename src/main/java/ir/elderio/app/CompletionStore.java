package ir.elderio.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each key is a reminderId and each value its completion time in ms. Entries stay until
 * acknowledged through remove or cleared by toggle.
 */
final class CompletionStore {

    private static final String FILE = "elderio-completions";

    private CompletionStore() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    static void record(Context ctx, String reminderId, long completedAt) {
        SharedPreferences p = prefs(ctx);
        // The first completion wins; a repeat for the same id keeps the earlier time.
        if (p.contains(reminderId)) return;
        p.edit().putLong(reminderId, completedAt).commit();
    }

    static List<Entry> read(Context ctx) {
        List<Entry> out = new ArrayList<>();
        for (Map.Entry<String, ?> e : prefs(ctx).getAll().entrySet()) {
            Object v = e.getValue();
            // Values that are not Long are skipped.
            if (v instanceof Long) {
                out.add(new Entry(e.getKey(), (Long) v));
            }
        }
        return out;
    }

    /**
     * A reminderId may have the form "task@occurrence"; stripping from the first
     * '@' recovers the task. An id without '@' is returned as is.
     */
    static String taskOf(String reminderId) {
        int at = reminderId.indexOf('@');
        // Example: "abc@3" gives "abc", and "a@b@c" gives "a".
        return at < 0 ? reminderId : reminderId.substring(0, at);
    }

    /** The tasks that have at least one queued completion. */
    static Set<String> queuedTasks(Context ctx) {
        Set<String> out = new HashSet<>();
        for (Entry e : read(ctx)) out.add(taskOf(e.reminderId));
        return out;
    }

    /**
     * Removes every queued completion of the task, or queues one if there was
     * none. Returns true when a completion was queued.
     */
    static boolean toggle(Context ctx, String taskClientId, long completedAt) {
        SharedPreferences p = prefs(ctx);
        List<String> queued = new ArrayList<>();
        for (String key : p.getAll().keySet()) {
            // Matches the bare task key and every "task@occurrence" key of that task.
            if (taskOf(key).equals(taskClientId)) queued.add(key);
        }

        SharedPreferences.Editor editor = p.edit();
        if (queued.isEmpty()) {
            // The bare task id is the key, and taskOf maps it back to itself.
            editor.putLong(taskClientId, completedAt);
        } else {
            for (String key : queued) editor.remove(key);
        }
        // commit, so the toggled state is on disk before the result is returned.
        editor.commit();
        return queued.isEmpty();
    }

    /** Removes acknowledged completions; written with apply, not commit. */
    static void remove(Context ctx, List<String> reminderIds) {
        SharedPreferences.Editor e = prefs(ctx).edit();
        for (String id : reminderIds) e.remove(id);
        // apply updates the in-memory values at once, so a read in this process already sees the
        // removal.
        e.apply();
    }

    static final class Entry {
        final String reminderId;
        final long completedAt;

        Entry(String reminderId, long completedAt) {
            this.reminderId = reminderId;
            this.completedAt = completedAt;
        }
    }
}
