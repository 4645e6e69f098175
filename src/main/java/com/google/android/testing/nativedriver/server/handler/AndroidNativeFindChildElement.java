package com.google.android.testing.nativedriver.server.handler;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.Response;
import org.openqa.selenium.remote.server.DriverSessions;
import org.openqa.selenium.remote.server.JsonParametersAware;
import org.openqa.selenium.remote.server.handler.WebElementHandler;
import org.openqa.selenium.remote.server.rest.ResultType;

/**
 *  Finds the child of the current WebElement and returns it. Implementation equivalent to
 *  org.openqa.selenium.remote.server.handler.FindChildElement applied to {@link AndroidNativeBy}.
 */
public class AndroidNativeFindChildElement extends WebElementHandler implements
    JsonParametersAware {
  private volatile By by;
  private volatile Response response;

  public AndroidNativeFindChildElement(DriverSessions driverSessions) {
    super(driverSessions);
  }

  @SuppressWarnings("unchecked")
  public void setJsonParameters(Map<String, Object> allParameters) throws Exception {
    String using = (String) allParameters.get("using");
    String value = (String) allParameters.get("value");

    by = new AndroidNativeBySelector().pickFrom(using, value);
  }

  public ResultType call() throws Exception {
    response = newResponse();

    WebElement element = getElement();

    WebElement foundChild = element.findElement(by);

    String id = getKnownElements().add(foundChild);
    response.setValue(ImmutableMap.of("ELEMENT", id));

    return ResultType.SUCCESS;
  }

  public Response getResponse() {
    return response;
  }

  @Override
  public String toString() {
    return String.format("[find child element: %s, %s]", getElementAsString(), by);
  }
}
