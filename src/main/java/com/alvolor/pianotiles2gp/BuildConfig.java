package com.alvolor.pianotiles2gp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.alvolor.pianotiles2gp";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 481;
  public static final String VERSION_NAME = "1.13.8";
}
