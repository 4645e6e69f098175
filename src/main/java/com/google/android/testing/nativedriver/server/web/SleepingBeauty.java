package com.google.android.testing.nativedriver.server.web;

/**
 * Sleeps without throwing: an interrupt ends the sleep early and is kept on the thread.
 */
public class SleepingBeauty {

  public static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
