package com.tormenia.swiftassess;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tormenia.swiftassess";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.9.14";
  public static final int VERSION_CODE = 10170;
}
