/*
 * Launches the activity and checks its start. A WebView, the first child of the content view,
 * loads the bundled index.html, which mentions PocketNative.post. Start, pair, session and reply
 * commands are then sent, and each answer is printed. A second test shows the theme following the
 * night qualifier until the appearance command stores light, and an unknown mode being refused.
 */
package icu.cicilc.codexpocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** The app's start: README's start command runs this class and prints what the bridge returns. */
public class StartTest extends Harness {
    @Test public void launchingOpensThePageAndAChatThroughTheBridge() throws Exception {
        MainActivity activity = launch(null);
        WebView page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/index.html", shadowOf(page).getLastLoadedUrl());
        assertEquals("Codex Pocket", activity.getString(R.string.app_name));
        try (var html = activity.getAssets().open("index.html")) {
            // The bundled page must mention PocketNative.post, the name the commands in this test
            // go through.
            assertTrue(new String(html.readAllBytes(), "UTF-8").contains("PocketNative.post"));
        }
        System.out.println("start   -> " + command(activity, "start", "{}"));
        System.out.println("pair    -> " + pair(activity, TOKEN));
        JSONArray session = command(activity, "relay", "{\"path\":\"session\",\"method\":\"POST\"}");
        System.out.println("session -> " + session);
        String id = new JSONObject(session.getJSONObject(1).getString("body")).getString("session");
        JSONArray reply = command(activity, "relay", new JSONObject().put("path", "reply").put("method", "POST")
                .put("headers", new JSONObject().put("X-Pocket-Session", id))
                .put("body", "{\"thread_id\":\"0f0e0d0c-0b0a-4908-8706-050403020100\",\"text\":\"你好\"}").toString());
        System.out.println("reply   -> " + reply);
        // Only the reply's 202 is asserted, and the earlier answers are just printed.
        assertEquals(202, reply.getJSONObject(1).getInt("code"));
    }

    /**
     * Reads isLightTheme from the activity's theme and recycles the TypedArray in finally, even
     * when the read throws.
     */
    private static boolean light(MainActivity activity) {
        var values = activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.isLightTheme});
        try { return values.getBoolean(0, false); } finally { values.recycle(); }
    }

    /**
     * The night qualifier makes the system dark, so a fresh launch starts dark. After light is
     * stored, a new launch comes up light despite the system.
     */
    @Config(qualifiers = "night")
    @Test public void themeFollowsTheStoredModeAndTheSystem() throws Exception {
        MainActivity activity = launch(null);
        assertFalse(light(activity));
        // The command refuses sepia with a message, although AppearancePolicy.dark itself accepts
        // that mode.
        assertEquals("外观模式无效。", command(activity, "appearance", "{\"mode\":\"sepia\"}").getString(2));
        assertEquals("light", command(activity, "appearance", "{\"mode\":\"light\"}")
                .getJSONObject(1).getString("appearance"));
        assertTrue(light(launch(null)));
    }
}
