package com.milevio.mondly.languages;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.milevio.mondly.languages";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "aio-arm64";
  public static final int VERSION_CODE = 6100;
  public static final String VERSION_NAME = "7.9.0";
}
