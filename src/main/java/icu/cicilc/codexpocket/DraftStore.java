/*
 * Keeps per-request drafts in a preferences file named after the usage profile stored in the
 * "pairing" preferences. load returns every valid draft of that profile as a JSON string. save
 * validates a JSON draft strictly before committing it, or deletes it when the value is the
 * literal "null". Both lock on the pairing preferences, so a profile change can't interleave with
 * a read or a write.
 */
package icu.cicilc.codexpocket;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import org.json.JSONObject;

final class DraftStore {
    /**
     * A case-insensitive UUID pattern, used for both draft keys and attempt request ids.
     */
    private static final String ID = "(?i)[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}";
    private final Context context;
    DraftStore(Context context) { this.context = context; }

    private SharedPreferences pairing() {
        return context.getSharedPreferences("pairing", Context.MODE_PRIVATE);
    }

    private SharedPreferences prefs(long usageProfile) {
        return context.getSharedPreferences("drafts_" + usageProfile, Context.MODE_PRIVATE);
    }

    String load() {
        SharedPreferences pair = pairing();
        synchronized (pair) {
            try {
                long profile = pair.getLong("usage_profile", 0);
                JSONObject entries = new JSONObject();
                for (Map.Entry<String, ?> item : prefs(profile).getAll().entrySet()) {
                    if (item.getKey().matches(ID) && item.getValue() instanceof String text) {
                        entries.put(item.getKey(), new JSONObject(text));
                    }
                }
                return new JSONObject().put("profile", profile).put("entries", entries)
                        .toString();
            } catch (Exception invalidStore) {
                // One stored value that is not valid JSON makes the whole load return this error
                // object instead of a partial result.
                return "{\"error\":\"draft_read_failed\"}";
            }
        }
    }

    /**
     * Requires a string "text" of at most 4000 characters and a whole-number "edit" from 1 to
     * 2^53-2. For example, an edit of 12.5 fails, because getDouble gives 12.5 while getLong gives
     * 12.
     */
    private static boolean text(JSONObject value) throws Exception {
        return value.get("text") instanceof String text && text.length() <= 4000
                && value.get("edit") instanceof Number && value.getDouble("edit") == value.getLong("edit")
                && value.getLong("edit") > 0
                && value.getLong("edit") < (1L << 53) - 1;
    }

    boolean save(long profile, String requestId, String value) {
        if (requestId == null || !requestId.matches(ID) || value == null || value.length() > 80000) return false;
        SharedPreferences pair = pairing();
        synchronized (pair) {
            // A save for a profile that is no longer the active one is refused.
            if (profile != pair.getLong("usage_profile", 0)) return false;
            SharedPreferences prefs = prefs(profile);
            if ("null".equals(value)) return prefs.edit().remove(requestId).commit();
            try {
                JSONObject draft = new JSONObject(value);
                // The top level must hold exactly text and edit, plus attempt when it is present.
                if (!text(draft) || draft.length() != (draft.has("attempt") ? 3 : 2)) return false;
                if (draft.has("attempt")) {
                    JSONObject attempt = draft.getJSONObject("attempt");
                    int fields = 3 + (attempt.has("attachments") ? 1 : 0)
                            + (attempt.has("server_accepted") ? 1 : 0);
                    if (attempt.length() != fields || !text(attempt)
                            || !attempt.getString("request_id").matches(ID)) return false;
                    if (attempt.has("server_accepted")
                            && !(attempt.get("server_accepted") instanceof Boolean)) return false;
                    if (attempt.has("attachments") && !AttachmentFeature.validFiles(
                            attempt.getJSONArray("attachments"))) return false;
                }
                // Caps each profile at 500 drafts, but overwriting an existing key is still
                // allowed at the cap.
                if (!prefs.contains(requestId) && prefs.getAll().size() >= 500) return false;
                return prefs.edit().putString(requestId, draft.toString()).commit();
            } catch (Exception invalid) {
                return false;
            }
        }
    }
}
