package com.google.android.testing.nativedriver.server;

import com.google.android.testing.nativedriver.server.web.SleepingBeauty;
import com.google.common.base.Function;

import org.openqa.selenium.support.ui.TimeoutException;

/**
 * Polls a condition until it holds or the timeout passes.
 */
public class AndroidWait {

  private final long timeoutMillis;
  private final long intervalMillis;

  public AndroidWait() {
    this(5000, 100);
  }

  public AndroidWait(long timeoutMillis, long intervalMillis) {
    this.timeoutMillis = timeoutMillis;
    this.intervalMillis = intervalMillis;
  }

  /**
   * Returns once the condition answers true.
   *
   * @throws TimeoutException when it has not within the timeout
   */
  public void until(Function<Void, Boolean> condition) {
    long end = System.currentTimeMillis() + timeoutMillis;
    while (!Boolean.TRUE.equals(condition.apply(null))) {
      if (System.currentTimeMillis() > end) {
        throw new TimeoutException("Condition not met after " + timeoutMillis + " ms");
      }
      SleepingBeauty.sleep(intervalMillis);
    }
  }
}
