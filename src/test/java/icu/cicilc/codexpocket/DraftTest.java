/*
 * Checks the "draft.save" and "draft.load" commands as the page sends them. Drafts belong to the
 * usage profile that each pairing counts up, so a new pairing hides earlier drafts and refuses
 * saves under the old profile number. The second test feeds malformed draft values and expects
 * them to be refused, while "null" deletes the entry.
 */
package icu.cicilc.codexpocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class DraftTest extends Harness {
    static final String DRAFT = "5d7e9a3c-1b2f-4c6d-8e9f-0a1b2c3d4e5f";

    /**
     * Saves under one fixed draft id and returns the command's "saved" flag.
     */
    private static boolean save(MainActivity activity, long profile, String value) throws Exception {
        return command(activity, "draft.save", new JSONObject().put("profile", profile)
                .put("id", DRAFT).put("value", value).toString()).getJSONObject(1).getBoolean("saved");
    }

    @Test public void draftsAreSavedAndLoadedPerProfile() throws Exception {
        MainActivity activity = launch(null);
        pair(activity, TOKEN);
        assertTrue(save(activity, 1, "{\"text\":\"草稿\",\"edit\":3}"));
        JSONObject loaded = command(activity, "draft.load", "{}").getJSONObject(1);
        // The first pairing raises usage_profile from 0 to 1.
        assertEquals(1, loaded.getLong("profile"));
        assertEquals("草稿", loaded.getJSONObject("entries").getJSONObject(DRAFT).getString("text"));
        // A new pairing is a new profile: the old drafts are out of view and saves to it refused.
        pair(activity, TOKEN);
        assertEquals(0, command(activity, "draft.load", "{}").getJSONObject(1).getJSONObject("entries").length());
        assertFalse(save(activity, 1, "{\"text\":\"草稿\",\"edit\":4}"));
    }

    @Test public void invalidDraftsAreRefusedAndNullDeletes() throws Exception {
        MainActivity activity = launch(null);
        // A non-integer edit, an edit of 0, an unknown key and an attempt whose request_id is not
        // a UUID are each refused.
        assertFalse(save(activity, 0, "{\"text\":\"x\",\"edit\":12.5}"));
        assertFalse(save(activity, 0, "{\"text\":\"x\",\"edit\":0}"));
        assertFalse(save(activity, 0, "{\"text\":\"x\",\"edit\":1,\"extra\":1}"));
        assertFalse(save(activity, 0, "{\"text\":\"x\",\"edit\":1,\"attempt\":{\"text\":\"x\",\"edit\":1,"
                + "\"request_id\":\"no\"}}"));
        // The same attempt with a UUID request_id and server_accepted is accepted.
        assertTrue(save(activity, 0, "{\"text\":\"x\",\"edit\":1,\"attempt\":{\"text\":\"x\",\"edit\":1,"
                + "\"request_id\":\"" + DRAFT + "\",\"server_accepted\":true}}"));
        // A "null" value deletes the draft, leaving no entries to load.
        assertTrue(save(activity, 0, "null"));
        assertEquals(0, command(activity, "draft.load", "{}").getJSONObject(1).getJSONObject("entries").length());
    }
}
