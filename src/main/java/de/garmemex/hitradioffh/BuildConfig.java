package de.garmemex.hitradioffh;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "de.boostix.app.android.radio.planetradio";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "planet";
    public static final int VERSION_CODE = 1175;
    public static final String VERSION_NAME = "9.3.2";
}
