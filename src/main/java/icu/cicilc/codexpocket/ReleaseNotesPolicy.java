/*
 * Decides whether release notes are due and which version to show them from; a seen code of 0 or
 * below means none was recorded.
 */
package icu.cicilc.codexpocket;

public final class ReleaseNotesPolicy {
    private ReleaseNotesPolicy() {}

    public static boolean pending(long installedCode, String installedChannel, long seenCode,
            String seenChannel, boolean upgradedInstall) {
        return seenCode > 0 ? installedCode != seenCode || !installedChannel.equals(seenChannel) :
                upgradedInstall;
    }

    public static long previous(long currentCode, long seenCode) {
        // With nothing seen, current 20 gives min(16, 19) = 16 and current 1 gives 0.
        return seenCode > 0 ? seenCode : Math.min(16, Math.max(0, currentCode - 1));
    }
}
