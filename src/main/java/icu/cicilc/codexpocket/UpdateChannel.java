/*
 * Holds the stable and beta channel rules: it checks channel names, derives the beta manifest
 * address from the stable one, checks version names against a channel, and compares local and
 * remote numbers to decide whether an update is offered or a channel switch is pending.
 */
package icu.cicilc.codexpocket;

public final class UpdateChannel {
    public static String valid(String channel) {
        if (!"stable".equals(channel) && !"beta".equals(channel)) throw new IllegalArgumentException("更新通道无效");
        return channel;
    }
    // The beta manifest lives in a "beta" subdirectory next to the stable latest.json.
    public static String manifest(String source, String channel) {
        valid(channel);
        // An empty source is returned unchanged for either channel.
        if (source.isEmpty() || channel.equals("stable")) return source;
        if (!source.endsWith("updates/latest.json")) throw new IllegalArgumentException("更新地址不支持测试通道");
        return source.substring(0, source.length() - "latest.json".length()) + "beta/latest.json";
    }
    public static void validate(String type, String channel, String version) {
        if (!valid(type).equals(valid(channel))) throw new IllegalArgumentException("更新通道不匹配");
        // Beta accepts names like 1.2beta or 1.2.3beta4, and stable accepts 1.2 or 1.2.3.
        String pattern = channel.equals("beta") ? "[0-9]+\\.[0-9]+(?:\\.[0-9]+)?beta[0-9]*" : "[0-9]+\\.[0-9]+(?:\\.[0-9]+)?";
        if (version == null || !version.matches(pattern)) throw new IllegalArgumentException("版本名称与更新通道不匹配");
    }
    public static boolean switching(String installed, String current) {
        return !valid(installed).equals(valid(current));
    }
    public static boolean waitingForStable(long manifestCode, long installedCode, String installed, String current) {
        return manifestCode < installedCode && valid(installed).equals("beta") && valid(current).equals("stable");
    }
    public static boolean offered(long manifestCode, long installedCode, String installed, String current) {
        // Equal numbers count only when the two channels differ.
        return manifestCode > installedCode || (manifestCode == installedCode && switching(installed, current));
    }
    public static String newest(String current, long stableCode, long betaCode) {
        return !valid(current).equals("stable") && stableCode < betaCode ? "beta" : "stable";
    }
    private UpdateChannel() {}
}
