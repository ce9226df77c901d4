package ir.elderio.app;

import android.content.Context;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

// The interactive-widget payload. Version, shape, bounds and accent are validated before a single
// row is built: any deviation fails whole instead of drawing a partly understood list.
final class WidgetTasks {
  static final String PREFS = "elderio-widget-tasks";
  static final String KEY = "tasks";
  static final int VERSION = 1;

  // A yyyy-mm-dd day key.
  private static final Pattern DAY = Pattern.compile("^\\d{4}-\\d{2}-\\d{2}$");

  final boolean titles;
  final String accent;
  final Day[] days;

  static final class Day {
    final long epochDay;
    final String key;
    final String label;
    final int open;
    final int total; // open <= total is checked at parse
    final Item[] items; // null when the payload has no items

    Day(long epochDay, String key, String label, int open, int total, Item[] items) {
      this.epochDay = epochDay;
      this.key = key;
      this.label = label;
      this.open = open;
      this.total = total;
      this.items = items;
    }
  }

  static final class Item {
    final String id; // null when missing or empty
    final String text;
    final String at;

    Item(String id, String text, String at) {
      this.id = id;
      this.text = text;
      this.at = at;
    }
  }

  private WidgetTasks(boolean titles, String accent, Day[] days) {
    this.titles = titles;
    this.accent = accent;
    this.days = days;
  }

  static WidgetTasks load(Context ctx) {
    return parse(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null));
  }

  static void save(Context ctx, String json) {
    // commit blocks until the write lands, unlike the snapshot's apply. Its result is ignored.
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, json).commit();
  }

  // null when no day in the payload matches.
  Day dayOn(long epochDay) {
    // Linear scan; with duplicate epoch days the first one wins.
    for (Day d : days) if (d.epochDay == epochDay) return d;
    return null;
  }

  // null on anything this build does not understand, including any JSON exception.
  static WidgetTasks parse(String json) {
    if (json == null) return null;
    try {
      JSONObject d = new JSONObject(json);
      if (d.getInt("v") != VERSION) return null;
      boolean titles = d.getBoolean("titles");
      String accent = d.getString("accent");
      boolean knownAccent = false;
      for (String a : WidgetSnapshot.ACCENTS) knownAccent |= a.equals(accent);
      if (!knownAccent) return null;

      JSONArray arr = d.getJSONArray("days");
      // An empty days array is accepted, and then dayOn always returns null.
      Day[] days = new Day[arr.length()];
      for (int i = 0; i < days.length; i += 1) {
        JSONObject o = arr.getJSONObject(i);
        String key = o.getString("key");
        int open = o.getInt("open");
        int total = o.getInt("total");
        // This also rejects a negative total, since open >= 0 and open <= total.
        if (!DAY.matcher(key).matches() || open < 0 || open > total) return null;
        // Items are only accepted in a titled payload.
        Item[] items = null;
        if (o.has("items")) {
          // One day with items in an untitled payload rejects the whole payload.
          if (!titles) return null;
          JSONArray ia = o.getJSONArray("items");
          items = new Item[ia.length()];
          for (int j = 0; j < items.length; j += 1) {
            JSONObject io = ia.getJSONObject(j);
            String id = io.has("id") ? io.getString("id") : null;
            // A missing or empty id both become null.
            if (id != null && id.isEmpty()) id = null;
            items[j] =
                new Item(
                    id,
                    io.getString("t"),
                    io.isNull("at") ? null : io.getString("at"));
          }
        }
        // e and label are required here. Missing either throws and the whole payload becomes null.
        days[i] = new Day(o.getLong("e"), key, o.getString("label"), open, total, items);
      }
      return new WidgetTasks(titles, accent, days);
    } catch (Exception ignored) {
      return null;
    }
  }
}
