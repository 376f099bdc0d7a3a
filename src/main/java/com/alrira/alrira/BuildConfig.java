package com.alrira.alrira;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.alrira.alrira";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "pub";
  public static final int VERSION_CODE = 10180;
  public static final String VERSION_NAME = "1.01.80rc1-Public";
  public static final boolean patron = false;
}
