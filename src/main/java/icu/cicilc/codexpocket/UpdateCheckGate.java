/*
 * Rate-limits update checks, allowing one only with network and no active update. Accepted checks
 * are timestamped, and record can restart the interval directly.
 */
package icu.cicilc.codexpocket;

public final class UpdateCheckGate {
    public static final long INTERVAL_MS = 5 * 60_000;
    private long lastAttempt = -1;

    // Allows at most one check per interval; a clock that moved backwards permits a new check.
    public boolean shouldCheck(long now, boolean networkAvailable, boolean updateActive) {
        if (!networkAvailable || updateActive) return false;
        // A lastAttempt of -1 means no attempt yet.
        if (lastAttempt >= 0 && now >= lastAttempt && now - lastAttempt < INTERVAL_MS) return false;
        record(now);
        return true;
    }

    public void record(long now) { lastAttempt = now; }
}
