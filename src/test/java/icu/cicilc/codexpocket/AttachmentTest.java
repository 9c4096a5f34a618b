/*
 * Exercises the attachment commands the way the page sends them, through MainActivity.command
 * after a Harness pairing. A picked file goes from the picker result into a queued entry and then
 * through AttachmentUploadService, which Robolectric runs by hand. Then "attachment.wait" and
 * "attachment.commit" finish the file and empty the thread's list. Restored entries are moved and
 * removed to check ordering and error replies, and AttachmentFeature.validFiles is checked
 * directly.
 */
package icu.cicilc.codexpocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AttachmentTest extends Harness {
    /**
     * A fixed UUID-shaped thread id, so every command in a test addresses the same attachment
     * list.
     */
    static final String THREAD = "3c2b1a09-8f7e-4d6c-9b5a-493827160504";

    @Test public void aPickedFileIsUploadedToTheServerAndReady() throws Exception {
        MainActivity activity = launch(null);
        pair(activity, TOKEN);
        // The pick answer is not awaited here, because it only arrives after the picker result is
        // delivered further down.
        activity.command("pick", "attachment.pick", "{\"thread\":\"" + THREAD + "\"}");
        // Robolectric records the picker launch instead of showing it, so the test waits until the
        // feature has asked for it.
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        var started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AttachmentFeature.PICK, started.requestCode);
        File picked = new File(activity.getCacheDir(), "photo.png");
        Files.write(picked.toPath(), "图片内容".getBytes("UTF-8"));
        // Delivers the result to MainActivity.onActivityResult with the PICK request code, which
        // hands it on to AttachmentFeature.picked.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        // The pick command's reply is written only once the picked file has been taken in.
        await(() -> scriptSeen("pocket.result(\"pick\","));
        JSONArray files = command(activity, "attachment.list", "{\"thread\":\"" + THREAD + "\"}")
                .getJSONObject(1).getJSONArray("files");
        assertEquals(1, files.length());
        JSONObject file = files.getJSONObject(0);
        // Right after picking, the file waits for the upload service and is not yet uploaded.
        assertEquals("queued", file.getString("status"));
        // The feature asked for the upload service; run it as the system would.
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(AttachmentUploadService.class.getName(), service.getComponent().getClassName());
        // A second start arrives while the first worker uploads.
        var uploads = Robolectric.buildService(AttachmentUploadService.class, service).create()
                .startCommand(0, 1).startCommand(0, 2).get();
        // The service ends itself with the latest start id, which the system accepts.
        await(() -> shadowOf(uploads).isForegroundStopped());
        // Two starts were sent with ids 1 and 2, so a stop id of 2 shows the worker ended with the
        // later start.
        assertEquals(2, shadowOf(uploads).getStopSelfResultId());
        // Rebuilds the selection from the listed fields, which are the ones that "attachment.wait"
        // and "attachment.commit" check.
        JSONArray selected = new JSONArray().put(new JSONObject().put("id", file.getString("id"))
                .put("name", file.getString("name")).put("size", file.getLong("size"))
                .put("sha256", file.getString("sha256")).put("kind", file.getString("kind")));
        JSONArray waited = command(activity, "attachment.wait", new JSONObject().put("files", selected).toString());
        assertTrue(waited.getJSONObject(1).getBoolean("ready"));
        command(activity, "attachment.commit", new JSONObject().put("files", selected).toString());
        // After commit the thread's list is empty.
        assertEquals(0, command(activity, "attachment.list", "{\"thread\":\"" + THREAD + "\"}")
                .getJSONObject(1).getJSONArray("files").length());
    }

    @Test public void restoreMoveAndRemoveKeepTheListInOrder() throws Exception {
        MainActivity activity = launch(null);
        pair(activity, TOKEN);
        JSONArray restored = new JSONArray();
        // substring(35) keeps the last character of each 36-character id, so the names become
        // "1.txt" and "2.txt".
        for (String id : new String[] {"00000000-0000-4000-8000-000000000001", "00000000-0000-4000-8000-000000000002"})
            restored.put(new JSONObject().put("id", id).put("name", id.substring(35) + ".txt").put("size", 1)
                    .put("sha256", "a".repeat(64)).put("kind", "file"));
        command(activity, "attachment.restore", new JSONObject().put("thread", THREAD).put("files", restored).toString());
        // Moving the second entry by -1 puts it first, and restored entries report "uploaded"
        // because they need no new upload.
        JSONArray moved = command(activity, "attachment.move", new JSONObject().put("thread", THREAD)
                .put("id", "00000000-0000-4000-8000-000000000002").put("delta", -1).toString())
                .getJSONObject(1).getJSONArray("files");
        assertEquals("2.txt", moved.getJSONObject(0).getString("name"));
        assertEquals("uploaded", moved.getJSONObject(0).getString("status"));
        // A delta of 2 from the first position falls outside the two-entry list, so the answer
        // carries an error in slot 2 instead of a result.
        assertEquals("附件顺序无效。", command(activity, "attachment.move", new JSONObject().put("thread", THREAD)
                .put("id", "00000000-0000-4000-8000-000000000002").put("delta", 2).toString()).getString(2));
        JSONArray left = command(activity, "attachment.remove", new JSONObject().put("thread", THREAD)
                .put("id", "00000000-0000-4000-8000-000000000002").toString()).getJSONObject(1).getJSONArray("files");
        assertEquals(1, left.length());
        // The "attachment." prefix sends even unknown types to AttachmentFeature, so this error
        // comes from there and not from MainActivity's default case.
        assertEquals("附件操作暂不支持。", command(activity, "attachment.zip", "{}").getString(2));
    }

    @Test public void validFilesRules() throws Exception {
        // A single well-formed entry; each case below copies it through toString so that file
        // itself stays unchanged.
        JSONObject file = new JSONObject().put("id", THREAD).put("name", "a").put("size", 1)
                .put("sha256", "b".repeat(64)).put("kind", "image");
        assertTrue(AttachmentFeature.validFiles(new JSONArray().put(file)));
        // The same entry twice is refused, as are a kind other than the accepted ones and a size
        // one byte over MAX_BYTES.
        assertFalse(AttachmentFeature.validFiles(new JSONArray().put(file).put(file)));
        assertFalse(AttachmentFeature.validFiles(new JSONArray().put(new JSONObject(file.toString()).put("kind", "video"))));
        assertFalse(AttachmentFeature.validFiles(new JSONArray().put(new JSONObject(file.toString())
                .put("size", AttachmentFeature.MAX_BYTES + 1))));
    }
}
