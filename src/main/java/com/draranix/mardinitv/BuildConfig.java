package com.draranix.mardinitv;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.example.streamtv.preview";
    public static final String BUILD_TYPE = "publicPreview";
    public static final boolean DEBUG = false;
    public static final boolean DEVELOPER_TOOLS = false;
    public static final boolean FAMILY_UPDATES = true;
    public static final int VERSION_CODE = 15;
    public static final String VERSION_NAME = "0.5.1";
}
