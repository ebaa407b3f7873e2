package com.obtefen.tops;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obtefen.tops";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.45";
  public static final int VERSION_CODE = 45;
}
