/*
 * Drives the push toggle from the main activity. Enabling binds the current pairing, stores
 * "enabled", asks for notification permission or opens notification settings as needed, then
 * starts PushService in the foreground. Disabling clears the flag, records a status and stops the
 * service. resume restarts the service when PushStore reports push as eligible and notifications
 * are still allowed; permissionResult routes the permission outcome to resume or disable.
 */
package icu.cicilc.codexpocket;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

final class PushFeature {
    /**
     * The request code that permissionResult checks to recognise its own permission request.
     */
    static final int PERMISSION = 1313;

    static void disable(Context context) {
        PushStore.prefs(context).edit().putBoolean("enabled", false)
                .putString("status", "推送已关闭").apply();
        context.stopService(new Intent(context, PushService.class));
    }

    static void resume(MainActivity activity) {
        if (!PushStore.eligible(activity)) return;
        try {
            if (!PushStore.bindPairing(activity) || !permitted(activity)) return;
            start(activity);
        } catch (Exception ignore) {
            // An exception from bindPairing turns push off instead of leaving it enabled.
            disable(activity);
        }
    }

    /**
     * True only when notifications are allowed at both levels: the POST_NOTIFICATIONS runtime
     * permission, which is checked from Android 13 on, and the app-wide notification switch.
     */
    static boolean permitted(Context context) {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED)
                && context.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    /**
     * startForegroundService can throw when the system forbids the start. The failure is recorded
     * as a status instead of crashing the caller.
     */
    static void start(Context context) {
        try {
            context.startForegroundService(new Intent(context, PushService.class));
        } catch (RuntimeException ignore) {
            // Settings may still hold the toggle; a later foreground resume can start safely.
            PushStore.prefs(context).edit()
                    .putString("status", "系统暂停了推送，请打开应用重试").apply();
        }
    }

    private static void enable(MainActivity activity) {
        try {
            if (!PushStore.bindPairing(activity)) {
                Toast.makeText(activity, "请先完成电脑配对，再开启推送。", Toast.LENGTH_LONG).show();
                return;
            }
        } catch (Exception ignore) {
            Toast.makeText(activity, "无法读取配对，请重新打开应用。", Toast.LENGTH_LONG).show();
            return;
        }
        // The flag is saved before the permission prompt, so a granted result starts the service
        // through resume and a denial clears the flag through disable.
        PushStore.prefs(activity).edit().putBoolean("enabled", true).apply();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{
                    android.Manifest.permission.POST_NOTIFICATIONS}, PERMISSION);
            return;
        }
        // The permission is granted but notifications are blocked in system settings, so the user
        // is sent to this app's notification settings and the service is not started. A later
        // resume starts it once notifications are allowed.
        if (!permitted(activity)) {
            settings(activity, Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            return;
        }
        start(activity);
        Toast.makeText(activity, "Pocket 推送已开启，聊天同步仍在后台暂停。",
                Toast.LENGTH_LONG).show();
    }

    static void permissionResult(MainActivity activity, int request, int[] results) {
        if (request != PERMISSION) return;
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            resume(activity);
        } else {
            disable(activity);
            Toast.makeText(activity, "未允许通知，推送保持关闭。", Toast.LENGTH_LONG).show();
        }
    }

    private static void settings(MainActivity activity, String action) {
        try {
            var intent = new Intent(action);
            // Only the notification settings screen gets the package extra; the battery
            // optimisation screen is opened without it.
            if (action.equals(Settings.ACTION_APP_NOTIFICATION_SETTINGS))
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            activity.startActivity(intent);
        } catch (RuntimeException ignore) {
            Toast.makeText(activity, "请在系统设置中管理本应用的通知与后台权限。",
                    Toast.LENGTH_LONG).show();
        }
    }

    static void configure(MainActivity activity) {
        try {
            // Refreshes the binding before "enabled" is read, so an unreadable pairing disables
            // push and the dialog then offers to enable it.
            PushStore.bindPairing(activity);
        } catch (Exception ignore) {
            disable(activity);
        }
        boolean enabled = PushStore.prefs(activity).getBoolean("enabled", false);
        new android.app.AlertDialog.Builder(activity.dialogContext())
                .setTitle("Pocket 消息推送")
                .setMessage("只接收当前配对电脑的通知，无需 Gotify 账号。"
                        + "开启后保留轻量推送连接；聊天在后台暂停，5 分钟后结束。\n\n"
                        + PushStore.prefs(activity).getString("status", "尚未开启"))
                .setPositiveButton(enabled ? "暂停推送" : "开启推送", (dialog, which) -> {
                    // enabled was captured when the dialog was built, so the button acts on the
                    // state that was shown.
                    if (enabled) disable(activity);
                    else enable(activity);
                })
                .setNeutralButton("系统设置", (dialog, which) -> new android.app
                        .AlertDialog.Builder(activity.dialogContext())
                        .setTitle("通知与后台运行")
                        .setItems(new String[]{"系统通知设置", "后台运行设置"}, (menu, item) ->
                                settings(activity, item == 0
                                        ? Settings.ACTION_APP_NOTIFICATION_SETTINGS
                                        : Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                        .setNegativeButton("关闭", null).show())
                .setNegativeButton("关闭", null).show();
    }
}
