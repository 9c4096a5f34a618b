/*
 * The app's one activity. It shows the bundled page (assets/index.html) in a WebView and joins it
 * to the other parts through a JavaScript bridge: the page posts (id, type, payload) commands,
 * which go to pairing, RelayClient, DraftStore, AttachmentFeature, PocketUpdater and PushFeature,
 * and each gets its answer through nativeResult. Update states, attachment changes and tapped
 * notifications reach the page as events. The theme follows AppearancePolicy, and BackgroundGrace
 * disconnects the relay after five minutes in the background.
 */
package icu.cicilc.codexpocket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this instance, so a
     * newer instance that has already set it keeps it.
     */
    private static volatile MainActivity current;
    private final BackgroundGrace grace = new BackgroundGrace();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted in onPause to run after TIMEOUT_MS; it asks the grace tracker with the current time
     * and disconnects only if the time in the background really expired.
     */
    private final Runnable graceCheck = () -> {
        if (grace.expired(SystemClock.elapsedRealtime())) this.relay.disconnect();
    };
    // A new token for every page, so a picker result reaches only the page that opened it.
    private final String pageToken = UUID.randomUUID().toString();
    /**
     * True from onResume until onPause; volatile so a read from another thread sees the latest
     * lifecycle state.
     */
    private volatile boolean foreground;
    private WebView web;
    private RelayClient relay;
    private DraftStore drafts;
    private PocketUpdater updater;
    // A tapped thread waits here until the page asks for it with "start".
    private String openThread = "";

    static MainActivity current() { return current; }
    boolean isForeground() { return foreground; }
    String attachmentPageToken() { return pageToken; }
    Context dialogContext() { return this; }

    /**
     * Holds the appearance "mode", read with "auto" when nothing is stored.
     */
    private SharedPreferences appearance() {
        return getSharedPreferences("appearance", MODE_PRIVATE);
    }

    private boolean dark() {
        // Masking uiMode with UI_MODE_NIGHT_MASK keeps just the night bits, so AppearancePolicy
        // gets the stored mode and whether the system is in night mode.
        return AppearancePolicy.dark(appearance().getString("mode", "auto"),
                (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                        == Configuration.UI_MODE_NIGHT_YES);
    }

    @Override protected void onCreate(Bundle state) {
        // The theme must be set before super.onCreate to apply to the window; the "appearance"
        // command calls recreate, which runs this again with the new mode.
        setTheme(dark() ? android.R.style.Theme_DeviceDefault_NoActionBar
                : android.R.style.Theme_DeviceDefault_Light_NoActionBar);
        super.onCreate(state);
        current = this;
        relay = new RelayClient(this);
        drafts = new DraftStore(this);
        // If the updater can't be built it stays null; every use checks for null, and "update."
        // commands then answer with an error.
        try {
            updater = new PocketUpdater(this);
        } catch (Exception unavailable) {
            updater = null;
        }
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        // The page reaches Bridge.post under the name PocketNative.
        web.addJavascriptInterface(new Bridge(), "PocketNative");
        setContentView(web);
        web.loadUrl("file:///android_asset/index.html");
        // The launch intent may be a notification tap; no event is sent because the page is not
        // loaded yet, and it picks up openThread through "start".
        tapped(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Here the page is already running, so a tapped thread is also pushed at once as a
        // "thread" event.
        if (tapped(intent)) event("thread", new JSONObject(Map.of("thread", openThread)));
    }

    /** Takes a notification tap: the thread is cleared from the shade and kept for the page. */
    private boolean tapped(Intent intent) {
        Uri target = ThreadNotifications.target(this, intent);
        if (target == null) return false;
        // The second path segment of the target holds the thread, and openThread keeps the result
        // of ThreadNotifications.threadId.
        openThread = ThreadNotifications.threadId(target.getPathSegments().get(1));
        ThreadNotifications.clear(this, openThread);
        return true;
    }

    @Override protected void onResume() {
        super.onResume();
        foreground = true;
        // Drops the check posted by the last onPause, so it can't disconnect after the user is
        // back.
        handler.removeCallbacks(graceCheck);
        // Handler delays use uptime, which stops in deep sleep, while elapsedRealtime keeps
        // counting, so an expiry the posted check missed is still caught here.
        if (grace.resume(SystemClock.elapsedRealtime())) relay.disconnect();
        if (updater != null) updater.resumed();
        PushFeature.resume(this);
    }

    @Override protected void onPause() {
        foreground = false;
        grace.pause(SystemClock.elapsedRealtime());
        handler.postDelayed(graceCheck, BackgroundGrace.TIMEOUT_MS);
        super.onPause();
    }

    @Override protected void onDestroy() {
        handler.removeCallbacks(graceCheck);
        // Shuts down the relay and updater, after the pending grace check is removed so it can't
        // run on a destroyed relay.
        relay.destroy();
        if (updater != null) updater.destroy();
        if (current == this) current = null;
        super.onDestroy();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only the attachment picker's request code is handled; other results are ignored.
        if (request == AttachmentFeature.PICK) AttachmentFeature.get(this).picked(result, data);
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions,
            int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        PushFeature.permissionResult(this, request, results);
    }

    /** Called from any thread; the page gets it on the UI thread. */
    void nativeResult(String id, JSONObject result, String error) {
        // id and error are quoted as JS string literals and result is written as JSON; a null
        // result turns into the literal null by string concatenation, as it does on every error
        // reply.
        script("pocket.result(" + JSONObject.quote(id) + "," + result + ","
                + (error == null ? "null" : JSONObject.quote(error)) + ")");
    }

    void updateEvent(JSONObject state) { event("update", state); }
    /**
     * Sends an empty object; the page must ask for the list itself.
     */
    void attachmentsChanged() { event("attachments", new JSONObject()); }

    void installFinished() {
        if (updater != null) updater.showInstallResult();
    }

    private void event(String name, JSONObject value) {
        script("pocket.event(" + JSONObject.quote(name) + "," + value + ")");
    }

    private void script(String code) {
        runOnUiThread(() -> {
            // Scripts that arrive after the activity is destroyed are dropped.
            if (!isDestroyed()) web.evaluateJavascript(code, null);
        });
    }

    private final class Bridge {
        /**
         * JavascriptInterface methods run on a WebView background thread, so the command is moved
         * onto the UI thread.
         */
        @JavascriptInterface public void post(String id, String type, String payload) {
            runOnUiThread(() -> command(id, type, payload));
        }
    }

    /**
     * Routes a page command: "attachment." and "update." prefixes go first, then exact types, and
     * any exception becomes an error reply with its message or a general fallback text.
     */
    void command(String id, String type, String text) {
        try {
            // A null or empty payload is read as an empty object.
            JSONObject payload = new JSONObject(text == null || text.isEmpty() ? "{}" : text);
            if (type.startsWith("attachment.")) {
                AttachmentFeature.get(this).command(this, id, type, payload);
                return;
            }
            if (type.startsWith("update.")) {
                if (updater == null) throw new IllegalStateException("更新功能暂时不可用。");
                // Strips the prefix, so "update.x" calls updater.action("x").
                nativeResult(id, updater.action(type.substring("update.".length())), null);
                return;
            }
            switch (type) {
                case "start" -> {
                    SharedPreferences pairing = getSharedPreferences("pairing", MODE_PRIVATE);
                    // paired is true whenever a token is stored; thread is the tapped thread, or
                    // empty.
                    nativeResult(id, new JSONObject().put("dark", dark())
                            .put("appearance", AppearancePolicy.normalize(
                                    appearance().getString("mode", "auto")))
                            .put("server", pairing.getString("server", ""))
                            .put("paired", !pairing.getString("token", "").isEmpty())
                            .put("thread", openThread), null);
                    // Cleared after it is handed out, so a later "start" doesn't open the same
                    // thread again.
                    openThread = "";
                }
                case "pair" -> nativeResult(id, pair(payload.getString("server"),
                        payload.getString("token")), null);
                // The command id goes to the relay, which sends the reply itself; nothing is
                // answered here.
                case "relay" -> relay.request(id, payload);
                case "cancel" -> {
                    // The payload's id names the earlier command to stop, which may belong to the
                    // relay or to an attachment operation, so both are told.
                    relay.cancel(payload.getString("id"));
                    AttachmentFeature.get(this).cancel(payload.getString("id"));
                    nativeResult(id, new JSONObject(), null);
                }
                case "draft.load" -> nativeResult(id, new JSONObject(drafts.load()), null);
                case "draft.save" -> nativeResult(id, new JSONObject().put("saved",
                        drafts.save(payload.getLong("profile"), payload.getString("id"),
                                payload.getString("value"))), null);
                case "appearance" -> {
                    String mode = payload.getString("mode");
                    if (!AppearancePolicy.valid(mode)) throw new IllegalArgumentException("外观模式无效。");
                    // commit writes the mode to disk before recreate replaces the activity.
                    appearance().edit().putString("mode", mode).commit();
                    // On the UI thread runOnUiThread runs at once, so this reply reaches the
                    // WebView before recreate destroys the activity.
                    nativeResult(id, new JSONObject().put("appearance", mode), null);
                    recreate();
                }
                case "push.configure" -> {
                    PushFeature.configure(this);
                    nativeResult(id, new JSONObject(), null);
                }
                default -> throw new IllegalArgumentException("暂不支持此操作。");
            }
        } catch (Exception error) {
            nativeResult(id, null, error.getMessage() == null ? "操作失败，请重试。" : error.getMessage());
        }
    }

    /**
     * Saves a new pairing under a new usage profile and notification scope, so drafts,
     * attachments and notifications of the earlier pairing no longer apply.
     */
    private JSONObject pair(String server, String token) throws Exception {
        // PushApi.server checks and returns the server address, and that result is what gets
        // stored and returned.
        server = PushApi.server(server);
        if (!token.matches("[A-Za-z0-9_-]{32,256}"))
            throw new IllegalArgumentException("配对令牌应为 32 到 256 位字母、数字、下划线或连字符。");
        SharedPreferences pairing = getSharedPreferences("pairing", MODE_PRIVATE);
        long profile;
        // getSharedPreferences gives one shared instance per name in a process, so locking it
        // keeps two pairings from reading and raising the same profile number; the first pairing
        // turns 0 into 1.
        synchronized (pairing) {
            profile = pairing.getLong("usage_profile", 0) + 1;
            SharedPreferences.Editor editor = pairing.edit().putString("server", server)
                    .putString("token", token).putLong("usage_profile", profile);
            // The notification scope change goes into the same editor, so it is committed together
            // with the new server and token.
            ThreadNotifications.changePairing(editor);
            if (!editor.commit()) throw new IllegalStateException("配对暂时无法保存。");
        }
        // After the commit the relay is disconnected and the updater told, so neither keeps using
        // the earlier pairing.
        relay.disconnect();
        if (updater != null) updater.pairingServerChanged();
        return new JSONObject().put("server", server).put("profile", profile);
    }
}
