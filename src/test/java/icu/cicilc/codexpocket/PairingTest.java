/*
 * Runs the pair command through a launched activity and checks what ends up in the private pairing
 * preferences. A padded HTTPS address comes back and is stored as SERVER, next to the token. Each
 * save moves usage_profile up by one and changes the notification scope. A plain HTTP address or a
 * short token gets an error message.
 */
package icu.cicilc.codexpocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.junit.Test;

public class PairingTest extends Harness {
    @Test public void savingStoresThePairingUnderANewProfileAndScope() throws Exception {
        MainActivity activity = launch(null);
        SharedPreferences pairing = activity.getSharedPreferences("pairing", Context.MODE_PRIVATE);
        // The scope is read before pairing so the test can later show that the first save replaced
        // it.
        String scope = ThreadNotifications.scope(activity);
        JSONArray saved = command(activity, "pair",
                "{\"server\":\" https://localhost/codex-pocket \",\"token\":\"" + TOKEN + "\"}");
        assertEquals(SERVER, saved.getJSONObject(1).getString("server"));
        assertEquals(SERVER, pairing.getString("server", ""));
        assertEquals(TOKEN, pairing.getString("token", ""));
        // The first save sets usage_profile to 1 and the second pairing sets it to 2, so each save
        // starts a new profile instead of reusing the old one.
        assertEquals(1, pairing.getLong("usage_profile", 0));
        assertNotEquals(scope, ThreadNotifications.scope(activity));
        pair(activity, TOKEN);
        assertEquals(2, pairing.getLong("usage_profile", 0));
    }

    @Test public void badInputIsRefusedAndNothingIsSaved() throws Exception {
        MainActivity activity = launch(null);
        assertEquals("需要有效的 HTTPS 地址", command(activity, "pair",
                "{\"server\":\"http://localhost/\",\"token\":\"" + TOKEN + "\"}").getString(2));
        assertTrue(pair(activity, "short").getString(2).startsWith("配对令牌应为"));
        // Both refusals must leave the preferences with no keys at all, not only without a server.
        assertTrue(activity.getSharedPreferences("pairing", Context.MODE_PRIVATE).getAll().isEmpty());
    }
}
