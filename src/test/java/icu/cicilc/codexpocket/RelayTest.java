package icu.cicilc.codexpocket;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class RelayTest extends Harness {
    @Test public void chatGoesThroughTheRelayAndComesBackThroughNativeResult() throws Exception {
        MainActivity activity = launch(null);
        pair(activity, TOKEN);
        JSONArray opened = command(activity, "relay", "{\"path\":\"session\",\"method\":\"POST\"}");
        assertEquals(201, opened.getJSONObject(1).getInt("code"));
        String session = new JSONObject(opened.getJSONObject(1).getString("body")).getString("session");
        JSONArray sent = command(activity, "relay", new JSONObject().put("path", "reply").put("method", "POST")
                .put("headers", new JSONObject().put("X-Pocket-Session", session))
                .put("body", "{\"thread_id\":\"8b0c6a52-7d1e-4f3a-9b2c-0d1e2f3a4b5c\",\"text\":\"你好\"}").toString());
        assertEquals(202, sent.getJSONObject(1).getInt("code"));
    }
}
