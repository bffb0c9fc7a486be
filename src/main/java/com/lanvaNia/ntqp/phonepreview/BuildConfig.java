package com.lanvaNia.ntqp.phonepreview;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
