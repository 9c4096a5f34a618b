package icu.cicilc.codexpocket;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "icu.cicilc.codexpocket";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "stable";
    public static final int VERSION_CODE = 63;
    public static final String VERSION_NAME = "2.4";
    public static final String RELAY_BASE_URL = "https://relay.example/codex-pocket/";
    public static final String UPDATE_MANIFEST_URL =
            "https://relay.example/codex-pocket/updates/latest.json";
    public static final String RELEASE_CHANNEL = "stable";
}
