/*
 * Checks the static rules behind updates, release channels, the periodic check gate and appearance
 * by calling UpdatePolicy, UpdateChannel, UpdateCheckGate and AppearancePolicy directly, with no
 * activity. Refusals are checked with UpdateTest.assertThrows, which passes on any Exception.
 * These cases therefore show that a call refuses, not which exception type it throws.
 */
package icu.cicilc.codexpocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The update, channel, check-gate and appearance rules that the jobs rest on. */
public class PolicyTest {
    /**
     * Hex digest that copyVerified accepts for the three bytes abc. The upper-cased use below
     * shows that the comparison ignores case.
     */
    static final String SHA_OF_ABC = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";

    @Test public void httpsAddresses() {
        UpdatePolicy.https("https://localhost:8443/codex-pocket/");
        // Each rejected address differs from the accepted form in one point: plain http, user
        // info, a query, a dot-dot segment, port 0, or no host.
        for (String bad : new String[] {"http://host/", "https://user@host/", "https://host/?q=1", "https://host/a/../b",
                "https://host:0/", "https:///path"})
            UpdateTest.assertThrows(() -> UpdatePolicy.https(bad));
    }

    @Test public void manifestValidation() {
        String manifest = "https://h/updates/latest.json", apk = "https://h/updates/p.apk", id = "icu.cicilc.codexpocket";
        // This accepted call is the baseline, and each refused call below changes one argument.
        // The changes are an APK on another host or port than the manifest, another package id, a
        // version code equal to 63, the ninth argument raised past the tenth (36 against 35), a
        // size of MAX_APK plus one, or a digest that is not a full hex digest.
        UpdatePolicy.validate(manifest, apk, id, id, 64, 63, 10, SHA_OF_ABC, 28, 35);
        UpdateTest.assertThrows(() -> UpdatePolicy.validate(manifest, "https://other/p.apk", id, id, 64, 63, 10, SHA_OF_ABC, 28, 35));
        UpdateTest.assertThrows(() -> UpdatePolicy.validate(manifest, "https://h:444/p.apk", id, id, 64, 63, 10, SHA_OF_ABC, 28, 35));
        UpdateTest.assertThrows(() -> UpdatePolicy.validate(manifest, apk, "other", id, 64, 63, 10, SHA_OF_ABC, 28, 35));
        UpdateTest.assertThrows(() -> UpdatePolicy.validate(manifest, apk, id, id, 63, 63, 10, SHA_OF_ABC, 28, 35));
        // The trailing true lets through a version code equal to 63, which the same call without
        // it refuses.
        UpdatePolicy.validate(manifest, apk, id, id, 63, 63, 10, SHA_OF_ABC, 28, 35, true);
        UpdateTest.assertThrows(() -> UpdatePolicy.validate(manifest, apk, id, id, 64, 63, 10, SHA_OF_ABC, 36, 35));
        UpdateTest.assertThrows(() -> UpdatePolicy.validate(manifest, apk, id, id, 64, 63, UpdatePolicy.MAX_APK + 1, SHA_OF_ABC, 28, 35));
        UpdateTest.assertThrows(() -> UpdatePolicy.validate(manifest, apk, id, id, 64, 63, 10, "abc", 28, 35));
    }

    @Test public void verifiedCopyChecksSizeHashAndCancel() throws Exception {
        var output = new ByteArrayOutputStream();
        UpdatePolicy.copyVerified(new ByteArrayInputStream("abc".getBytes()), output, 3, SHA_OF_ABC.toUpperCase(), () -> false, n -> {});
        assertEquals("abc", output.toString());
        // The length 3 must match the stream exactly. A fourth byte fails, a same-length stream
        // with another digest fails, and a cancel supplier that returns true fails even on the
        // right bytes.
        UpdateTest.assertThrows(() -> UpdatePolicy.copyVerified(new ByteArrayInputStream("abcd".getBytes()),
                new ByteArrayOutputStream(), 3, SHA_OF_ABC, () -> false, n -> {}));
        UpdateTest.assertThrows(() -> UpdatePolicy.copyVerified(new ByteArrayInputStream("abd".getBytes()),
                new ByteArrayOutputStream(), 3, SHA_OF_ABC, () -> false, n -> {}));
        UpdateTest.assertThrows(() -> UpdatePolicy.copyVerified(new ByteArrayInputStream("abc".getBytes()),
                new ByteArrayOutputStream(), 3, SHA_OF_ABC, () -> true, n -> {}));
    }

