/*
 * Checks how BackgroundGrace and MainActivity cut the relay after a long stay in the background.
 * Each test opens a relay session, pauses the activity through the Harness controller and moves
 * the main looper's clock forward. Five minutes runs the posted grace check, so the session is
 * gone on resume, while four minutes keeps it. graceRules traces BackgroundGrace on its own.
 */
package icu.cicilc.codexpocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;

public class BackgroundGraceTest extends Harness {
    /**
     * Opens a relay session with a POST to "session" and reads the session id from the JSON body
     * of the reply.
     */
    private String open(MainActivity activity) throws Exception {
        return new JSONObject(command(activity, "relay", "{\"path\":\"session\",\"method\":\"POST\"}")
                .getJSONObject(1).getString("body")).getString("session");
    }

    /**
     * Returns the HTTP status the relay reports for a snapshot of the given session.
     */
    private int snapshot(MainActivity activity, String session) throws Exception {
        return command(activity, "relay", new JSONObject().put("path", "snapshot").put("method", "GET")
                .put("headers", new JSONObject().put("X-Pocket-Session", session)).toString())
                .getJSONObject(1).getInt("code");
    }

    @Test public void fiveMinutesInTheBackgroundDisconnectsTheRelay() throws Exception {
        MainActivity activity = launch(null);
        pair(activity, TOKEN);
        String session = open(activity);
        controller.pause();
        assertFalse(activity.isForeground());
        // While paused, the relay refuses everything but close.
        assertEquals("暂时无法连接服务器，请检查网络和配对设置。", command(activity, "relay",
                new JSONObject().put("path", "snapshot").put("method", "GET").put("headers",
                        new JSONObject().put("X-Pocket-Session", session)).toString()).getString(2));
        // Moving the looper five minutes ahead runs the graceCheck that onPause posted with
        // TIMEOUT_MS, which disconnects the relay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        controller.resume();
        assertTrue(activity.isForeground());
        // The session is gone, so the relay answers 410 without asking the server.
        assertEquals(410, snapshot(activity, session));
    }

    @Test public void aShortPauseKeepsTheSession() throws Exception {
        MainActivity activity = launch(null);
        pair(activity, TOKEN);
        String session = open(activity);
        controller.pause();
        // Four minutes is short of the timeout, so the posted check has not run when resume
        // removes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        controller.resume();
        assertEquals(200, snapshot(activity, session));
    }

    @Test public void graceRules() {
        BackgroundGrace grace = new BackgroundGrace();
        // Before any pause nothing is expired.
        assertFalse(grace.expired(1_000));
        grace.pause(1_000);
        // A second pause keeps the first start time, so expiry is still counted from 1,000.
        grace.pause(200_000);
        assertFalse(grace.expired(1_000 + BackgroundGrace.TIMEOUT_MS - 1));
        assertTrue(grace.expired(1_000 + BackgroundGrace.TIMEOUT_MS));
        // A time before the pause start also counts as expired.
        assertTrue(grace.expired(999));
        // resume reports the expiry and resets the state, so even a much later time is no longer
        // expired.
        assertTrue(grace.resume(1_000 + BackgroundGrace.TIMEOUT_MS));
        assertFalse(grace.expired(10_000_000));
    }
}
