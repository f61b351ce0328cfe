package com.syvora.game;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.jalnetia";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mono";
  public static final int VERSION_CODE = 21001;
  public static final String VERSION_NAME = "0.8.0";
}
