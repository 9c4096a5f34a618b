package icu.cicilc.codexpocket;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.PocketStub;

/**
 * Runs the app under Robolectric against the stand-in server on port 443, where the update
 * manifest's host is mapped by the hosts file; the pairing setting points at localhost.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public abstract class Harness {
    static final String TOKEN = "pocket-test-token-0123456789abcdefghij";
    static final String SERVER = "https://localhost/codex-pocket/";
    private static Process stub;
    /** The stand-in's certificate, which also signs the installed app and the update. */
    private static byte[] certificate;
    private static int next;
    ActivityController<MainActivity> controller;

    @BeforeClass public static void server() throws Exception {
        if (stub != null) return;
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), PocketStub.class.getName(), "443", TOKEN,
                System.getProperty("stub.keystore"), "changeit", System.getProperty("stub.apk"), "64", "2.5")
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::destroyForcibly));
        // The stand-in prints one line once it listens.
        new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (var input = new FileInputStream(System.getProperty("stub.keystore"))) {
            store.load(input, "changeit".toCharArray());
        }
        certificate = store.getCertificate("stub").getEncoded();
    }

    /**
     * Robolectric can't read APK signatures on the JVM (its parse with GET_SIGNING_CERTIFICATES is
     * always null), so the runs play the device's package manager: the installed app and the update
     * file are recorded as signed by the stand-in's certificate.
     */
    @Before public void setUp() {
        RecordingWebView.SCRIPTS.clear();
        Signature signer = new Signature(certificate);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signingInfo = signing(signer);
        signUpdate(signer);
    }

    private static SigningInfo signing(Signature signer) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[] {signer});
        return info;
    }

    /**
     * The framework's own parse (flags 0) of the stand-in's APK, which the download must match byte
     * for byte, with the given signer, for the paths that PocketUpdater checks.
     */
    static void signUpdate(Signature signer) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo archive = app.getPackageManager().getPackageArchiveInfo(System.getProperty("stub.apk"), 0);
        archive.signingInfo = signing(signer);
        for (String name : new String[] {"pocket-update-64.part", "pocket-update-64.apk"}) {
            shadowOf(app.getPackageManager()).setPackageArchiveInfo(
                    new File(app.getCacheDir(), "updates/" + name).getAbsolutePath(), archive);
        }
    }

    MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    /** Sends a command as the page does and waits for its answer: [id, result, error]. */
    static JSONArray command(MainActivity activity, String type, String payload) throws Exception {
        String id = "t" + (++next);
        activity.command(id, type, payload);
        String prefix = "pocket.result(\"" + id + "\",";
        String[] found = new String[1];
        await(() -> {
            for (String script : RecordingWebView.SCRIPTS)
                if (script.startsWith(prefix)) found[0] = script;
            return found[0] != null;
        });
        return new JSONArray("[" + found[0].substring("pocket.result(".length(), found[0].length() - 1) + "]");
    }

    static JSONArray pair(MainActivity activity, String token) throws Exception {
        return command(activity, "pair", "{\"server\":\"" + SERVER + "\",\"token\":\"" + token + "\"}");
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    static boolean scriptSeen(String part) {
        return RecordingWebView.SCRIPTS.stream().anyMatch(script -> script.contains(part));
    }
}
