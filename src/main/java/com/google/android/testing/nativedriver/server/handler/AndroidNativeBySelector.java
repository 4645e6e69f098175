package com.google.android.testing.nativedriver.server.handler;

import com.google.android.testing.nativedriver.common.AndroidNativeBy;

import org.openqa.selenium.By;
import org.openqa.selenium.remote.server.handler.BySelector;

/**
 * Picks a {@link AndroidNativeBy} instance from a "using" string and a
 * "value" string.
 */
public class AndroidNativeBySelector extends BySelector {

  @Override
  // Adding text and partial text lookups
  public By pickFrom(String using, String value) {
     if ("text".equals(using)) {
        return AndroidNativeBy.text(value);
    } else if ("partial text".equals(using)) {
    	return AndroidNativeBy.partialText(value);
      }
    return super.pickFrom(using, value);
  }
}
