package com.bravotix.nmp3000quicktracker;

/**
 * Automatic build configuration.
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.bravotix.nmp3000quicktracker";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "1.72";
  public static final int VERSION_CODE = 72;
}
