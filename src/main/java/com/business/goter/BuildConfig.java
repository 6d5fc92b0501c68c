package com.business.goter;

/**
 * Auto-generated build configuration.
 *
 * This file is generated during compilation.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String APPLICATION_ID = "com.example.recharge";
    public static final String VERSION_NAME = "1.0";
    public static final int VERSION_CODE = 1;
    public static final String LICENSE_SERVER = "https://licensing.example/api/license";
    public static final String LICENSE_KEY = "YOUR_LICENSE_KEY";
    public static final String BASE_URL = "https://payments.example/api/mobile/";
}
