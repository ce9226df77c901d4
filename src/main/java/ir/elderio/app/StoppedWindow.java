package ir.elderio.app;

import android.app.ApplicationExitInfo;

/**
 * Whether the last process death was a user-requested stop, and when it was, as epoch milliseconds.
 *
 * <p>{@code null} means there is nothing new to report, or the exit was not recognised as a stop.
 */
final class StoppedWindow {

    /** {@code ApplicationExitInfo.REASON_USER_REQUESTED}. */
    static final int USER_REQUESTED = ApplicationExitInfo.REASON_USER_REQUESTED;

    /** No exit record was found. */
    static final long NONE = -1L;

    private StoppedWindow() {}

    /**
     * @param swiped        whether this start followed a force stop — null where that cannot be read
     * @param at            {@code getTimestamp()} of the last exit, or {@link #NONE}
     * @param exitReason    {@code getReason()} — the fallback when {@code swiped} is null
     * @param exitDescription {@code getDescription()} — the fallback when {@code swiped} is null
     * @param seen          the timestamp already reported; the same timestamp is no new fact
     * @param startedAt     when this process began, as epoch milliseconds; only earlier exits count
     */
    static long[] between(String processName, Boolean swiped, long at, int exitReason, String exitDescription, long seen, long startedAt) {
        // An exit stamped at or after this process began cannot be the death that came before it.
        if (at == NONE || at >= startedAt) {
            return null;
        }
        // The stored timestamp was already reported by an earlier process start.
        if (at == seen) {
            return null;
        }
        // The platform's force-stop flag wins when present; the reason and description are
        // consulted only when it is null.
        boolean swipe = swiped != null ? swiped : wasForceStop(processName, exitReason, exitDescription);
        // The pair is {exit time, this start}, both in epoch milliseconds.
        return swipe ? new long[] { at, startedAt } : null;
    }

    static boolean wasForceStop(String processName, int exitReason, String exitDescription) {
        return exitReason == USER_REQUESTED
            && exitDescription != null
            && exitDescription.startsWith("stop " + processName + " due to from pid ");
    }
}
