package ir.elderio.app;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Day-model snapshots and tasks payloads as the page publishes them, built around today. */
final class Fixtures {
    static final String[] MONTHS = {"فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
            "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};
    static final String[] WEEKDAYS = {"شنبه", "یکشنبه", "دوشنبه", "سه‌شنبه", "چهارشنبه", "پنجشنبه", "جمعه"};
    static final String[] SHORT = {"ش", "ی", "د", "س", "چ", "پ", "ج"};

    /** Today by the widgets' own clock. */
    static long today() {
        return WidgetSnapshot.todayEpochDay(System.currentTimeMillis());
    }

    /** First days of three months, 1405/8 (31 days), 1405/9 (30) and 1405/10 (30); today is in the second. */
    static long[] starts(long today) {
        long first = today - 35;
        return new long[] {first, first + 31, first + 61};
    }

    /** The key the page gives a day of month index 0..2 of {@link #starts}. */
    static String key(long today, int month, long day) {
        return String.format(Locale.ROOT, "1405-%02d-%02d", 8 + month, day - starts(today)[month] + 1);
    }

    /** A certain holiday two days from today and a provisional one on the 4th of the third month. */
    static JSONObject snapshot(long today, String accent) {
        try {
            long[] starts = starts(today);
            int[] lengths = {31, 30, 30};
            JSONArray months = new JSONArray();
            for (int i = 0; i < 3; i++) {
                months.put(new JSONObject().put("jy", 1405).put("jm", 8 + i)
                        .put("start", starts[i]).put("length", lengths[i]));
            }
            JSONObject holidays = new JSONObject()
                    .put(key(today, 1, today + 2), holiday("certain", "روز نخست", "روز دوم"))
                    .put(key(today, 2, starts[2] + 3), holiday("provisional", "روز ماه نو"));
            return new JSONObject().put("v", 1).put("months", months)
                    .put("monthNames", new JSONArray(MONTHS)).put("weekdayNames", new JSONArray(WEEKDAYS))
                    .put("weekdayShort", new JSONArray(SHORT)).put("holidays", holidays)
                    .put("weekend", "fri").put("accent", accent);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    private static JSONObject holiday(String certainty, String... names) throws JSONException {
        return new JSONObject().put("c", certainty).put("n", new JSONArray(names));
    }

    /** Today's tasks: each item is {id, text, at} with at possibly null. */
    static JSONObject tasks(long today, int open, int total, String[]... items) {
        try {
            JSONArray list = new JSONArray();
            for (String[] item : items) {
                list.put(new JSONObject().put("id", item[0]).put("t", item[1])
                        .put("at", item[2] == null ? JSONObject.NULL : item[2]));
            }
            JSONObject day = new JSONObject().put("e", today).put("key", key(today, 1, today))
                    .put("label", "امروز").put("open", open).put("total", total).put("items", list);
            return new JSONObject().put("v", 1).put("titles", true).put("accent", "green")
                    .put("days", new JSONArray().put(day));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Options for a plugin call: {key: value} with value quoted as JSON. */
    static String options(String key, Object value) {
        try {
            return new JSONObject().put(key, value instanceof JSONObject ? value.toString() : value).toString();
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }
}
