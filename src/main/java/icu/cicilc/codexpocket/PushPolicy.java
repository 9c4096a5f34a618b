/*
 * Retry delay doubles from one minute and caps at 15; attempt 2 gives 4 minutes. Events must be
 * positive and newer. Long text is truncated with an ellipsis.
 */
package icu.cicilc.codexpocket;

public final class PushPolicy {
    public static final int MAX_MISSED = 100;
    public static long retryDelay(int attempt) {
        return Math.min(15 * 60 * 1000L, 60_000L << Math.min(4, Math.max(0, attempt)));
    }

    public static boolean unseen(long eventId, long lastSeen) {
        return eventId > 0 && eventId > lastSeen;
    }

    public static String bounded(String value, int limit) {
        return value.length() <= limit ? value : value.substring(0, limit) + "…";
    }

    private PushPolicy() {}
}
