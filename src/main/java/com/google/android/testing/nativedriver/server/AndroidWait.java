package com.google.android.testing.nativedriver.server;

import com.google.android.testing.nativedriver.server.web.SleepingBeauty;
import com.google.common.base.Function;

import org.openqa.selenium.support.ui.TimeoutException;

/**
 * Polls a condition until it holds or the timeout passes.
 */
public class AndroidWait {

  private static final long TIMEOUT_MILLIS = 5000;
  private static final long INTERVAL_MILLIS = 100;

  /**
   * Returns once the condition answers true.
   *
   * @throws TimeoutException when it has not within the timeout
   */
  public void until(Function<Void, Boolean> condition) {
    long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
    while (!Boolean.TRUE.equals(condition.apply(null))) {
      if (System.currentTimeMillis() > end) {
        throw new TimeoutException("Condition not met after " + TIMEOUT_MILLIS + " ms");
      }
      SleepingBeauty.sleep(INTERVAL_MILLIS);
    }
  }
}
