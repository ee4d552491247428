package com.welrarel.hw;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.welrarel.hw";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "k";
  public static final int VERSION_CODE = 313;
  public static final String VERSION_NAME = "2.1.313";
}
