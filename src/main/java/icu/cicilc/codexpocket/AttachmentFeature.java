/*
 * Keeps attachment drafts for chat threads, with one SharedPreferences file per pairing profile,
 * and stores each file's bytes in an app-private cache so they can be uploaded to the paired
 * server. Commands from MainActivity run on a cached thread pool. The pick command opens the
 * system document picker, and picked then copies, hashes and records the chosen files with a
 * rising order number. uploadNext sends one draft at a time and marks its status. waitReady blocks
 * on this object's monitor until drafts are uploaded; notifyAll in changed and cancel wakes it.
 * The progress map, the cancelled and waiting sets, and activeUpload and activeId are all guarded
 * by this instance's lock. The current profile is compared before and after work, so a change of
 * pairing aborts the operation.
 */
package icu.cicilc.codexpocket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

import org.json.JSONArray;
import org.json.JSONObject;

final class AttachmentFeature {
  /**
   * 128 MiB, or 134,217,728 bytes, per file. It is enforced while copying in picked and again in
   * validFiles.
   */
  static final long MAX_BYTES = 128L * 1024 * 1024;
  /**
   * Request code that choose passes to startActivityForResult.
   */
  static final int PICK = 6204;
  /**
   * Single instance created lazily by get from the application context.
   */
  private static AttachmentFeature shared;
  private final Context context;
  /**
   * Each command and each picker result runs on its own pool thread, so a long waitReady or a file
   * copy does not hold up other commands.
   */
  private final ExecutorService commands = Executors.newCachedThreadPool();
  /**
   * Upload percent per attachment id, kept only in memory. listing falls back to 100 for uploaded
   * drafts and 0 for the rest.
   */
  private final Map<String, Integer> progress = new HashMap<>();
  /**
   * Request ids that cancel has stopped. cancel adds an id only while it is still in waiting.
   */
  private final Set<String> cancelled = new HashSet<>();
  /**
   * Ids of attachment.wait commands still running. An id is added before the task is queued, so a
   * cancel that arrives early still counts.
   */
  private final Set<String> waiting = new HashSet<>();
  // Set while uploadNext runs, so that its calls can be cancelled through activeUpload.
  private final ThreadLocal<String> transfer = new ThreadLocal<>();
  /**
   * Call started by uploadNext that is currently in flight. remove and pauseTransfer cancel it.
   */
  private Call activeUpload;
  /**
   * Id of the draft uploadNext is handling, so remove cancels the transfer only when it removes
   * that draft.
   */
  private String activeId;

  private AttachmentFeature(Context context) {
    this.context = context;
  }

  static synchronized AttachmentFeature get(Context context) {
    if (shared == null) shared = new AttachmentFeature(context.getApplicationContext());
    return shared;
  }

  /**
   * usage_profile from the pairing prefs, or 0 if absent. Drafts are partitioned by this value.
   */
  private long profile() {
    return context.getSharedPreferences("pairing", Context.MODE_PRIVATE).getLong("usage_profile", 0);
  }

  /**
   * For example, profile 3 maps to attachment_drafts_3. Keys are attachment ids holding JSON
   * records, plus the next_order counter.
   */
  private SharedPreferences prefs(long profile) {
    return context.getSharedPreferences("attachment_drafts_" + profile, Context.MODE_PRIVATE);
  }

  /**
   * For example, id X is stored as files/attachment-cache/X.bin.
   */
  private File cache(String id) {
    return new File(new File(context.getFilesDir(), "attachment-cache"), id + ".bin");
  }

  /**
   * Returns null when no record is stored under the id.
   */
  private JSONObject record(long profile, String id) throws Exception {
    String json = prefs(profile).getString(id, null);
    return json == null ? null : new JSONObject(json);
  }

  /**
   * Uses commit rather than apply, so a failed write surfaces as an exception.
   */
  private void save(long profile, String id, JSONObject item) throws Exception {
    if (!prefs(profile).edit().putString(id, item.toString()).commit())
      throw new IOException("附件草稿暂时无法保存。");
  }

  /**
   * Lowercase hyphenated UUID text, the same form UUID.randomUUID().toString() produces. records
   * also uses it to skip the next_order key.
   */
  private static boolean id(String value) {
    return value != null && value.matches("[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}");
  }

