package com.lanvaNia.ntqp;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
