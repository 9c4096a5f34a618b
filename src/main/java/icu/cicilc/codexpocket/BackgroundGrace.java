/*
 * Records the first pause time and reports expiry after five minutes. A clock reading earlier than
 * the pause time also counts as expired.
 */
package icu.cicilc.codexpocket;

public final class BackgroundGrace {
    public static final long TIMEOUT_MS = 5 * 60 * 1000L;
    private long pausedAt = -1L;

    public void pause(long now) {
        if (pausedAt < 0) pausedAt = now;
    }

    public boolean expired(long now) {
        return pausedAt >= 0 && (now < pausedAt || now - pausedAt >= TIMEOUT_MS);
    }

    public boolean resume(long now) {
        boolean expired = expired(now);
        clear();
        return expired;
    }

    public void clear() {
        pausedAt = -1L;
    }
}
