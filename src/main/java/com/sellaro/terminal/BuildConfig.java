package com.sellaro.terminal;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.sellaro.terminal";
    public static final String BUILD_TYPE = "debug";
    public static final String SERVER_ORIGIN = "https://server.example";
    public static final int VERSION_CODE = 12;
    public static final String VERSION_NAME = "1.11";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
