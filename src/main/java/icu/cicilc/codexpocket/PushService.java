/*
 * The foreground service behind push. While PushStore says push is eligible, one worker thread
 * asks the paired server for events newer than the last one shown (api/push/events), posts one
 * notification per thread through ThreadNotifications and waits PushPolicy.retryDelay between
 * polls, longer after each failure. A refused pairing (401 or 403) turns push off and ends the
 * service.
 */
package icu.cicilc.codexpocket;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PushService extends Service {
    /**
     * Channel id for per-thread message notifications, created in onCreate.
     */
    static final String MESSAGES = "pocket-messages";
    /**
     * Set by onDestroy and read by the worker thread, hence volatile.
     */
    private volatile boolean stopped;
    /**
     * Created once, so repeated start commands don't start more pollers.
     */
    private Thread worker;

    @Override public void onCreate() {
        super.onCreate();
        var manager = getSystemService(NotificationManager.class);
        // Creating a channel again with an existing id doesn't change it, so this is safe to run
        // on each create; the low-importance channel carries the ongoing notification and the high
        // one carries messages.
        manager.createNotificationChannel(new NotificationChannel("pocket-push", "Pocket 推送连接",
                NotificationManager.IMPORTANCE_MIN));
        manager.createNotificationChannel(new NotificationChannel(MESSAGES, "Pocket 消息",
                NotificationManager.IMPORTANCE_HIGH));
        // The service goes to the foreground as soon as it is created, with an ongoing
        // notification.
        startForeground(9405, new Notification.Builder(this, "pocket-push")
                .setSmallIcon(R.drawable.ic_pocket).setContentTitle("Pocket 推送已开启")
                .setContentText("有新消息时会通知你").setOngoing(true).build());
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (worker == null) {
            worker = new Thread(this::poll, "pocket-push");
            worker.start();
        }
        // The system restarts a sticky service after killing it, and the new instance starts a
        // fresh worker.
        return START_STICKY;
    }

    private void poll() {
        int failures = 0;
        // Each round checks eligibility again, so turning push off or losing notification
        // permission ends the loop.
        while (!stopped && PushStore.eligible(this)) {
            long delay;
            try {
                // No valid pairing token ends the service; an invalid stored server throws instead
                // and is retried like any other failure.
                if (!PushStore.bindPairing(this)) break;
                var prefs = PushStore.prefs(this);
                long lastSeen = prefs.getLong("last_event", 0);
                // Asks only for events after the last one shown, at most MAX_MISSED of them.
                JSONObject answer = PushApi.json(PushApi.http(), PushApi.request(
                        new JSONObject(prefs.getString("pair", "")), "api/push/events?after="
                                + lastSeen + "&limit=" + PushPolicy.MAX_MISSED));
                show(answer.getJSONArray("events"), lastSeen);
                prefs.edit().putString("status", "推送已开启").apply();
                failures = 0;
                // After a successful poll the failure count resets and the wait is the base delay.
                delay = PushPolicy.retryDelay(0);
            } catch (PushApi.AuthException refused) {
                // A refused pairing turns push off and shows the server's message as the status,
                // without any retry.
                PushStore.prefs(this).edit().putBoolean("enabled", false)
                        .putString("status", refused.getMessage()).apply();
                break;
            } catch (Exception error) {
                PushStore.prefs(this).edit().putString("status", "推送暂时无法连接，稍后自动重试").apply();
                // Each failure in a row raises the count passed to retryDelay, so the wait grows.
                delay = PushPolicy.retryDelay(++failures);
            }
            try {
                Thread.sleep(delay);
            } catch (InterruptedException interrupted) {
                // onDestroy interrupts the sleep, which ends the loop at once.
                break;
            }
        }
        // Every way out of the loop removes the ongoing notification and stops the service.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /** One notification per thread, for its newest unseen event, counting the missed ones. */
    private void show(JSONArray events, long lastSeen) throws Exception {
        // Later events overwrite earlier ones per thread. For example, with lastSeen 5 and events
        // 6 on A, 7 on B and 8 on A, A shows event 8 with number 2, B shows event 7 with number 1,
        // and last_event becomes 8.
        Map<String, JSONObject> newest = new LinkedHashMap<>();
        Map<String, Integer> missed = new LinkedHashMap<>();
        long seen = lastSeen;
        for (int index = 0; index < events.length(); index++) {
            JSONObject event = events.getJSONObject(index);
            String thread = ThreadNotifications.threadId(event.optString("thread"));
            // Events already shown or without a usable thread are skipped and don't move the last
            // seen id forward.
            if (!PushPolicy.unseen(event.optLong("id"), lastSeen) || thread.isEmpty()) continue;
            seen = Math.max(seen, event.getLong("id"));
            newest.put(thread, event);
            missed.merge(thread, 1, Integer::sum);
        }
        String scope = ThreadNotifications.scope(this);
        var manager = getSystemService(NotificationManager.class);
        for (var entry : newest.entrySet()) {
            JSONObject event = entry.getValue();
            // The tag combines scope and thread with a fixed id, so a newer notification for a
            // thread replaces the earlier one.
            manager.notify(ThreadNotifications.tag(scope, entry.getKey()), ThreadNotifications.MESSAGE_ID,
                    new Notification.Builder(this, MESSAGES).setSmallIcon(R.drawable.ic_pocket)
                            .setContentTitle(PushPolicy.bounded(event.optString("title", "Codex"), 80))
                            .setContentText(PushPolicy.bounded(event.optString("body"), 240))
                            .setNumber(Math.min(missed.get(entry.getKey()), PushPolicy.MAX_MISSED))
                            .setContentIntent(ThreadNotifications.open(this, scope, entry.getKey(),
                                    event.getLong("id")))
                            .setAutoCancel(true).build());
        }
        // Saved only after every notify call, so if showing fails the poll's catch retries and the
        // same events are fetched again.
        PushStore.prefs(this).edit().putLong("last_event", seen).apply();
    }

    @Override public void onDestroy() {
        stopped = true;
        if (worker != null) worker.interrupt();
        super.onDestroy();
    }

    /**
     * Binding is not supported; the service is only started.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