  /**
   * Accepts at most 32 entries. Each must have exactly five fields: id, name, size, sha256 and
   * kind. A duplicate id, a missing field or a wrong type fails the whole array. An empty array is
   * valid.
   */
  static boolean validFiles(JSONArray files) {
    try {
      if (files.length() > 32) return false;
      Set<String> ids = new HashSet<>();
      for (int index = 0; index < files.length(); index++) {
        JSONObject file = files.getJSONObject(index);
        if (file.length() != 5 || !id(file.getString("id")) || !ids.add(file.getString("id"))
          || file.getString("name").isEmpty() || file.getString("name").length() > 200
          || file.getLong("size") < 0 || file.getLong("size") > MAX_BYTES
          || !file.getString("sha256").matches("[a-f0-9]{64}")
          || !Arrays.asList("image", "file").contains(file.getString("kind")))
          return false;
      }
      return true;
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * size is compared as a number and the other four fields with equals, so both objects must carry
   * them as the same types.
   */
  private static boolean same(JSONObject server, JSONObject meta) throws Exception {
    if (server.getLong("size") != meta.getLong("size")) return false;
    for (String field : new String[] { "id", "name", "sha256", "kind" })
      if (!server.get(field).equals(meta.get(field))) return false;
    return true;
  }

  /**
   * A null thread means every thread. With sent false, sent drafts are skipped. Results are sorted
   * by ascending order, and a missing order counts as 0.
   */
  private synchronized List<JSONObject> records(long profile, String thread, boolean sent) throws Exception {
    List<JSONObject> result = new ArrayList<>();
    for (String key : prefs(profile).getAll().keySet()) {
      if (!id(key)) continue;
      JSONObject value = record(profile, key);
      if (thread != null && !thread.equals(value.optString("thread"))) continue;
      if (!sent && value.optBoolean("sent")) continue;
      result.add(value);
    }
    result.sort(Comparator.comparingLong(value -> value.optLong("order")));
    return result;
  }

  private synchronized JSONObject listing(String thread) throws Exception {
    JSONArray files = new JSONArray();
    for (JSONObject item : records(profile(), thread, false)) {
      // Parses a fresh copy so the status fields added below never land in the stored meta.
      JSONObject file = new JSONObject(item.getJSONObject("meta").toString());
      String id = file.getString("id");
      file.put("status", item.optString("status", "queued"));
      // For example, an uploaded draft with no map entry reports 100, and a queued one reports 0.
      file.put("progress", progress.getOrDefault(id, item.optString("status").equals("uploaded") ? 100 : 0));
      file.put("error", item.optString("error"));
      files.put(file);
    }
    return new JSONObject().put("files", files);
  }

  /**
   * notifyAll needs the monitor, so it runs in its own block. The activity callback happens after
   * the lock is released.
   */
  private void changed() {
    synchronized (this) {
      notifyAll();
    }
    MainActivity activity = MainActivity.current();
    if (activity != null) activity.attachmentsChanged();
  }

  /**
   * Ids no longer waiting are ignored, so a late cancel cannot linger in cancelled. notifyAll
   * wakes waitReady so it sees the flag at once.
   */
  synchronized void cancel(String requestId) {
    if (waiting.contains(requestId)) cancelled.add(requestId);
    notifyAll();
  }

  /**
   * Every command except pick gets its result through nativeResult from a pool thread. For pick,
   * choose reports failures and picked reports the outcome.
   */
  void command(MainActivity activity, String id, String type, JSONObject payload) {
    if (type.equals("attachment.pick")) {
      // The picker is started from the UI thread. The thread id may be empty here, and choose
      // rejects it.
      activity.runOnUiThread(() -> choose(activity, id, payload.optString("thread")));
      return;
    }
    // Registered synchronously, before queueing, so a cancel that comes before the worker starts
    // is still honoured.
    if (type.equals("attachment.wait")) synchronized (this) { waiting.add(id); }
    commands.execute(() -> {
      try {
        JSONObject output = null;
        switch (type) {
          case "attachment.list" -> output = listing(payload.getString("thread"));
          case "attachment.remove" -> { remove(payload.getString("id")); output = listing(payload.getString("thread")); }
          case "attachment.move" -> { move(payload.getString("thread"), payload.getString("id"), payload.getInt("delta")); output = listing(payload.getString("thread")); }
          case "attachment.commit" -> { commit(payload.getJSONArray("files")); output = new JSONObject(); }
          case "attachment.wait" -> output = waitReady(id, payload.getJSONArray("files"));
          case "attachment.restore" -> { restore(payload.getString("thread"), payload.getJSONArray("files")); output = listing(payload.getString("thread")); }
          // An unknown type fails through the catch below.
          default -> throw new IOException("附件操作暂不支持。");
        }
        activity.nativeResult(id, output, null);
      } catch (Exception error) {
        // Falls back to a generic message when the exception has none.
        activity.nativeResult(id, null, error.getMessage() == null ? "附件操作暂时不可用。" : error.getMessage());
      } finally {
        // Clears both sets whatever the outcome, so finished ids do not accumulate.
        synchronized (this) {
          cancelled.remove(id);
          waiting.remove(id);
        }
      }
    });
  }

  /**
   * Requires a foreground activity, a valid thread id and a non-empty pairing token.
   */
  private void choose(MainActivity activity, String requestId, String thread) {
    try {
      if (!activity.isForeground() || !id(thread)) throw new IOException("请先打开要发送附件的对话。");
      if (context.getSharedPreferences("pairing", Context.MODE_PRIVATE).getString("token", "").isEmpty())
        throw new IOException("请先配对电脑。");
      // The request, thread, page token and profile are written to the attachment_picker prefs
      // with commit, not held in fields, so picked can read them back from there.
      if (!context.getSharedPreferences("attachment_picker", Context.MODE_PRIVATE).edit()
          .putString("request", requestId).putString("thread", thread).putString("page", activity.attachmentPageToken())
          .putLong("profile", profile()).commit())
        throw new IOException("无法准备文件选择器。");
      // Any MIME type, openable documents only, with multiple selection allowed.
      Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
        .addCategory(Intent.CATEGORY_OPENABLE);
      intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      activity.startActivityForResult(intent, PICK);
    } catch (Exception error) {
      activity.nativeResult(requestId, null, error.getMessage());
    }
  }

  /**
   * Reads the picker state and clears it at once, so a later result cannot reuse it. The profile
   * defaults to -1 when the state is missing.
   */
  void picked(int resultCode, Intent data) {
    SharedPreferences picker = context.getSharedPreferences("attachment_picker", Context.MODE_PRIVATE);
    String requestId = picker.getString("request", "");
    String thread = picker.getString("thread", "");
    String page = picker.getString("page", "");
    long selectedProfile = picker.getLong("profile", -1);
    picker.edit().clear().commit();
    commands.execute(() -> {
      // Cache files written so far; deleted unless the drafts were saved.
      List<File> created = new ArrayList<>();
      try {
        // The pick is abandoned if the pairing profile changed while the picker was open.
        if (selectedProfile != profile()) throw new IOException("电脑配对已改变，请重新选择附件。");
        List<Uri> uris = new ArrayList<>();
        // A cancelled picker leaves uris empty. Nothing is saved, but the current listing is still
        // returned.
        if (resultCode == Activity.RESULT_OK && data != null) {
          // ClipData carries a multiple selection. getData covers a single file.
          if (data.getClipData() != null)
            for (int index = 0; index < data.getClipData().getItemCount(); index++) uris.add(data.getClipData().getItemAt(index).getUri());
          else if (data.getData() != null) uris.add(data.getData());
        }
        // Counts existing unsent drafts in the thread. For example, 30 existing plus 3 picked is
        // 33, so the whole pick is rejected.
        if (records(selectedProfile, thread, false).size() + uris.size() > 32)
          throw new IOException("一条消息最多添加 32 个附件。");
        List<JSONObject> accepted = new ArrayList<>();
        for (Uri uri : uris) {
          String id = UUID.randomUUID().toString();
          String name = "附件";
          try (Cursor cursor = context.getContentResolver().query(uri,
              new String[] { android.provider.OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
              name = cursor.getString(0);
            }
          }
          if (name == null || name.isEmpty()) name = "附件";
          // Control characters become underscores. The name is then cut to 200 chars to satisfy
          // validFiles.
          name = name.replaceAll("[\\p{Cntrl}]", "_");
          if (name.length() > 200) name = name.substring(0, 200);
          // If the cut splits a surrogate pair and leaves a high surrogate last, that char is
          // dropped. For example, 200 chars become 199.
          if (!name.isEmpty() && Character.isHighSurrogate(name.charAt(name.length() - 1)))
            name = name.substring(0, name.length() - 1);
          File target = cache(id);
          if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs())
            throw new IOException("无法创建附件缓存。");
          // The file is listed before writing, so the finally block deletes a partial copy if any
          // step fails.
          created.add(target);
          MessageDigest digest = MessageDigest.getInstance("SHA-256");
          long copied = 0;
          try (InputStream input = context.getContentResolver().openInputStream(uri);
              FileOutputStream output = new FileOutputStream(target)) {
            if (input == null) throw new IOException("无法读取所选附件。");
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) {
              copied += read;
              // The size check runs before the write, so the chunk that crosses the limit is never
              // stored. size records the bytes actually read.
              if (copied > MAX_BYTES) throw new IOException("单个附件请控制在 128 MB 以内。");
              output.write(buffer, 0, read);
              digest.update(buffer, 0, read);
            }
            // Flushes the cache file to disk before the draft record that points to it is
            // committed.
            output.getFD().sync();
          }
          StringBuilder hash = new StringBuilder();
          // Lowercase hex, 64 chars, the form validFiles requires.
          for (byte value : digest.digest()) hash.append(String.format(Locale.ROOT, "%02x", value & 0xff));
          String mime = context.getContentResolver().getType(uri);
          // && binds tighter than ||, so either an image/ MIME type or a known image extension
          // makes the file an image.
          boolean image = mime != null && mime.startsWith("image/") || name.toLowerCase(Locale.ROOT).matches(".*\\.(png|jpe?g|webp|gif|bmp|heic|heif)$");
          JSONObject meta = new JSONObject().put("id", id).put("name", name).put("size", copied)
            .put("sha256", hash.toString()).put("kind", image ? "image" : "file");
          accepted.add(new JSONObject().put("meta", meta).put("thread", thread).put("status", "queued")
            .put("sent", false).put("created_at", System.currentTimeMillis()));
        }
        // Order numbers are taken under the lock so picks and restores do not reuse them. A single
        // commit writes all the records and the counter together.
        synchronized (this) {
          long order = prefs(selectedProfile).getLong("next_order", 0);
          SharedPreferences.Editor editor = prefs(selectedProfile).edit();
          for (JSONObject item : accepted) {
            item.put("order", ++order);
            editor.putString(item.getJSONObject("meta").getString("id"), item.toString());
          }
          if (!editor.putLong("next_order", order).commit()) throw new IOException("附件草稿暂时无法保存。");
        }
        // Once the records are saved, the cache files must be kept, so the cleanup list is
        // emptied.
        created.clear();
        restart();
        MainActivity activity = MainActivity.current();
        // Replies only if the activity still shows the page that opened the picker. Otherwise the
        // reply is dropped, but the drafts stay saved.
        if (activity != null && page.equals(activity.attachmentPageToken()))
          activity.nativeResult(requestId, listing(thread), null);
      } catch (Exception error) {
        MainActivity activity = MainActivity.current();
        if (activity != null && page.equals(activity.attachmentPageToken()))
          activity.nativeResult(requestId, null, error.getMessage());
      } finally {
        for (File file : created) file.delete();
        // Runs on success and on failure, so waiters and the UI always see the outcome.
        changed();
      }
    });
  }

  /**
   * A malformed id throws. A well-formed id with no record passes through without error.
   */
  private synchronized void remove(String id) throws Exception {
    if (!id(id)) throw new IOException("附件不存在。");
    // Stops the in-flight transfer only when it belongs to this draft.
    if (id.equals(activeId) && activeUpload != null) activeUpload.cancel();
    prefs(profile()).edit().remove(id).commit();
    cache(id).delete();
    progress.remove(id);
    changed();
  }

  /**
   * Only a delta of -1 or 1 is accepted. An id that is not found, or a move past either end, does
   * nothing.
   */
  private synchronized void move(String thread, String id, int delta) throws Exception {
    if (delta != -1 && delta != 1) throw new IOException("附件顺序无效。");
    List<JSONObject> current = records(profile(), thread, false);
    for (int index = 0; index < current.size(); index++) {
      if (!current.get(index).getJSONObject("meta").getString("id").equals(id)) continue;
      int target = index + delta;
      if (target < 0 || target >= current.size()) return;
      // Swaps order values with the neighbour. For example, with orders [5, 8, 9], moving index 1
      // by -1 gives it 5 and gives the first draft 8.
      long first = current.get(index).getLong("order");
      long second = current.get(target).getLong("order");
      if (!prefs(profile()).edit()
        .putString(id, current.get(index).put("order", second).toString())
        .putString(current.get(target).getJSONObject("meta").getString("id"),
          current.get(target).put("order", first).toString())
        .commit()) throw new IOException("附件顺序暂时无法保存。");
      changed();
      return;
    }
  }

  /**
   * Unknown ids are skipped. Sent drafts drop out of listings and become due for cleanupSent after
   * seven days.
   */
  private synchronized void commit(JSONArray files) throws Exception {
    for (int index = 0; index < files.length(); index++) {
      String id = files.getJSONObject(index).getString("id");
      JSONObject item = record(profile(), id);
      if (item != null) save(profile(), id, item.put("sent", true).put("sent_at", System.currentTimeMillis()));
    }
    changed();
  }

  /**
   * Re-adds the files as unsent drafts marked uploaded. An existing record keeps its meta and
   * created_at but moves to this thread and gets a new order at the end. A new record has no cache
   * file.
   */
  private synchronized void restore(String thread, JSONArray files) throws Exception {
    if (!id(thread) || !validFiles(files)) throw new IOException("附件信息无效。");
    long order = prefs(profile()).getLong("next_order", 0);
    SharedPreferences.Editor editor = prefs(profile()).edit();
    for (int index = 0; index < files.length(); index++) {
      JSONObject file = files.getJSONObject(index);
      JSONObject item = record(profile(), file.getString("id"));
      if (item == null) {
        item = new JSONObject().put("meta", file).put("created_at", System.currentTimeMillis());
      }
      item.put("thread", thread).put("order", ++order).put("sent", false).put("status", "uploaded").put("error", "");
      editor.putString(file.getString("id"), item.toString());
    }
    if (!editor.putLong("next_order", order).commit()) throw new IOException("附件草稿暂时无法恢复。");
    changed();
  }

  private Request.Builder request(String path) throws Exception {
    SharedPreferences prefs = context.getSharedPreferences("pairing", Context.MODE_PRIVATE);
    String base = prefs.getString("server", "https://server.example/codex-pocket/");
    String token = prefs.getString("token", "");
    UpdatePolicy.https(base);
    // The token must be 32 to 256 URL-safe characters before any request is built.
    if (!token.matches("[A-Za-z0-9_-]{32,256}")) throw new IOException("请先配对电脑。");
    return new Request.Builder().url(base + "api/" + path).header("Authorization", "Bearer " + token);
  }

  /**
   * The profile is checked before sending and again after the response, so a reply that arrives
   * after re-pairing is discarded.
   */
  private JSONObject execute(Request request, long requiredProfile) throws Exception {
    if (profile() != requiredProfile) throw new IOException("电脑配对已改变。");
    try (PocketHttp.Lease ignored = PocketHttp.shared().retain()) {
      // No overall call timeout, a 45 s read and a 90 s write timeout, so a long upload is limited
      // only by stalls.
      Call call = PocketHttp.shared().client().newBuilder()
        .callTimeout(0, TimeUnit.SECONDS).readTimeout(45, TimeUnit.SECONDS)
        .writeTimeout(90, TimeUnit.SECONDS).build().newCall(request);
      // Only calls on a thread that uploadNext marked become activeUpload, so pauseTransfer and
      // remove do not cancel other requests.
      if (transfer.get() != null) synchronized (this) { activeUpload = call; }
      try (Response response = call.execute()) {
        // The body is read before the status check. Any non-2xx status becomes one generic error.
        String body = response.body() == null ? "{}" : response.body().string();
        if (!response.isSuccessful()) throw new IOException("附件上传未完成，请检查网络后重试。");
        if (profile() != requiredProfile) throw new IOException("电脑配对已改变。");
        return new JSONObject(body);
      } finally {
        synchronized (this) {
          // Clears the field only if it still points to this call.
          if (activeUpload == call) activeUpload = null;
        }
      }
    }
  }

  /**
   * Posts {"ids": [...]} to api/attachment. Callers treat the returned files array as the entries
   * the server holds.
   */
  private JSONArray serverFiles(JSONArray files, long requiredProfile) throws Exception {
    JSONArray ids = new JSONArray();
    for (int index = 0; index < files.length(); index++) ids.put(files.getJSONObject(index).getString("id"));
    RequestBody body = RequestBody.create(new JSONObject().put("ids", ids).toString(), MediaType.get("application/json"));
    return execute(request("attachment").post(body).build(), requiredProfile).getJSONArray("files");
  }

  private JSONObject waitReady(String requestId, JSONArray selected) throws Exception {
    long currentProfile = profile();
    // Rejects the selection before any network call.
    if (!validFiles(selected)) throw new IOException("附件信息无效，请重新添加。");
    JSONArray server = serverFiles(selected, currentProfile);
    Set<String> ready = new HashSet<>();
    for (int index = 0; index < server.length(); index++) ready.add(server.getJSONObject(index).getString("id"));
    synchronized (this) {
      for (int index = 0; index < selected.length(); index++) {
        JSONObject file = selected.getJSONObject(index);
        // Files the server already holds need no local record or cache.
        if (ready.contains(file.getString("id"))) continue;
        JSONObject item = record(currentProfile, file.getString("id"));
        // Any other file must still have its draft and cached bytes to be re-uploaded.
        if (item == null || !cache(file.getString("id")).isFile())
          throw new IOException("附件缓存已失效，请重新添加这份附件。");
        // Resets error drafts to queued so uploadNext retries them.
        save(currentProfile, file.getString("id"), item.put("status", "queued").put("error", ""));
      }
    }
    restart();
    // 30 minutes, or 1,800,000 ms.
    long deadline = System.currentTimeMillis() + 30 * 60_000L;
    synchronized (this) {
      while (!cancelled.contains(requestId)) {
        if (profile() != currentProfile) throw new IOException("电脑配对已改变。");
        boolean complete = true;
        for (int index = 0; index < selected.length(); index++) {
          String id = selected.getJSONObject(index).getString("id");
          if (ready.contains(id)) continue;
          JSONObject item = record(currentProfile, id);
          if (item == null) throw new IOException("附件已移除，请重新核对。");
          String status = item.optString("status");
          // One failed file fails the wait with that file's message.
          if (status.equals("error")) throw new IOException(item.optString("error", "附件上传未完成。"));
          if (!status.equals("uploaded")) complete = false;
        }
        if (complete) return new JSONObject().put("ready", true);
        if (System.currentTimeMillis() > deadline)
          throw new IOException("附件仍在上传，草稿已保留，请稍后重试。");
        // Releases the monitor so uploads and changed can run. The 1 s timeout rechecks the
        // profile and deadline even without a notify.
        wait(1000);
      }
      // Reached only after cancel marked this request.
      throw new IOException("发送已暂停，草稿已保留。");
    }
  }

  /**
   * True if any unsent draft in any thread is not yet uploaded. A read failure counts as nothing
   * pending.
   */
  synchronized boolean pending() {
    try {
      for (JSONObject item : records(profile(), null, false))
        if (!item.optString("status").equals("uploaded")) return true;
    } catch (Exception ignored) {}
    return false;
  }

  /**
   * The cancelled call fails inside uploadNext, which then stores the error status.
   */
  synchronized void pauseTransfer() {
    if (activeUpload != null) activeUpload.cancel();
  }

  /**
   * Prunes old sent drafts first and starts the service only when work remains. A start failure is
   * ignored, and the drafts stay queued.
   */
  void restart() {
    cleanupSent();
    if (!pending()) return;
    Intent intent = new Intent(context, AttachmentUploadService.class);
    try {
      context.startForegroundService(intent);
    } catch (RuntimeException ignored) {}
  }

  /**
   * Takes the first unsent, not-uploaded draft by order across all threads, including drafts
   * marked error. Returns false when none remain and true after handling one. A failure is
   * recorded and rethrown.
   */
  boolean uploadNext() throws Exception {
    long currentProfile = profile();
    JSONObject next = null;
    synchronized (this) {
      for (JSONObject item : records(currentProfile, null, false))
        if (!item.optString("status").equals("uploaded")) {
          next = item;
          break;
        }
    }
    if (next == null) return false;
    JSONObject meta = next.getJSONObject("meta");
    String id = meta.getString("id");
    synchronized (this) {
      activeId = id;
      JSONObject item = record(currentProfile, id);
      if (item == null) return true;
      save(currentProfile, id, item.put("status", "uploading").put("error", ""));
    }
    // Marks this thread so execute registers its calls as activeUpload.
    transfer.set(id);
    changed();
    try {
      // Skip the upload when the server already holds an identical file.
      JSONArray server = serverFiles(new JSONArray().put(meta), currentProfile);
      // Uploads unless the server returns exactly one entry whose metadata matches.
      if (server.length() != 1 || !same(server.getJSONObject(0), meta)) {
        File cacheFile = cache(id);
        RequestBody body = new RequestBody() {
          @Override public MediaType contentType() {
            return MediaType.get("application/octet-stream");
          }

          // Taken from meta, which is the byte count measured while copying.
          @Override public long contentLength() {
            return meta.optLong("size");
          }

          @Override public void writeTo(BufferedSink sink) throws IOException {
            long sent = 0;
            int last = -1;
            try (InputStream input = new FileInputStream(cacheFile)) {
              byte[] buffer = new byte[65536];
              int read;
              while ((read = input.read(buffer)) != -1) {
                sink.write(buffer, 0, read);
                sent += read;
                // For example, 50 MB of 100 MB gives 50. Math.max avoids division by zero for an
                // empty file. changed fires only when the percent changes.
                int percent = (int) (sent * 100 / Math.max(1, contentLength()));
                if (percent != last) {
                  last = percent;
                  synchronized (AttachmentFeature.this) { progress.put(id, percent); }
                  changed();
                }
              }
            }
          }
        };
        // The meta JSON goes in a header. URLEncoder encodes spaces as '+', so they are rewritten
        // as %20.
        String header = URLEncoder.encode(meta.toString(), StandardCharsets.UTF_8.name()).replace("+", "%20");
        JSONObject response = execute(request("attachment")
          .header("X-Pocket-Attachment", header).post(body).build(), currentProfile);
        // The server must echo metadata identical to what was sent.
        if (!same(response.getJSONObject("file"), meta))
          throw new IOException("附件校验未通过，请重试。");
      }
      synchronized (this) {
        JSONObject item = record(currentProfile, id);
        if (item != null) save(currentProfile, id, item.put("status", "uploaded").put("error", ""));
        progress.put(id, 100);
      }
    } catch (Exception error) {
      // A draft removed meanwhile gets no error record, but the exception still propagates.
      synchronized (this) {
        JSONObject item = record(currentProfile, id);
        if (item != null)
          save(currentProfile, id, item.put("status", "error")
            .put("error", error.getMessage()));
      }
      throw error;
    } finally {
      // Unmarks the thread and clears activeId whether the upload succeeded or failed.
      transfer.remove();
      synchronized (this) { activeId = null; }
      changed();
    }
    return true;
  }

  private synchronized void cleanupSent() {
    try {
      // Seven days, or 604,800,000 ms, before now.
      long threshold = System.currentTimeMillis() - 7L * 24 * 60 * 60_000;
      SharedPreferences.Editor editor = prefs(profile()).edit();
      // Passes sent = true so sent drafts are included, then deletes each expired draft's cache
      // file, record and progress entry together. Errors are ignored.
      for (JSONObject item : records(profile(), null, true))
        if (item.optBoolean("sent") && item.optLong("sent_at") < threshold) {
          String id = item.getJSONObject("meta").getString("id");
          cache(id).delete();
          editor.remove(id);
          progress.remove(id);
        }
      editor.commit();
    } catch (Exception ignored) {}
  }
}
