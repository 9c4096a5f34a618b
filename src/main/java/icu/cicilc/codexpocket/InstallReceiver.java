/*
 * Handles the install result broadcast for the update session whose id is saved in the "updates"
 * preferences, and ignores other actions and stale sessions. A pending user confirmation is
 * launched only when the main activity is in the foreground; otherwise the session is abandoned
 * and reported like a cancel. After that, and for every other status, it picks a message, deletes
 * the cached update files, clears the session keys, stores the message and notifies the activity.
 */
package icu.cicilc.codexpocket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.File;

/** Receives PackageInstaller's result for the pending update session. */
public final class InstallReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (!(context.getPackageName() + ".INSTALL_RESULT").equals(intent.getAction())) return;
        var preferences = context.getSharedPreferences("updates", Context.MODE_PRIVATE);
        int session = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        // The two defaults differ (-1 and -2), so a missing extra never matches a missing stored
        // session.
        if (session < 0 || session != preferences.getInt("session", -2)) return;

        int status = intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            var activity = MainActivity.current();
            if (confirm != null && activity != null && activity.isForeground()) {
                try {
                    activity.startActivity(confirm);
                    // Returning here leaves the session, preferences and cache untouched until the
                    // installer reports again.
                    return;
                } catch (Exception unavailable) {
                }
            }
            try {
                context.getPackageManager().getPackageInstaller().abandonSession(session);
            } catch (Exception alreadyFinished) {
            }
        }
        String message = status == PackageInstaller.STATUS_SUCCESS
                ? "更新已完成，旧安装包已清理。"
                : (status == PackageInstaller.STATUS_FAILURE_ABORTED
                || status == PackageInstaller.STATUS_PENDING_USER_ACTION
                        ? "已取消安装，安装包缓存已清理。"
                        : "更新未安装，安装包缓存已清理。可以重新检查更新。");
        try {
            UpdatePolicy.clean(new File(context.getCacheDir(), "updates"), null);
        } catch (Exception storage) {
            message = "安装过程已结束，缓存将在下次打开时清理。";
        }
        preferences.edit()
                .remove("session").remove("sessionTime").remove("download")
                .putString("result", message).apply();
        var activity = MainActivity.current();
        if (activity != null) activity.installFinished();
    }
}
