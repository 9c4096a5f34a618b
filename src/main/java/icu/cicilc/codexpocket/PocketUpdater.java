/*
 * Checks an update manifest for a newer build of this app, downloads the APK into a cache folder,
 * verifies its size, hash, package identity and signing certificates, and hands it to the system
 * installer. Network and file work runs on one single-thread executor. The entry points (action,
 * cancel, resumed, pairingServerChanged) lock the instance and push a JSON snapshot of status,
 * message and progress to the activity. A generation counter is bumped whenever a new operation
 * starts, and background steps compare their captured value against it, so stale work stops or its
 * updates are dropped. SharedPreferences keep the channel, a finished download's manifest and
 * markers of a handed-off install across restarts.
 */
package icu.cicilc.codexpocket;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class PocketUpdater {
    private static final String UPDATE_MANIFEST_URL = "https://updates.example/codex-pocket/updates/latest.json";

    private final MainActivity activity;
    private final SharedPreferences preferences;
    private final File cache;
    private final long currentCode;
    private final String currentVersion;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Bumped by each check, download, install, cancel, clear, channel switch and server change;
     * set() drops updates carrying an older value, and read and copy loops poll it so they can
     * abort.
     */
    private final AtomicInteger generation = new AtomicInteger();
    /**
     * check() records every attempt here, and resumed() asks it whether an automatic check is due,
     * given the elapsed time, whether the app is in the foreground and whether a check is blocked.
     */
    private final UpdateCheckGate checkGate = new UpdateCheckGate();
    private final boolean upgradedInstall;
    private final String legacyChannel;
    /**
     * The release currently offered or downloaded, or null when there is nothing to download or
     * install; it is written from both the worker and caller threads, hence volatile.
     */
    private volatile ReleaseInfo release;
    /**
     * Held so closeConnection() can disconnect from another thread, which makes a blocking read on
     * the worker fail during cancel or a server change.
     */
    private volatile HttpsURLConnection connection;
    private volatile String selectedChannel;
    /**
     * These three fields are read and written only inside synchronized methods (set, state, busy
     * and the public entry points).
     */
    private String status = "idle";
    private String message = "点击检查更新，查看是否有新版本。";
    private int progress;

    /**
     * Throws if the cache folder can't be created or the package info can't be read, so callers
     * get no half-built updater.
     */
    PocketUpdater(MainActivity activity) throws Exception {
        this.activity = activity;
        preferences = activity.getSharedPreferences("updates", Context.MODE_PRIVATE);
        cache = new File(activity.getCacheDir(), "updates");
        if (!cache.isDirectory() && !cache.mkdirs()) throw new IOException("无法创建安装包缓存");
        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        currentCode = info.getLongVersionCode();
        currentVersion = info.versionName;
        String installedChannel = preferences.getString("installedChannel", "");
        SharedPreferences notes = activity.getSharedPreferences("release_notes", Context.MODE_PRIVATE);
        // True only when the package was updated after its first install, which separates upgrades
        // from fresh installs.
        upgradedInstall = info.lastUpdateTime > info.firstInstallTime;
        legacyChannel = installedChannel.isEmpty() ? "stable" : installedChannel;
        // On a fresh install with no record yet, the current build is stored as already seen, so
        // release-notes state starts from this build.
        if (!notes.contains("seenCode") && !upgradedInstall) {
            notes.edit().putLong("seenCode", currentCode).putString("seenChannel", "stable").apply();
        }
        selectedChannel = preferences.getString("channel", "stable");
        // Any stored value other than "beta", including a missing one, is normalized to "stable"
        // and written back.
        if (!selectedChannel.equals("beta")) selectedChannel = "stable";
        preferences.edit().putString("installedChannel", "stable").putString("channel", selectedChannel).apply();
        // Startup task: restores a finished download, cleans the cache, settles the outcome of an
        // earlier hand-off to the system installer and abandons stray installer sessions.
        worker.execute(() -> {
            try {
                File prepared = null;
                String savedJson = preferences.getString("download", "");
                long externalCode = preferences.getLong("externalCode", 0);
                long externalAt = preferences.getLong("externalTime", 0);
                // A hand-off counts as done once the running build reaches the recorded code
                // (externalCode 42, currentCode 42 → succeeded), and as abandoned once more than
                // 24 h (86,400,000 ms) have passed since it was recorded.
                boolean externalSucceeded = externalCode > 0 && currentCode >= externalCode;
                boolean externalAbandoned = externalAt > 0
                        && System.currentTimeMillis() - externalAt > 24 * 60 * 60_000;
                if (!externalSucceeded && !externalAbandoned && !savedJson.isEmpty()
                        && !manifestUrl().isEmpty()) {
                    try {
                        JSONObject json = new JSONObject(savedJson);
                        String savedChannel = UpdateChannel.valid(json.optString("channel", "stable"));
                        // A saved beta download is restored only while beta is still selected; a
                        // saved stable download is restored on either channel.
                        if (selectedChannel.equals("beta") || savedChannel.equals("stable")) {
                            release = new ReleaseInfo(json, manifestUrl(savedChannel),
                                    activity.getPackageName(), currentCode, "stable", savedChannel);
                            prepared = apk(release);
                            // Only presence and exact byte length are checked here; install() runs
                            // verifyFile() for the full hash and signature check before handing
                            // the file off.
                            if (prepared.isFile() && prepared.length() == release.size) {
                                set(generation.get(), "ready", "安装包已下载，可以继续安装。", 100);
                            } else {
                                release = null;
                                prepared = null;
                            }
                        }
                    } catch (Exception ignored) {
                        release = null;
                    }
                }
                // Cleanup receives the restored APK, or null when nothing was restored.
                UpdatePolicy.clean(cache, prepared);
                // Dropping the saved manifest when nothing was restored stops later restarts from
                // trying the same missing file again.
                if (prepared == null) preferences.edit().remove("download").apply();
                // Clearing the markers makes the "completed" or "cleaned" message appear only
                // once.
                if (externalSucceeded || externalAbandoned) {
                    preferences.edit().remove("externalCode").remove("externalTime").apply();
                    release = null;
                    set(generation.get(), "idle", externalSucceeded
                            ? "更新已完成，旧安装包已清理。"
                            : "旧安装缓存已清理，可以重新检查更新。", 0);
                }
                long now = System.currentTimeMillis();
                PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
                // Abandons this app's own sessions that aren't the recorded session id, and all of
                // them once the recorded time is over 24 h old; with no stored id (-1) or time
                // (0), every matching session is abandoned.
                for (PackageInstaller.SessionInfo session : installer.getMySessions()) {
                    if (activity.getPackageName().equals(session.getAppPackageName())
                            && (session.getSessionId() != preferences.getInt("session", -1)
                            || now - preferences.getLong("sessionTime", 0) > 24 * 60 * 60_000)) {
                        installer.abandonSession(session.getSessionId());
                    }
                }
                showInstallResult();
            } catch (Exception e) {
                set(generation.get(), "error", "安装包缓存检查失败，可点击清理后重试。", 0);
            }
        });
    }

    /**
     * An empty result means no manifest address is available; check() and resumed() treat that as
     * unconfigured.
     */
    String manifestUrl() {
        return manifestUrl(selectedChannel);
    }

    private String manifestUrl(String updateChannel) {
        if (!UPDATE_MANIFEST_URL.isEmpty()) return UpdateChannel.manifest(UPDATE_MANIFEST_URL, updateChannel);
        // Without a built-in address, the manifest lives on the paired server.
        SharedPreferences pairing = activity.getSharedPreferences("pairing", Context.MODE_PRIVATE);
        String server = pairing.getString("server", "");
        // The suffix is appended directly, so the stored server address must already end with a
        // slash.
        String derived = server.isEmpty() ? "" : server + "updates/latest.json";
        return UpdateChannel.manifest(derived, updateChannel);
    }

    /**
     * Names are keyed by versionCode, e.g. code 42 gives pocket-update-42.apk and
     * pocket-update-42.part; download() writes the .part file and renames it to .apk only after
     * verification.
     */
    private File apk(ReleaseInfo info) { return new File(cache, "pocket-update-" + info.code + ".apk"); }
    private File partial(ReleaseInfo info) { return new File(cache, "pocket-update-" + info.code + ".part"); }

    /**
     * downloadPage is the stable manifest address with its trailing "updates/latest.json" removed,
     * and it is added only when that suffix is present; JSON errors leave a partial object instead
     * of throwing.
     */
    synchronized JSONObject state() {
        JSONObject value = new JSONObject();
        try {
            String allUpdates = manifestUrl("stable");
            if (allUpdates.endsWith("updates/latest.json"))
                value.put("downloadPage", allUpdates.substring(0,
                        allUpdates.length() - "updates/latest.json".length()));
            value.put("status", status).put("message", message).put("progress", progress)
                    .put("current", currentVersion).put("currentCode", currentCode);
            value.put("channel", selectedChannel).put("installedChannel", "stable")
                    .put("pushAvailable", true);
            // Release details are left out once the status says the installed build is current.
            if (release != null && !status.equals("latest")) {
                value.put("version", release.version).put("versionCode", release.code)
                        .put("notes", release.notes);
            }
        } catch (Exception ignored) {
        }
        return value;
    }

    /**
     * Updates from a superseded operation are silently ignored; accepted ones are pushed to the
     * activity at once, from whichever thread called.
     */
    private synchronized void set(int expected, String nextStatus, String nextMessage, int nextProgress) {
        if (expected != generation.get()) return;
        status = nextStatus;
        message = nextMessage;
        progress = nextProgress;
        activity.updateEvent(state());
    }

    /**
     * Only these four statuses block new work; "ready", "permission", "error", "cancelled" and
     * "idle" do not.
     */
    private synchronized boolean busy() {
        return Arrays.asList("checking", "downloading", "verifying", "installing")
                .contains(status);
    }

    /**
     * previousCode and pending come from ReleaseNotesPolicy, using the last seen code and channel;
     * with no stored channel it falls back to the channel recorded before this version.
     */
    private JSONObject releaseNotesState() {
        JSONObject value = new JSONObject();
        SharedPreferences notes = activity.getSharedPreferences("release_notes", Context.MODE_PRIVATE);
        long lastCode = notes.getLong("seenCode", 0);
        String lastChannel = notes.getString("seenChannel", legacyChannel);
        try {
            value.put("code", currentCode).put("version", currentVersion).put("channel", "stable")
                    .put("previousCode", ReleaseNotesPolicy.previous(currentCode, lastCode))
                    .put("previousChannel", lastChannel)
                    .put("pending", ReleaseNotesPolicy.pending(currentCode, "stable",
                            lastCode, lastChannel, upgradedInstall));
        } catch (Exception ignored) {
        }
        return value;
    }

    /**
     * Notes, state, channel switch, cancel and clear are handled even while busy; check, download
     * and install run only when not busy, and download and install also need a known release.
     */
    synchronized JSONObject action(String type) {
        if (type.equals("release-notes")) return releaseNotesState();
        if (type.equals("dismiss-notes")) {
            // commit() writes synchronously, so its result can be reported back as "saved".
            boolean saved = activity.getSharedPreferences("release_notes", Context.MODE_PRIVATE)
                    .edit().putLong("seenCode", currentCode).putString("seenChannel", "stable")
                    .commit();
            JSONObject value = releaseNotesState();
            try { value.put("saved", saved); } catch (Exception ignored) {}
            return value;
        }
        if (type.equals("state")) return state();
        if (type.equals("join-beta") || type.equals("leave-beta")) {
            // A switch is refused while the installer is being opened; otherwise the running work
            // is cancelled and the saved download is forgotten, because it may belong to the other
            // channel.
            if (status.equals("installing")) return state();
            cancel();
            int expected = generation.incrementAndGet();
            selectedChannel = type.equals("join-beta") ? "beta" : "stable";
            preferences.edit().putString("channel", selectedChannel).remove("download").apply();
            release = null;
            set(expected, "checking", "正在切换更新通道…", 0);
            worker.execute(() -> {
                try { UpdatePolicy.clean(cache, null); } catch (Exception e) {
                    set(expected, "error", "请清理安装包缓存后重试。", 0);
                    return;
                }
                // The lock is taken again so the generation and foreground checks and check(true)
                // happen together; check(true) starts the download automatically if a release is
                // found.
                synchronized (PocketUpdater.this) {
                    if (expected == generation.get() && activity.isForeground()) {
                        check(true);
                    } else {
                        set(expected, "error", "无法检查更新，请稍后重试。", 0);
                    }
                }
            });
            return state();
        }
        if (type.equals("cancel")) {
            cancel();
            return state();
        }
        if (type.equals("clear")) {
            // Bumping the generation after cancelling makes any queued task from the cancelled
            // operation discard its status updates.
            if (busy()) cancel();
            int expected = generation.incrementAndGet();
            worker.execute(() -> {
                try {
                    UpdatePolicy.clean(cache, null);
                    release = null;
                    preferences.edit().remove("download").apply();
                    set(expected, "idle", "安装包缓存已清理。", 0);
                } catch (Exception e) {
                    set(expected, "error", "缓存清理失败，请重试。", 0);
                }
            });
            return state();
        }
        // Prevents starting a second check, download or install while one is running.
        if (busy()) return state();
        if (type.equals("check")) check();
        else if (type.equals("download") && release != null) download();
        else if (type.equals("install") && release != null) install();
        return state();
    }

    /**
     * The connection is stored before connecting so cancel can disconnect it mid-request;
     * redirects are not followed, so a 3xx answer fails like any other code except 200, and 404
     * gets its own message. An unencoded body is requested so the declared length can be compared
     * with the expected APK size.
     */
    private HttpsURLConnection open(String address) throws Exception {
        UpdatePolicy.https(address);
        HttpsURLConnection opened = (HttpsURLConnection) new URL(address).openConnection();
        connection = opened;
        opened.setInstanceFollowRedirects(false);
        opened.setConnectTimeout(15_000);
        opened.setReadTimeout(20_000);
        opened.setUseCaches(false);
        opened.setRequestProperty("Accept-Encoding", "identity");
        opened.setRequestProperty("User-Agent", "CodexPocket/" + currentVersion);
        int response = opened.getResponseCode();
        if (response != HttpURLConnection.HTTP_OK)
            throw new IOException(response == 404 ? "尚未发布新版本" : "更新服务器暂时不可用");
        return opened;
    }

    /**
     * Reads at most 64 KiB, aborts with InterruptedIOException when the generation moves on, then
     * requires schema_version 1, this app's package id and a channel and version name accepted by
     * UpdateChannel.validate; the connection is closed in every case.
     */
    private JSONObject readManifest(int expected, String updateChannel) throws Exception {
        try (InputStream input = open(manifestUrl(updateChannel)).getInputStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (expected != generation.get()) throw new InterruptedIOException();
                // For example, with 63,000 bytes already buffered, a further 4,096-byte chunk
                // would reach 67,096 and the read fails.
                if (output.size() + count > 65_536) throw new IOException("更新信息过大");
                output.write(buffer, 0, count);
            }
            JSONObject json = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
            if (json.getInt("schema_version") != 1
                    || !activity.getPackageName().equals(json.getString("package_id")))
                throw new IOException("更新信息与本应用不匹配");
            UpdateChannel.validate(updateChannel, json.optString("channel", "stable"),
                    json.getString("version_name"));
            return json;
        } finally {
            closeConnection();
        }
    }

    private void check() { check(false); }

    /**
     * With beta selected, both the stable and beta manifests are fetched; a failure on one channel
     * is remembered but doesn't stop the other from being read.
     */
    private void check(boolean downloadAfter) {
        checkGate.record(SystemClock.elapsedRealtime());
        int expected = generation.incrementAndGet();
        String channel = selectedChannel;
        if (manifestUrl(channel).isEmpty()) {
            set(expected, "unconfigured", "尚未配置更新地址，正式版发布后即可使用。", 0);
            return;
        }
        set(expected, "checking", "正在检查更新…", 0);
        worker.execute(() -> {
            try {
                if (expected != generation.get() || !activity.isForeground())
                    throw new InterruptedIOException();
                Map<String, JSONObject> manifests = new HashMap<>();
                Map<String, ReleaseInfo> releases = new HashMap<>();
                Exception lastError = null;
                for (String type : channel.equals("beta")
                        ? new String[]{"stable", "beta"} : new String[]{"stable"}) {
                    if (expected != generation.get() || !activity.isForeground())
                        throw new InterruptedIOException();
                    try {
                        JSONObject manifest = readManifest(expected, type);
                        // releases holds only manifests whose code UpdateChannel.offered accepts
                        // as an update, while manifests holds every manifest that was read, so the
                        // newest-channel choice can see builds that aren't offered.
                        if (UpdateChannel.offered(manifest.getLong("version_code"),
                                currentCode, "stable", type)) {
                            releases.put(type, new ReleaseInfo(manifest, manifestUrl(type),
                                    activity.getPackageName(), currentCode, "stable", type));
                        }
                        manifests.put(type, manifest);
                    } catch (Exception error) {
                        lastError = error;
                    }
                }
                if (expected != generation.get() || !activity.isForeground())
                    throw new InterruptedIOException();
                // A channel whose manifest couldn't be read is passed as code -1.
                String newestChannel = UpdateChannel.newest(channel,
                        manifests.containsKey("stable") ? manifests.get("stable").getLong("version_code"): -1,
                        manifests.containsKey("beta") ? manifests.get("beta").getLong("version_code"): -1);
                ReleaseInfo available = releases.get(newestChannel);
                // The error is raised only when no manifest could be read at all.
                if (manifests.isEmpty() && lastError != null) throw lastError;
                JSONObject latest = manifests.get(newestChannel);
                // When UpdateChannel.waitingForStable holds for the chosen manifest and the
                // installed build, the current build is kept and any cached download is discarded.
                if (UpdateChannel.waitingForStable(latest.getLong("version_code"),
                        currentCode, "stable", channel)) {
                    UpdatePolicy.clean(cache, null);
                    release = null;
                    preferences.edit().remove("download").apply();
                    set(expected, "latest", "已退出 Beta，保留当前版本；下一正式版发布后会提示更新。", 0);
                    return;
                }
                if (available == null) {
                    UpdatePolicy.clean(cache, null);
                    release = null;
                    preferences.edit().remove("download").apply();
                    set(expected, "latest", "已经是最新版本。", 0);
                    return;
                }
                if (expected != generation.get()) return;
                release = available;
                File prepared = apk(available);
                // An APK of the right size already in the cache is reused, but only after a full
                // hash and signature check; a failed check goes to the error path.
                if (prepared.isFile() && prepared.length() == available.size) {
                    verifyFile(prepared, available, expected);
                    set(expected, "ready", "新版本已下载，可以安装。", 100);
                } else {
                    set(expected, "available", "安装包已就绪，可下载安装。", 0);
                    // Automatic download happens only for check(true) from a channel switch, and
                    // the conditions are checked again under the lock.
                    synchronized (PocketUpdater.this) {
                        if (downloadAfter && expected == generation.get() && activity.isForeground()) {
                            download();
                        }
                    }
                }
            } catch (Exception error) {
                set(expected, "error", friendly(error, "无法检查更新，请稍后重试。"), 0);
            } finally {
                closeConnection();
            }
        });
    }

    /**
     * The release is captured at call time, so later changes to the field don't affect this task;
     * the cache and saved manifest are cleared before fetching.
     */
    private void download() {
        int expected = generation.incrementAndGet();
        ReleaseInfo wanted = release;
        set(expected, "downloading", "正在下载 0%", 0);
        worker.execute(() -> {
            File temporary = partial(wanted);
            try {
                if (expected != generation.get() || !activity.isForeground())
                    throw new InterruptedIOException();
                UpdatePolicy.clean(cache, null);
                preferences.edit().remove("download").apply();
                HttpsURLConnection opened = open(wanted.url);
                long declared = opened.getContentLengthLong();
                // A missing length (-1) is accepted and left to copyVerified, which receives the
                // expected size and hash.
                if (declared >= 0 && declared != wanted.size) throw new IOException("安装包大小不匹配");
                // A one-element array lets the callback remember the last percent, so the UI is
                // updated only when the whole percent changes, at most 101 times; e.g. 2,550,000
                // of 10,000,000 bytes gives 25%.
                int[] lastPercent = new int[]{-1};
                try (InputStream input = opened.getInputStream();
                     FileOutputStream output = new FileOutputStream(temporary)) {
                    UpdatePolicy.copyVerified(input, output, wanted.size, wanted.hash,
                            () -> expected != generation.get(), written -> {
                                int percent = (int) (written * 100 / wanted.size);
                                if (percent != lastPercent[0]) {
                                    lastPercent[0] = percent;
                                    set(expected, "downloading", "正在下载 " + percent + "%", percent);
                                }
                            });
                    // Syncing before verification and rename makes sure the bytes are on disk
                    // before the file is treated as complete.
                    output.getFD().sync();
                }
                set(expected, "verifying", "正在校验安装包…", 100);
                verifyPackage(temporary, wanted);
                if (expected != generation.get()) return;
                // The saved manifest is written only after the rename, so startup restore never
                // points at an unverified or partial file.
                if (!temporary.renameTo(apk(wanted))) throw new IOException("无法保存安装包");
                preferences.edit().putString("download", wanted.json.toString()).apply();
                set(expected, "ready", "下载完成，可以安装。", 100);
            } catch (Exception error) {
                set(expected, "error", friendly(error, "下载失败，请重试。"), 0);
            } finally {
                // Removes the .part file after failure or cancellation; after a successful rename
                // it no longer exists.
                if (temporary.exists()) temporary.delete();
                closeConnection();
            }
        });
    }

    /**
     * Re-hashes an existing file through copyVerified into a stream that discards everything, then
     * runs the package checks; it is used before reusing a cached APK and before installing.
     */
    private void verifyFile(File file, ReleaseInfo wanted, int expected) throws Exception {
        try (InputStream input = new FileInputStream(file);
             OutputStream discard = new OutputStream() {
                 public void write(int value) {
                 }

                 public void write(byte[] buffer, int offset, int count) {
                 }
             }) {
            UpdatePolicy.copyVerified(input, discard, wanted.size, wanted.hash,
                    () -> expected != generation.get(), written -> {
                    });
        }
        verifyPackage(file, wanted);
    }

    /**
     * The archive must parse, carry this package name, and have exactly the manifest's version
     * code and name and a minSdk the device meets; its signer set must be non-empty and equal to
     * the installed app's.
     */
    private void verifyPackage(File file, ReleaseInfo wanted) throws Exception {
        PackageManager manager = activity.getPackageManager();
        PackageInfo archive = manager.getPackageArchiveInfo(file.getAbsolutePath(),
                PackageManager.GET_SIGNING_CERTIFICATES);
        PackageInfo installed = manager.getPackageInfo(activity.getPackageName(),
                PackageManager.GET_SIGNING_CERTIFICATES);
        if (archive == null || !activity.getPackageName().equals(archive.packageName)
                || archive.getLongVersionCode() != wanted.code
                || !Objects.equals(archive.versionName, wanted.version)
                || archive.applicationInfo == null
                || archive.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT)
            throw new IOException("安装包版本或应用标识不匹配");
        if (archive.signingInfo == null || installed.signingInfo == null)
            throw new IOException("无法核对安装包签名");
        Set<String> current = signatures(installed.signingInfo);
        Set<String> downloaded = signatures(archive.signingInfo);
        if (current.isEmpty() || !current.equals(downloaded))
            throw new IOException("安装包签名不匹配，已拒绝安装");
    }

    /**
     * Each signer certificate becomes a SHA-256 hex string; because sets are compared, signer
     * order doesn't matter.
     */
    private Set<String> signatures(SigningInfo signingInfo) throws Exception {
        Set<String> values = new HashSet<>();
        for (Signature signature : signingInfo.getApkContentsSigners()) {
            values.add(UpdatePolicy.hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        }
        return values;
    }

    /**
     * Without install permission, the status becomes "permission" and system settings are opened;
     * resumed() later switches to "ready" once permission is granted.
     */
    private void install() {
        int expected = generation.incrementAndGet();
        ReleaseInfo wanted = release;
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            set(expected, "permission", "请允许本应用安装更新，再返回这里点击安装。", 100);
            try {
                activity.startActivity(new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
            } catch (Exception e) {
                set(expected, "permission", "请到系统设置允许本应用安装更新，再返回重试。", 100);
            }
            return;
        }
        set(expected, "installing", "正在打开系统安装页面…", 100);
        worker.execute(() -> {
            try {
                File ready = apk(wanted);
                try {
                    verifyFile(ready, wanted, expected);
                } catch (Exception rejected) {
                    // A rejected APK is removed, so the next try downloads it again.
                    UpdatePolicy.clean(cache, null);
                    preferences.edit().remove("download").apply();
                    set(expected, "error", friendly(rejected, "安装包校验失败，请重新下载。"), 0);
                    return;
                }
                if (expected != generation.get() || !activity.isForeground())
                    throw new InterruptedIOException();
                // commit() makes sure the marker is stored before the app is left; the next
                // startup uses it to detect success or to give up after 24 h.
                boolean saved = preferences.edit()
                        .putLong("externalCode", wanted.code)
                        .putLong("externalTime", System.currentTimeMillis()).commit();
                if (!saved) throw new IOException("无法记录安装状态");
                // The installer activity must be started on the UI thread; if the operation was
                // superseded or the app went to the background meanwhile, the APK is kept and the
                // status returns to ready.
                activity.runOnUiThread(() -> {
                    if (expected == generation.get() && activity.isForeground()) {
                        try {
                            SystemApkInstaller.open(activity, ready);
                        } catch (Exception e) {
                            preferences.edit().remove("externalCode").remove("externalTime").apply();
                            set(expected, "ready", "无法打开系统安装页，安装包已保留，请重试。", 100);
                        }
                    } else {
                        set(expected, "ready", "安装包已保留，返回后可继续安装。", 100);
                    }
                });
            } catch (Exception error) {
                set(expected, "ready", friendly(error, "未打开系统安装页，安装包已保留，请重试。"), 100);
            }
        });
    }

    /**
     * Does nothing unless busy, and also while the installer is being opened; disconnecting the
     * connection makes a blocking read fail, and the cache cleanup runs on the worker.
     */
    synchronized void cancel() {
        if (!busy() || status.equals("installing")) return;
        int expected = generation.incrementAndGet();
        closeConnection();
        set(expected, "cancelled", "正在取消下载…", 0);
        worker.execute(() -> {
            try {
                UpdatePolicy.clean(cache, null);
                preferences.edit().remove("download").apply();
                set(expected, "cancelled", "已取消下载，临时安装包已清理。", 0);
            } catch (Exception e) {
                set(expected, "error", "下载已取消，缓存清理失败，请点击清理重试。", 0);
            }
        });
    }

    /**
     * Matters only when the manifest address comes from the paired server, so with a built-in
     * address it returns immediately.
     */
    synchronized void pairingServerChanged() {
        if (!UPDATE_MANIFEST_URL.isEmpty()) return;
        int expected = generation.incrementAndGet();
        closeConnection();
        release = null;
        preferences.edit().remove("download").apply();
        set(expected, "idle", "已切换更新服务器。", 0);
        worker.execute(() -> {
            try { UpdatePolicy.clean(cache, null); } catch (IOException ignored) {}
        });
    }

    /**
     * After granted permission moves the status to ready and any install result is shown, the
     * worker asks the gate whether an automatic check is due; checks are blocked while busy,
     * ready, awaiting permission or unconfigured.
     */
    synchronized void resumed() {
        if (status.equals("permission") && activity.getPackageManager().canRequestPackageInstalls()) {
            set(generation.get(), "ready", "已允许安装更新。点击安装新版本继续。", 100);
        }
        showInstallResult();
        activity.updateEvent(state());
        worker.execute(() -> {
            synchronized (PocketUpdater.this) {
                boolean blocked = busy() || status.equals("ready")
                        || status.equals("permission") || manifestUrl().isEmpty();
                if (checkGate.shouldCheck(SystemClock.elapsedRealtime(),
                        activity.isForeground(), blocked)) check();
            }
        });
    }

    /**
     * Shows a one-shot install result stored under "result" and removes it, so the same result
     * appears only once.
     */
    synchronized void showInstallResult() {
        String result = preferences.getString("result", "");
        if (result.isEmpty()) return;
        preferences.edit().remove("result").apply();
        release = null;
        set(generation.get(), "idle", result, 0);
    }

    /**
     * Pending download or check work is cancelled first; shutdown() lets tasks already queued run
     * to completion but accepts no new ones.
     */
    void destroy() {
        cancel();
        worker.shutdown();
    }

    /**
     * The volatile field is read once, so a concurrent reset to null can't cause a null
     * dereference here.
     */
    private void closeConnection() {
        HttpsURLConnection opened = connection;
        if (opened != null) opened.disconnect();
        connection = null;
    }

    /**
     * The exception text is shown only when it is 2–90 characters of Han script, Chinese comma or
     * full stop, ellipsis, digits, percent or spaces; "更新信息过大" passes, while "Connection reset"
     * contains Latin letters and falls back.
     */
    private static String friendly(Exception error, String fallback) {
        String message = error.getMessage();
        return message != null && message.matches("[\\p{IsHan}，。…%0-9 ]{2,90}")
                ? message : fallback;
    }
}
