package ir.elderio.app;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.app.ApplicationStartInfo;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;

/**
 * Reads {@code ApplicationExitInfo} once per process (API 30 and up); older builds give nothing.
 * The result is published in {@link #stopped}; {@code null} means nothing was recorded.
 */
public class ElderioApplication extends Application {

    /** A small store of its own for the exit bookkeeping. */
    private static final String PREFS = "elderio-device";

    /** Timestamp of the last exit already seen; -1 until the first reading. */
    private static final String SEEN = "exitSeen";

    /**
     * Holds {exit timestamp, process start} as epoch milliseconds, or null. It is volatile so
     * other threads see the value written in onCreate.
     */
    static volatile long[] stopped;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            stopped = readStoppedWindow();
        } catch (RuntimeException error) {
            // Reading the exit history must never crash startup.
            stopped = null;
        }
    }

    private long[] readStoppedWindow() {
        // Exit history needs API 30; the start record is only read on API 35.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return null;
        }
        ActivityManager manager = getSystemService(ActivityManager.class);
        if (manager == null) {
            return null;
        }
        String packageName = getPackageName();
        ApplicationExitInfo latest = null;
        // Looks at up to 16 records, newest first. The first record for the main process name is
        // the latest exit; exits of other processes in the package are skipped.
        for (ApplicationExitInfo candidate : manager.getHistoricalProcessExitReasons(packageName, 0, 16)) {
            if (packageName.equals(candidate.getProcessName())) {
                latest = candidate;
                break;
            }
        }
        long timestamp = latest == null ? -1 : latest.getTimestamp();

        SharedPreferences store = getSharedPreferences(PREFS, MODE_PRIVATE);
        // The previous value is kept in seen and passed to between(), so each exit is reported by
        // only one process start. commit() writes synchronously.
        long seen = store.getLong(SEEN, -1);
        if (timestamp != seen) {
            store.edit().putLong(SEEN, timestamp).commit();
        }
        // Process start as epoch time: now minus the time elapsed since the process began. If now
        // is 1,000,000, elapsed is 50,000 and the process started at 20,000, this gives 970,000.
        long startedAtEpochMillis = System.currentTimeMillis() - (SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime());
        return StoppedWindow.between(
            packageName,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM ? thisStartWasForceStopped(manager, packageName) : null,
            timestamp,
            latest == null ? 0 : latest.getReason(),
            latest == null ? null : latest.getDescription(),
            seen,
            startedAtEpochMillis
        );
    }

    /**
     * @return whether the latest recorded start of this process followed a force stop — null
     *         before API 35, or when no record matches.
     */
    private static Boolean thisStartWasForceStopped(ActivityManager manager, String packageName) {
        // The check is repeated so this method stays correct when called on its own. The start
        // history exists only from API 35.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            return null;
        }
        // Takes the first of up to 8 start records that names this process.
        for (ApplicationStartInfo start : manager.getHistoricalProcessStartReasons(8)) {
            if (packageName.equals(start.getProcessName())) {
                return start.wasForceStopped();
            }
        }
        return null;
    }
}
