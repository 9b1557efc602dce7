package net.pelvevik.android.ips;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "net.pelvevik.android.ips";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
}
