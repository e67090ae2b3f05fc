package com.mellelia.eng.alwayshome;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.mellelia.eng.alwayshome.auto";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "autoVpn";
    public static final int VERSION_CODE = 4000001;
    public static final String VERSION_NAME = "4.0.0.1";
    public static final boolean BACK_DEBUG = true;
    public static final boolean LOG_DEBUG = true;
}
