/*
 * Holds the calendar data stored for the widgets as JSON in shared preferences and answers day
 * questions about it. parse checks the whole payload and builds parallel month arrays, returning
 * null on any mismatch; load reads and parses on each call. Days are epoch days in Tehran time:
 * monthOf maps one to a month slot by binary search, and dayOf, keyOf, holidayOn and monthName
 * build on that slot. fa renders numbers in Persian digits for display.
 */
package ir.elderio.app;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class WidgetSnapshot {
  static final String PREFS = "elderio-widgets";
  static final String KEY = "snapshot";
  static final int VERSION = 1;
  private static final long DAY_MS = 86_400_000L;
  private static final TimeZone TEHRAN = TimeZone.getTimeZone("Asia/Tehran");

  static final String[] ACCENTS = {"orange", "green", "blue", "pink"};

  // Parallel arrays, one slot per shipped month. The shipped span is contiguous (checked at
  // parse), so a single day lands in exactly one slot.
  final int[] jy;
  final int[] jm;
  final long[] start;
  final int[] length;
  final String[] monthNames; // 12
  final String[] weekdayNames; // Saturday-first
  final String[] weekdayShort; // same order, narrow
  final Map<String, Holiday> holidays;
  final boolean thuFri;
  final String accent;

  static final class Holiday {
    final boolean certain;
    final String[] names;
    Holiday(boolean certain, String[] names) {
      this.certain = certain;
      this.names = names;
    }
  }

  private WidgetSnapshot(int[] jy, int[] jm, long[] start, int[] length,
      String[] monthNames, String[] weekdayNames, String[] weekdayShort,
      Map<String, Holiday> holidays, boolean thuFri, String accent) {
    this.jy = jy;
    this.jm = jm;
    this.start = start;
    this.length = length;
    this.monthNames = monthNames;
    this.weekdayNames = weekdayNames;
    this.weekdayShort = weekdayShort;
    this.holidays = holidays;
    this.thuFri = thuFri;
    this.accent = accent;
  }

  static WidgetSnapshot load(Context ctx) {
    return parse(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null));
  }

  static void save(Context ctx, String json) {
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, json).apply();
  }

  // null on anything this build does not understand. The caller treats null exactly like an empty
  // span and draws the empty state.
  static WidgetSnapshot parse(String json) {
    if (json == null) return null;
    try {
      JSONObject d = new JSONObject(json);
      if (d.getInt("v") != VERSION) return null;
      JSONArray months = d.getJSONArray("months");
      int n = months.length();
      if (n == 0) return null;
      int[] jy = new int[n], jm = new int[n], length = new int[n];
      long[] start = new long[n];
      for (int i = 0; i < n; i += 1) {
        JSONObject m = months.getJSONObject(i);
        jy[i] = m.getInt("jy");
        jm[i] = m.getInt("jm");
        start[i] = m.getLong("start");
        length[i] = m.getInt("length");
        if (jm[i] < 1 || jm[i] > 12 || length[i] < 29 || length[i] > 31) return null;
        // Contiguity: a month starting at day 100 with length 30 forces the next one to start at
        // 130, so a gap or overlap rejects the payload and monthOf can rely on sorted, touching
        // slots.
        if (i > 0 && start[i] != start[i - 1] + length[i - 1]) return null;
      }
      String[] monthNames = strings(d.getJSONArray("monthNames"), 12);
      String[] weekdayNames = strings(d.getJSONArray("weekdayNames"), 7);
      String[] weekdayShort = strings(d.getJSONArray("weekdayShort"), 7);
      if (monthNames == null || weekdayNames == null || weekdayShort == null) return null;

      Map<String, Holiday> holidays = new HashMap<>();
      JSONObject hs = d.getJSONObject("holidays");
      JSONArray keys = hs.names();
      if (keys != null) {
        for (int i = 0; i < keys.length(); i += 1) {
          String key = keys.getString(i);
          JSONObject h = hs.getJSONObject(key);
          // Holiday names may come in any count; -1 skips the length check.
          String[] names = strings(h.getJSONArray("n"), -1);
          if (names == null) return null;
          // Any value of c other than "certain" marks the holiday provisional.
          holidays.put(key, new Holiday("certain".equals(h.getString("c")), names));
        }
      }

      String weekend = d.getString("weekend");
      if (!"fri".equals(weekend) && !"thu_fri".equals(weekend)) return null;
      String accent = d.getString("accent");
      boolean knownAccent = false;
      for (String a : ACCENTS) knownAccent |= a.equals(accent);
      if (!knownAccent) return null;

      return new WidgetSnapshot(jy, jm, start, length, monthNames, weekdayNames, weekdayShort,
          holidays, "thu_fri".equals(weekend), accent);
    } catch (Exception ignored) {
      return null;
    }
  }

  private static String[] strings(JSONArray a, int expect) throws Exception {
    // A negative expect accepts any length; a wrong length returns null, which parse turns into a
    // rejection.
    if (expect >= 0 && a.length() != expect) return null;
    String[] out = new String[a.length()];
    for (int i = 0; i < out.length; i += 1) out[i] = a.getString(i);
    return out;
  }

  // Calendar dates are defined against Asia/Tehran. A device set to another zone would shift the
  // epoch-day boundary.
  static long todayEpochDay(long nowMs) {
    // Adding the zone offset before flooring turns UTC milliseconds into the Tehran local day;
    // floorDiv keeps instants before 1970 on the correct day.
    return Math.floorDiv(nowMs + TEHRAN.getOffset(nowMs), DAY_MS);
  }

  // The next Tehran midnight in epoch-ms.
  static long nextMidnightMs(long nowMs) {
    // Treats the next local-day boundary as if it were UTC and then subtracts the zone offset; the
    // inner offset, taken at now, estimates that instant so the outer lookup uses the offset in
    // force at the midnight itself.
    long next = (todayEpochDay(nowMs) + 1) * DAY_MS;
    return next - TEHRAN.getOffset(next - TEHRAN.getOffset(nowMs));
  }

  // 1970-01-01 was a Thursday; Saturday-first index as weekdayShort uses.
  static int weekdayOf(long epochDay) {
    // Epoch day 0 gives 5, Thursday in Saturday-first order, so Saturday is 0 and Friday is 6.
    return Math.floorMod(epochDay + 5, 7);
  }

  boolean isWeekend(long epochDay) {
    int w = weekdayOf(epochDay);
    // Friday is always a weekend day; Thursday joins it only for the thu_fri setting.
    return w == 6 || (thuFri && w == 5);
  }

  // -1 outside the shipped span.
  int monthOf(long epochDay) {
    int last = start.length - 1;
    if (epochDay < start[0] || epochDay >= start[last] + length[last]) return -1;
    int lo = 0;
    int hi = last;
    while (lo < hi) {
      // The upper midpoint keeps lo = mid making progress; with starts 100, 130, 160 and day 145,
      // mid 1 sets lo to 1, then mid 2 sets hi to 1, giving slot 1.
      int mid = (lo + hi + 1) >>> 1;
      if (start[mid] <= epochDay) lo = mid;
      else hi = mid - 1;
    }
    return lo;
  }

  int dayOf(int month, long epochDay) {
    // Day numbers are 1-based: the month's start day gives 1.
    return (int) (epochDay - start[month]) + 1;
  }

  String keyOf(int month, long epochDay) {
    // holidayOn looks this zero-padded string up in the holiday map; year 5, month 3, day 7 gives
    // 0005-03-07.
    return String.format(Locale.ROOT, "%04d-%02d-%02d", jy[month], jm[month], dayOf(month, epochDay));
  }

  Holiday holidayOn(long epochDay) {
    int month = monthOf(epochDay);
    return month < 0 ? null : holidays.get(keyOf(month, epochDay));
  }

  String monthName(int month) {
    // jm runs 1 to 12 while monthNames is indexed from 0.
    return monthNames[jm[month] - 1];
  }

  // Persian digits for a number.
  static String fa(long value) {
    String digits = Long.toString(value);
    StringBuilder sb = new StringBuilder(digits.length());
    for (int i = 0; i < digits.length(); i += 1) {
      char c = digits.charAt(i);
      // ASCII digits map onto the range starting at U+06F0; any other character, such as a leading
      // minus, passes through unchanged.
      sb.append(c >= '0' && c <= '9' ? (char) (0x06F0 + (c - '0')) : c);
    }
    return sb.toString();
  }
}
