/*
 * The push preferences: "enabled" and "status" from PushFeature, the pairing bound for push as
 * "pair" (the JSON that PushApi.request takes) and the newest event already shown as "last_event".
 */
package icu.cicilc.codexpocket;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

final class PushStore {
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("push", Context.MODE_PRIVATE);
    }

    /** Push can run: it is enabled, a pairing is bound and notifications are allowed. */
    static boolean eligible(Context context) {
        SharedPreferences prefs = prefs(context);
        return prefs.getBoolean("enabled", false) && !prefs.getString("pair", "").isEmpty()
                && PushFeature.permitted(context);
    }

    /**
     * Binds push to the current pairing; false when the device is not paired. A stored server
     * that is not a valid https address throws. A new pairing starts again from the first event.
     */
    static boolean bindPairing(Context context) throws Exception {
        SharedPreferences pairing = context.getSharedPreferences("pairing", Context.MODE_PRIVATE);
        String token = pairing.getString("token", "");
        if (!token.matches("[A-Za-z0-9_-]{32,256}")) {
            prefs(context).edit().remove("pair").apply();
            return false;
        }
        String pair = new JSONObject().put("transport", "pocket")
                .put("server", PushApi.server(pairing.getString("server", "")))
                .put("token", token).toString();
        if (!pair.equals(prefs(context).getString("pair", "")))
            prefs(context).edit().putString("pair", pair).remove("last_event").apply();
        return true;
    }

    private PushStore() {}
}
