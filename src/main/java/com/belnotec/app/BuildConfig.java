package com.belnotec.app;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.belnotec.app";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 27;
    public static final String VERSION_NAME = "1.10.5";
    public static final boolean OPERATOR_BUILD = false;
}
