/*
 * A foreground service that uploads pending attachments on one worker thread, waiting 30 seconds
 * after any failed upload before trying again. The atomic running flag allows only one worker at a
 * time. The volatile stopped flag, set on destroy or timeout, ends the loop and stops the worker
 * from relaunching itself. If uploads remain when a worker ends, it re-enters onStartCommand to
 * start another.
 */
package icu.cicilc.codexpocket;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class AttachmentUploadService extends Service {
    private final AtomicBoolean running = new AtomicBoolean();
    private final AtomicInteger latestStartId = new AtomicInteger();
    private volatile boolean stopped;

    @Override public void onCreate() {
        super.onCreate();
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("pocket-uploads", "Pocket 附件上传",
                        NotificationManager.IMPORTANCE_LOW));
        var open = PendingIntent.getActivity(this, 94,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        startForeground(9404, new Notification.Builder(this, "pocket-uploads")
                .setSmallIcon(R.drawable.ic_pocket).setContentTitle("Pocket 正在上传附件")
                .setContentText("上传完成后会自动结束").setContentIntent(open)
                .setOngoing(true).build());
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A start command that arrives while a worker is running only records its id, because
        // compareAndSet fails; the worker stops the service with the latest id.
        latestStartId.accumulateAndGet(startId, Math::max);
        if (running.compareAndSet(false, true)) new Thread(() -> {
            try {
                var feature = AttachmentFeature.get(this);
                while (!stopped && feature.pending()) {
                    try {
                        feature.uploadNext();
                    } catch (Exception deferred) {
                        try { Thread.sleep(30_000); }
                        catch (InterruptedException interrupted) { break; }
                    }
                }
            } finally {
                // Reset first so that the recursive onStartCommand below can win compareAndSet.
                running.set(false);
                if (!stopped && AttachmentFeature.get(this).pending()) {
                    onStartCommand(null, 0, startId);
                } else if (stopSelfResult(latestStartId.get())) {
                    stopForeground(STOP_FOREGROUND_REMOVE);
                }
            }
        }, "pocket-attachment-upload").start();
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        stopped = true;
        AttachmentFeature.get(this).pauseTransfer();
        super.onDestroy();
    }

    /**
     * When the system times out this foreground service, it ends the loop, pauses the transfer and
     * removes the notification.
     */
    @Override public void onTimeout(int startId, int reason) {
        stopped = true;
        AttachmentFeature.get(this).pauseTransfer();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
