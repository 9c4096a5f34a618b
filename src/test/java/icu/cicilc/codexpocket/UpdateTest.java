/*
 * Runs the updater through the activity. Resuming after launch reports a newer release,
 * update.download leaves a finished APK in the cache updates folder, and update.install either
 * opens the unknown-sources setting or hands a content URI to the system installer and finishes.
 * Other cases cover leaving before a queued task runs, a differently signed APK, an install result
 * applied once and only for the stored session, what the APK provider serves, and when release
 * notes are due. The assertThrows helper here also serves the other test classes.
 */
package icu.cicilc.codexpocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.provider.Settings;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

public class UpdateTest extends Harness {
    /**
     * Launches, waits for the resume check to report a release, then downloads it. The .apk for
     * code 64 must exist afterwards, with no .part file left.
     */
    private MainActivity downloaded() throws Exception {
        MainActivity activity = launch(null);
        // onResume asked the update server; the stand-in offers version 2.5.
        await(() -> scriptSeen("\"status\":\"available\""));
        JSONObject state = command(activity, "update.state", "{}").getJSONObject(1);
        assertEquals("2.5", state.getString("version"));
        assertEquals(64, state.getLong("versionCode"));
        command(activity, "update.download", "{}");
        await(() -> scriptSeen("\"status\":\"ready\""));
        assertTrue(new File(activity.getCacheDir(), "updates/pocket-update-64.apk").isFile());
        assertFalse(new File(activity.getCacheDir(), "updates/pocket-update-64.part").exists());
        return activity;
    }

    @Test public void aReleaseDownloadsAndIsHandedToTheSystemInstaller() throws Exception {
        MainActivity activity = downloaded();
        // Without install permission the system setting for this package opens.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        assertEquals("permission", command(activity, "update.install", "{}").getJSONObject(1).getString("status"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:icu.cicilc.codexpocket", settings.getDataString());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        // After a pause and resume with the permission now granted, the status is still ready, so
        // the download survives the round trip.
        assertEquals("ready", command(activity, "update.state", "{}").getJSONObject(1).getString("status"));
        command(activity, "update.install", "{}");
        // A successful hand-off finishes the activity. The started intent views the APK through
        // the provider URI with read access granted, and externalCode records 64.
        await(activity::isFinishing);
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("content://icu.cicilc.codexpocket.updates/apk/pocket-update-64.apk", installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(64, activity.getSharedPreferences("updates", Context.MODE_PRIVATE).getLong("externalCode", 0));
        // The system installer replaces the app with 2.5; the next start says so, once.
        PackageInfo installed = shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName());
        installed.setLongVersionCode(64);
        installed.versionName = "2.5";
        // The first launch at version 64 reports completion. After the recorded scripts are
        // cleared, a second launch only says it is up to date, so the notice appears once.
        launch(null);
        await(() -> scriptSeen("更新已完成，旧安装包已清理。"));
        RecordingWebView.SCRIPTS.clear();
        launch(null);
        await(() -> scriptSeen("已经是最新版本。"));
        assertFalse(scriptSeen("更新已完成"));
    }

    @Test public void leavingBeforeAQueuedTaskRunsLeavesTheUpdaterFree() throws Exception {
        MainActivity activity = launch(null);
        await(() -> scriptSeen("\"status\":\"available\""));
        // The private updater field is read by reflection so the test can synchronize on that same
        // object.
        Field field = MainActivity.class.getDeclaredField("updater");
        field.setAccessible(true);
        PocketUpdater updater = (PocketUpdater) field.get(activity);
        for (String type : new String[] {"download", "check", "join-beta"}) {
            // Holding the updater keeps the worker waiting, so the app is left before the task runs.
            synchronized (updater) {
                updater.resumed();
                command(activity, "update." + type, "{}");
                // Scripts are cleared while the lock is still held, so an error seen later must
                // come from this task running after the pause.
                RecordingWebView.SCRIPTS.clear();
                controller.pause();
            }
            // Releasing the lock lets the worker run, which must end in an error status, and the
            // resume readies the activity for the next task type.
            await(() -> scriptSeen("\"status\":\"error\""));
            controller.resume();
        }
    }

