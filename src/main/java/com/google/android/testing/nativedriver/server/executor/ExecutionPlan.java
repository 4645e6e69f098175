package com.google.android.testing.nativedriver.server.executor;

/**
 * A script for the {@link Executor} to run.
 */
public class ExecutionPlan {

  private String mainScript;

  public void setMainScript(String mainScript) {
    this.mainScript = mainScript;
  }

  public String getMainScript() {
    return mainScript;
  }
}