    @Test public void cleanDeletesOnlyUpdateFilesButTheKeptOne() throws Exception {
        File folder = Files.createTempDirectory("updates").toFile();
        File keep = new File(folder, "pocket-update-64.apk"), stale = new File(folder, "pocket-update-007.part"),
                other = new File(folder, "notes.txt");
        for (File file : new File[] {keep, stale, other}) Files.write(file.toPath(), new byte[] {1});
        // clean deletes pocket-update- files other than keep, even a .part file with a zero-padded
        // number, and leaves a file outside that naming alone.
        UpdatePolicy.clean(folder, keep);
        assertTrue(keep.exists());
        assertFalse(stale.exists());
        assertTrue(other.exists());
    }

    @Test public void channels() {
        // A manifest under /updates/ gets a beta folder before latest.json. An empty address stays
        // empty, and an address without the updates folder throws.
        assertEquals("https://h/updates/beta/latest.json", UpdateChannel.manifest("https://h/updates/latest.json", "beta"));
        assertEquals("", UpdateChannel.manifest("", "beta"));
        UpdateTest.assertThrows(() -> UpdateChannel.manifest("https://h/latest.json", "beta"));
        UpdateTest.assertThrows(() -> UpdateChannel.valid("nightly"));
        // The first two arguments must agree, and a version name that contains beta is refused on
        // stable.
        UpdateChannel.validate("beta", "beta", "1.2.3beta4");
        UpdateTest.assertThrows(() -> UpdateChannel.validate("stable", "stable", "1.2beta"));
        UpdateTest.assertThrows(() -> UpdateChannel.validate("stable", "beta", "1.2"));
        // offered holds when the first code is above the second on stable. It fails for equal
        // codes on stable but holds for equal codes when the channels are beta and stable.
        assertTrue(UpdateChannel.offered(64, 63, "stable", "stable"));
        assertFalse(UpdateChannel.offered(63, 63, "stable", "stable"));
        assertTrue(UpdateChannel.offered(63, 63, "beta", "stable"));
        assertTrue(UpdateChannel.waitingForStable(63, 64, "beta", "stable"));
        // With the second code above the first, newest returns the channel passed in, beta or
        // stable.
        assertEquals("beta", UpdateChannel.newest("beta", 63, 64));
        assertEquals("stable", UpdateChannel.newest("stable", 63, 64));
    }

    @Test public void checkGate() {
        UpdateCheckGate gate = new UpdateCheckGate();
        // No check runs at 0 when the first flag is false or when both flags are true. At 1000 the
        // first check passes, and one millisecond before INTERVAL_MS has passed a second check is
        // refused.
        assertFalse(gate.shouldCheck(0, false, false));
        assertFalse(gate.shouldCheck(0, true, true));
        assertTrue(gate.shouldCheck(1_000, true, false));
        assertFalse(gate.shouldCheck(1_000 + UpdateCheckGate.INTERVAL_MS - 1, true, false));
        // A time earlier than the last accepted check passes again and becomes the new start. That
        // is why 500 plus INTERVAL_MS passes even though it comes before 1000 plus INTERVAL_MS.
        assertTrue(gate.shouldCheck(500, true, false));
        assertTrue(gate.shouldCheck(500 + UpdateCheckGate.INTERVAL_MS, true, false));
    }

    @Test public void appearance() {
        // An explicit dark or light wins over the system flag. auto and the unknown sepia both
        // give dark when the flag is true, and null normalizes to auto.
        assertTrue(AppearancePolicy.dark("dark", false));
        assertFalse(AppearancePolicy.dark("light", true));
        assertTrue(AppearancePolicy.dark("auto", true));
        assertTrue(AppearancePolicy.dark("sepia", true));
        assertEquals("auto", AppearancePolicy.normalize(null));
    }
}
