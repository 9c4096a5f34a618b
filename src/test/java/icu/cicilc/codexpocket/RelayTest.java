/*
 * Checks the relay command, through which the page reaches the paired server. Element 1 of the
 * answer holds the server's code, headers and body, and element 2 holds an error message. One test
 * walks a chat session from open to close. Another shows that malformed requests and the unpaired
 * state share one error message while a refused token still returns 401. The last calls
 * RelayApi.request and ClientIdentity.identify directly to check the OkHttp requests they build.
 */
package icu.cicilc.codexpocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class RelayTest extends Harness {
    static final String THREAD = "8b0c6a52-7d1e-4f3a-9b2c-0d1e2f3a4b5c";

    /**
     * Wraps a relay command with the session header and the body as a JSON string, sending JSON
     * null when there is none, and returns the answer object at index 1.
     */
    private static JSONObject relay(MainActivity activity, String path, String method, String session,
            Object body) throws Exception {
        JSONArray answer = command(activity, "relay", new JSONObject().put("path", path).put("method", method)
                .put("headers", new JSONObject().put("X-Pocket-Session", session))
                .put("body", body == null ? JSONObject.NULL : body.toString()).toString());
        return answer.getJSONObject(1);
    }

    @Test public void chatGoesThroughTheRelayAndComesBackThroughNativeResult() throws Exception {
        MainActivity activity = launch(null);
        pair(activity, TOKEN);
        // Opening a session needs no session header. Its 201 body carries the id that every later
        // call sends as X-Pocket-Session.
        JSONObject opened = command(activity, "relay", "{\"path\":\"session\",\"method\":\"POST\"}").getJSONObject(1);
        assertEquals(201, opened.getInt("code"));
        String session = new JSONObject(opened.getString("body")).getString("session");
        JSONObject sent = relay(activity, "reply", "POST", session,
                new JSONObject().put("thread_id", THREAD).put("text", "你好"));
        assertEquals(202, sent.getInt("code"));
        // The reply is accepted with 202 and then polled by its reply_id, and the status text
        // echoes the sent text.
        String reply = new JSONObject(sent.getString("body")).getString("reply_id");
        JSONObject status = relay(activity, "reply-status", "POST", session, new JSONObject().put("reply_id", reply));
        assertEquals("已收到：你好", new JSONObject(status.getString("body")).getString("text"));
        JSONObject snapshot = relay(activity, "snapshot", "GET", session, null);
        assertTrue(snapshot.getString("body").contains(THREAD));
        String tag = snapshot.getJSONObject("headers").getString("ETag");
        // Repeating the snapshot with its ETag in If-None-Match gets 304 and an empty body instead
        // of the whole snapshot again.
        JSONObject unchanged = command(activity, "relay", new JSONObject().put("path", "snapshot").put("method", "GET")
                .put("headers", new JSONObject().put("X-Pocket-Session", session).put("If-None-Match", tag))
                .toString()).getJSONObject(1);
        assertEquals(304, unchanged.getInt("code"));
        assertEquals("", unchanged.getString("body"));
        assertEquals(200, relay(activity, "usage-balance", "GET", session, null).getInt("code"));
        assertEquals(200, relay(activity, "chat-controls", "POST", session,
                new JSONObject().put("thread_id", THREAD).put("model", "fast")).getInt("code"));
        // A well-formed request for an unknown image gets the 404 as a code, not the shared error
        // message.
        assertEquals(404, relay(activity, "image", "POST", session, new JSONObject().put("thread_id", THREAD)
                .put("image_id", "c".repeat(64)).put("size", "preview")).getInt("code"));
        assertEquals(204, relay(activity, "close", "POST", session, null).getInt("code"));
        // The closed session is answered locally.
        assertEquals(410, relay(activity, "snapshot", "GET", session, null).getInt("code"));
    }

    @Test public void badRequestsAndARefusedTokenGetTheOneErrorMessage() throws Exception {
        MainActivity activity = launch(null);
        // The same text answers a relay before pairing, a session opened with GET, and an unknown
        // path.
        String message = "暂时无法连接服务器，请检查网络和配对设置。";
        assertEquals(message, command(activity, "relay", "{\"path\":\"session\",\"method\":\"POST\"}").getString(2));
        pair(activity, TOKEN);
        assertEquals(message, command(activity, "relay", "{\"path\":\"session\",\"method\":\"GET\"}").getString(2));
        assertEquals(message, command(activity, "relay", "{\"path\":\"logs\",\"method\":\"POST\"}").getString(2));
        pair(activity, "refused-token-abcdefghijklmnopqrstuvwxyz");
        // A refused token is different: the server's 401 comes back as a code, not as the shared
        // message.
        assertEquals(401, command(activity, "relay", "{\"path\":\"session\",\"method\":\"POST\"}")
                .getJSONObject(1).getInt("code"));
    }

    @Test public void requestRules() throws Exception {
        JSONObject post = new JSONObject().put("method", "POST");
        // The session request joins SERVER with api/session and carries the token as a Bearer
        // header. It drops X-Pocket-Initial-Snapshot but keeps X-Pocket-Accept.
        Request session = RelayApi.request(SERVER, TOKEN, "session", new JSONObject(post.toString())
                .put("headers", new JSONObject().put("X-Pocket-Initial-Snapshot", "2").put("X-Pocket-Accept", "durable-v1")));
        assertEquals(SERVER + "api/session", session.url().toString());
        assertEquals("Bearer " + TOKEN, session.header("Authorization"));
        assertEquals(null, session.header("X-Pocket-Initial-Snapshot"));
        assertEquals("durable-v1", session.header("X-Pocket-Accept"));
        // Each refused build changes one thing: a short token, a non-HTTPS server, close sent with
        // GET, a body on session, a session id with a space, or an image size outside the allowed
        // ones.
        UpdateTest.assertThrows(() -> RelayApi.request(SERVER, "short", "session", post));
        UpdateTest.assertThrows(() -> RelayApi.request("http://localhost/", TOKEN, "session", post));
        UpdateTest.assertThrows(() -> RelayApi.request(SERVER, TOKEN, "close", new JSONObject().put("method", "GET")));
        UpdateTest.assertThrows(() -> RelayApi.request(SERVER, TOKEN, "session", new JSONObject(post.toString()).put("body", "{}")));
        UpdateTest.assertThrows(() -> RelayApi.request(SERVER, TOKEN, "reply", new JSONObject(post.toString())
                .put("headers", new JSONObject().put("X-Pocket-Session", "bad session"))));
        UpdateTest.assertThrows(() -> RelayApi.request(SERVER, TOKEN, "image", new JSONObject(post.toString())
                .put("body", new JSONObject().put("thread_id", THREAD).put("image_id", "c".repeat(64))
                        .put("size", "huge").toString())));
        Context context = launch(null);
        // Two calls on the same context share X-Pocket-Client-Id but get different X-Pocket-Use-Id
        // values, and both carry build 63.
        Request first = ClientIdentity.identify(context, session);
        Request second = ClientIdentity.identify(context, session);
        assertEquals(first.header("X-Pocket-Client-Id"), second.header("X-Pocket-Client-Id"));
        assertTrue(!first.header("X-Pocket-Use-Id").equals(second.header("X-Pocket-Use-Id")));
        assertEquals("63", first.header("X-Pocket-Client-Build"));
    }
}
