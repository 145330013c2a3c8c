/** Hand-written: the Maven build makes no BuildConfig. */
package com.obdaro.android.mln;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.obdaro.android.mln";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 4908070;
    public static final String VERSION_NAME = "4.30.0.7";
    public static final boolean TEST_MODE = false;
    public static final boolean TOOLED_MODE = false;
    public static final boolean HAS_CUSTOM_PUSH_SOUND = false;
    public static final double DEFAULT_LATITUDE = 40.7128;
    public static final double DEFAULT_LONGITUDE = -74.0060;
}
