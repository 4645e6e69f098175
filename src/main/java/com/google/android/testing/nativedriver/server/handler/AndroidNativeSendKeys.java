package com.google.android.testing.nativedriver.server.handler;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.openqa.selenium.remote.server.DriverSessions;
import org.openqa.selenium.remote.server.JsonParametersAware;
import org.openqa.selenium.remote.server.handler.WebElementHandler;
import org.openqa.selenium.remote.server.rest.ResultType;

/**
 * Sends keys to the current element.
 */
public class AndroidNativeSendKeys extends WebElementHandler implements
    JsonParametersAware {
  private final List<CharSequence> keys = new CopyOnWriteArrayList<CharSequence>();

  public AndroidNativeSendKeys(DriverSessions driverSessions) {
    super(driverSessions);
  }

  @SuppressWarnings("unchecked")
  public void setJsonParameters(Map<String, Object> allParameters) throws Exception {
    List<String> raw = (List<String>) allParameters.get("value");
    keys.addAll(raw);
  }

  public ResultType call() throws Exception {
    // Send the keys one string at a time.
    for (String key : keys.toArray(new String[0])) {
      getElement().sendKeys(key);
    }
    return ResultType.SUCCESS;
  }

  @Override
  public String toString() {
    return String.format("[send keys: %s]", keys);
  }
}
