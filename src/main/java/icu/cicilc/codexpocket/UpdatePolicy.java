/*
 * Holds the update safety rules. https checks an address, and validate checks manifest fields
 * against the installed app and the device. copyVerified streams a download while enforcing its
 * length and SHA-256, and clean deletes stale cached update files. Failures surface only as
 * exceptions: IllegalArgumentException with a user-facing message from https and validate, and
 * IOException or InterruptedIOException from copyVerified.
 */
package icu.cicilc.codexpocket;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;

public final class UpdatePolicy {
    /**
     * 100 MiB is 104,857,600 bytes, and it caps both the declared size and the bytes actually
     * copied.
     */
    public static final long MAX_APK = 100L * 1024 * 1024;
    public static URI https(String value) {
        try {
            URI uri = new URI(value);
            if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null || uri.getFragment() != null || uri.getRawQuery() != null || uri.getPort() < -1 || uri.getPort() == 0 || uri.getPort() > 65_535 || !uri.normalize().equals(uri)) throw new IllegalArgumentException();
            return uri;
        } catch (Exception e) { throw new IllegalArgumentException("需要有效的 HTTPS 地址"); }
    }
    public static void validate(String manifest, String apk, String packageName, String expectedPackage, long version, long currentVersion, long size, String sha, int minimumSdk, int deviceSdk) {
        // Passes compatibility as false, so an equal version is refused.
        validate(manifest, apk, packageName, expectedPackage, version, currentVersion, size, sha, minimumSdk, deviceSdk, false);
    }
    // The APK must be served from the same host and port as the manifest.
    public static void validate(String manifest, String apk, String packageName, String expectedPackage, long version, long currentVersion, long size, String sha, int minimumSdk, int deviceSdk, boolean compatibility) {
        URI resourceUri = https(manifest), apkUri = https(apk);
        int resourcePort = resourceUri.getPort() == -1 ? 443 : resourceUri.getPort(), apkPort = apkUri.getPort() == -1 ? 443 : apkUri.getPort();
        if (!resourceUri.getHost().equalsIgnoreCase(apkUri.getHost()) || resourcePort != apkPort || !apkUri.getPath().endsWith(".apk")) throw new IllegalArgumentException("安装包下载地址不匹配");
        if (!expectedPackage.equals(packageName)) throw new IllegalArgumentException("不是本应用的安装包");
        // The && binds first. With current 10, 11 passes, 10 passes only with compatibility, and 9
        // fails; anything above 2,100,000,000 also fails.
        if (version < currentVersion || version == currentVersion && !compatibility || version > 2_100_000_000L) throw new IllegalArgumentException("安装包内部版本过低，请等待兼容版本");
        if (minimumSdk > deviceSdk || minimumSdk < 1) throw new IllegalArgumentException("当前安卓版本不支持此次更新");
        // The hash must be exactly 64 hex characters, in either case.
        if (size < 1 || size > MAX_APK || sha == null || !sha.matches("[a-fA-F0-9]{64}")) throw new IllegalArgumentException("安装包校验信息无效");
    }
    public static String hex(byte[] value) {
        StringBuilder out = new StringBuilder();
        // Masking with 0xff stops sign extension, so byte -1 prints as "ff" rather than
        // "ffffffff".
        for (byte one : value) out.append(String.format(Locale.ROOT, "%02x", one & 0xff));
        return out.toString();
    }
    // Copies the stream while hashing it, enforcing the expected size and SHA-256.
    public static void copyVerified(InputStream input, OutputStream output, long expectedSize, String expectedSha, BooleanSupplier cancelled, LongConsumer progress) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256"); byte[] buffer = new byte[32 * 1024]; long copied = 0; int read;
        while ((read = input.read(buffer)) != -1) {
            // Cancellation is checked after each read and before writing. The check after the loop
            // catches a cancel during the final read.
            if (cancelled.getAsBoolean()) throw new InterruptedIOException("已取消下载");
            copied += read;
            // The overrun is caught before the chunk is written, so output never receives more
            // than expectedSize bytes.
            if (copied > expectedSize || copied > MAX_APK) throw new IOException("下载大小不匹配");
            digest.update(buffer, 0, read); output.write(buffer, 0, read); progress.accept(copied);
        }
        if (cancelled.getAsBoolean()) throw new InterruptedIOException("已取消下载");
        // A short download fails only here, because the loop catches only overruns.
        if (copied != expectedSize || !hex(digest.digest()).equalsIgnoreCase(expectedSha)) throw new IOException("安装包校验失败，请重新下载");
    }
    // Deletes cached update files directly inside the directory, except the one to keep.
    public static void clean(File directory, File keep) throws IOException {
        // A null listing, such as for a missing directory, returns silently. A null keep means
        // nothing is spared.
        directory = directory.getCanonicalFile(); File[] files = directory.listFiles(); if (files == null) return; File saved = keep == null ? null : keep.getCanonicalFile();
        for (File file : files) {
            // Matches both .apk and partial .part names, and accepts leading zeros.
            if (!file.getName().matches("pocket-update-[0-9]+\\.(apk|part)")) continue;
            File canonical = file.getCanonicalFile();
            // Links, nested entries, non-regular files and the kept file are skipped rather than
            // deleted.
            if (!directory.equals(canonical.getParentFile()) || !canonical.equals(file.getAbsoluteFile()) || !file.isFile() || canonical.equals(saved)) continue;
            // The first failed deletion stops the loop, and later files stay untouched.
            if (!file.delete()) throw new IOException("安装包缓存清理失败");
        }
    }
    private UpdatePolicy() {}
}
