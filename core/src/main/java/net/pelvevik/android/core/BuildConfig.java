package net.pelvevik.android.core;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "net.pelvevik.android.core";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final String CLIENT_ID = "YOUR_CLIENT_ID";
  public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
  public static final String IDENTITY_POOL_ID = "us-east-1:YOUR_IDENTITY_POOL_ID";
  public static final String LIBVER = "2.1.1";
  public static final String REGION = "us-east-1";
  public static final String USER_POOL_ID = "us-east-1_YOUR_USER_POOL_ID";
}
