package com.google.android.testing.nativedriver.server;

/**
 * Answers shared by the command handlers.
 */
public class Result {

  /** The answer when a script sent no reply in time. */
  public static final String TIME_OUT = "timeout";
}
