package com.prinovan.signage;

public final class BuildConfig {
    public static final boolean DEBUG        = false;
    public static final int     VERSION_CODE = 7;
    public static final String  VERSION_NAME = "2.2.3";
    public static final String  BUILD_TYPE   = "release";

    // applicationId, paket adından farklı.
    public static final String  APPLICATION_ID = "com.aymrk.tv";
}
