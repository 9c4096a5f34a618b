/*
 * Maps a theme mode to dark or light: any mode other than auto, light or dark is treated as auto,
 * which follows the system dark setting.
 */
package icu.cicilc.codexpocket;

final class AppearancePolicy {
    static boolean valid(String mode) {
        return "auto".equals(mode) || "light".equals(mode) || "dark".equals(mode);
    }

    static String normalize(String mode) {
        return valid(mode) ? mode : "auto";
    }

    static boolean dark(String mode, boolean systemDark) {
        mode = normalize(mode);
        return mode.equals("dark") || mode.equals("auto") && systemDark;
    }
}
