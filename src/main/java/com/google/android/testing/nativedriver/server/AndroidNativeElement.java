package com.google.android.testing.nativedriver.server;

import org.openqa.selenium.WebElement;

/**
 * An element of the app's view tree, as the WebDriver handlers see it.
 */
public interface AndroidNativeElement extends WebElement {

  /** The element's direct children, in drawing order. */
  Iterable<? extends AndroidNativeElement> getChildren();
}
