package com.google.android.testing.nativedriver.server;

/**
 * Tells the Android framework's own classes from the app's and the libraries'.
 */
public class AndroidClassUtils {

  /** Whether the class is part of the Android framework (android.*, com.android.internal.*). */
  public static boolean isKnownClass(Class<?> clazz) {
    String name = clazz.getName();
    return (name.startsWith("android.") && !name.startsWith("android.support."))
        || name.startsWith("com.android.internal.");
  }
}
