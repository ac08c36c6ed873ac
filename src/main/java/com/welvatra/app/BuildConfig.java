package com.welvatra.app;

public final class BuildConfig {

    public static final String APPLICATION_ID = "com.welvatra.app";

    public static final String BUILD_TYPE = "release";

    // versionCode is what Android compares to decide an update is newer, so it must only
    // ever go up. versionName is what the bridge reports.
    public static final int VERSION_CODE = 6;
    public static final String VERSION_NAME = "1.4.0";

    public static final boolean DEBUG = false;

    /** Whether push delivery was configured into this build. */
    public static final boolean PUSH_CONFIGURED = true;

    /** Where the update list lives. */
    public static final String UPDATE_MANIFEST_URL = "https://app-updates.example/app/latest.json";
}
