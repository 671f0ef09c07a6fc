package com.ixvotec.tiles2;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.alvolor.pianotiles2gp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gpArm64";
  public static final int VERSION_CODE = 302;
  public static final String VERSION_NAME = "1.7.13";
}
