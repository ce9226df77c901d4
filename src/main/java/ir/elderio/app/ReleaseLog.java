package ir.elderio.app;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What a release process is allowed to write to logcat: a fixed &lt;module, code&gt; summary — never
 * the message.
 */
final class ReleaseLog {

    static final String TAG = "Elderio";

    /**
     * Allows an optional "Uncaught " or "Uncaught (in promise) " prefix, then a name of 1 to 41
     * letters or digits starting with a letter, ending at a colon or the end of the text.
     * "Uncaught TypeError: x is null" gives TypeError.
     */
    private static final Pattern ERROR_NAME = Pattern.compile("^(?:Uncaught (?:\\(in promise\\) )?)?([A-Za-z][A-Za-z0-9]{0,40})(?::|$)");

    private ReleaseLog() {}

    /** `js sw.js:0 SyntaxError` — {@code null} for anything that is not an error. */
    static String consoleLine(String level, String sourceId, int lineNumber, String message) {
        if (!"ERROR".equals(level)) {
            return null;
        }
        // A negative line number is logged as 0.
        return "js " + moduleOf(sourceId) + ":" + Math.max(lineNumber, 0) + " " + codeOf(message);
    }

    /** The file name of the script the error came from, without query, fragment, or path. */
    static String moduleOf(String sourceId) {
        if (sourceId == null) {
            return "inline";
        }
        int cut = sourceId.indexOf('?');
        if (cut >= 0) {
            sourceId = sourceId.substring(0, cut);
        }
        cut = sourceId.indexOf('#');
        if (cut >= 0) {
            sourceId = sourceId.substring(0, cut);
        }
        // Keeps only the last path segment and turns any other character into "_".
        // "a/b/app.js?v=2#top" gives "app.js".
        String file = sourceId.substring(sourceId.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (file.length() > 64) {
            file = file.substring(0, 64);
        }
        return file.isEmpty() ? "inline" : file;
    }

    /** The constructor name off the front of an error message, or the generic word. */
    static String codeOf(String message) {
        if (message == null) {
            return "error";
        }
        Matcher name = ERROR_NAME.matcher(message);
        if (!name.find()) {
            return "error";
        }
        String candidate = name.group(1);
        // Words from the message that do not end in Error or Exception are never logged.
        return candidate.endsWith("Error") || candidate.endsWith("Exception") ? candidate : "error";
    }
}