    @Test public void anApkFromAnotherSignerIsNotHandedToTheInstaller() throws Exception {
        MainActivity activity = downloaded();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // signUpdate makes the downloaded APK look signed by another key. Install must then report
        // the mismatch, start nothing, keep the activity and never write externalCode.
        signUpdate(new Signature(new byte[] {1, 2, 3}));
        command(activity, "update.install", "{}");
        await(() -> scriptSeen("安装包签名不匹配，已拒绝安装"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        assertFalse(activity.getSharedPreferences("updates", Context.MODE_PRIVATE).contains("externalCode"));
    }

    @Test public void theInstallResultReachesThePageOnce() throws Exception {
        MainActivity activity = launch(null);
        // The stored session 7 matches the broadcast's EXTRA_SESSION_ID, so the success message
        // reaches the page and the stored session is removed.
        activity.getSharedPreferences("updates", Context.MODE_PRIVATE).edit().putInt("session", 7).commit();
        Intent result = new Intent(activity.getPackageName() + ".INSTALL_RESULT").setPackage(activity.getPackageName())
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, 7)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
        activity.sendBroadcast(result);
        await(() -> scriptSeen("更新已完成，旧安装包已清理。"));
        assertFalse(activity.getSharedPreferences("updates", Context.MODE_PRIVATE).contains("session"));
        // A stale session is ignored.
        activity.getSharedPreferences("updates", Context.MODE_PRIVATE).edit().putInt("session", 8).commit();
        // onReceive is called directly with the result for session 7, and the stored 8 must
        // remain.
        new InstallReceiver().onReceive(activity, result);
        assertEquals(8, activity.getSharedPreferences("updates", Context.MODE_PRIVATE).getInt("session", 0));
    }

    @Test public void theProviderServesOnlyTheDownloadedApk() throws Exception {
        MainActivity activity = launch(null);
        File apk = new File(activity.getCacheDir(), "updates/pocket-update-64.apk");
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        // uri maps a file in the cache updates folder to the provider's authority under apk, and
        // the resolver reads back the same bytes with the APK MIME type.
        var uri = UpdateApkProvider.uri(activity, apk);
        assertEquals("content://icu.cicilc.codexpocket.updates/apk/pocket-update-64.apk", uri.toString());
        try (var input = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(new byte[] {1, 2, 3}, input.readAllBytes());
        }
        assertEquals(UpdateApkProvider.MIME, activity.getContentResolver().getType(uri));
        File outside = new File(activity.getCacheDir(), "pocket-update-64.apk");
        Files.write(outside.toPath(), new byte[] {1});
        // A file of the same name outside updates, or one with a zero-padded code, gets no URI.
        assertThrows(() -> UpdateApkProvider.uri(activity, outside));
        assertThrows(() -> UpdateApkProvider.uri(activity, new File(apk.getParentFile(), "pocket-update-064.apk")));
    }

    @Test public void releaseNotesAreDueOnlyAfterAnUpgradeAndDismissOnce() throws Exception {
        MainActivity activity = launch(null);
        // On a fresh launch nothing is pending, yet dismissing still answers saved true.
        JSONObject notes = command(activity, "update.release-notes", "{}").getJSONObject(1);
        assertFalse(notes.getBoolean("pending"));
        assertTrue(command(activity, "update.dismiss-notes", "{}").getJSONObject(1).getBoolean("saved"));
        // pending holds after a code rise, fails when code and name are unchanged with the flag
        // true, and holds against a stored code of 0 with an empty name.
        assertTrue(ReleaseNotesPolicy.pending(64, "2.5", 63, "2.4", false));
        assertFalse(ReleaseNotesPolicy.pending(63, "2.4", 63, "2.4", true));
        assertTrue(ReleaseNotesPolicy.pending(63, "2.4", 0, "", true));
        // With no stored value, 20 gives 16 and 1 gives 0 rather than a negative number. A stored
        // nonzero value such as 5 is returned as it is.
        assertEquals(16, ReleaseNotesPolicy.previous(20, 0));
        assertEquals(0, ReleaseNotesPolicy.previous(1, 0));
        assertEquals(5, ReleaseNotesPolicy.previous(20, 5));
    }

    interface Failing { void run() throws Exception; }

    /**
     * Passes when the call throws any Exception and fails with AssertionError when it returns. An
     * Error thrown by the call is not caught, so it fails the test as well.
     */
    static void assertThrows(Failing call) {
        try {
            call.run();
        } catch (Exception expected) {
            return;
        }
        throw new AssertionError("no exception");
    }
}
