package com.midaren.chat;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.midaren.chat";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "direct";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.0";
    public static final String WEB_APP_URL = "https://chat.example/";
    public static final String WEB_APP_HTTP_FALLBACK_URL = "http://chat.example/";
    public static final String APP_CHANNEL = "direct";
    public static final String IAB_PUBLIC_KEY = "";
    public static final boolean DEBUG = false;
}
