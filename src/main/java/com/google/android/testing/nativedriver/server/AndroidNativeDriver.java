/*
 * WebDriver for a session over the app's views. findElement and findElements hand the locator to
 * By, which calls back into the XPath or id finder methods because the driver implements those
 * interfaces. Both finders build a prefixed locator for ViewFinder and wrap each view in the
 * element type that ElementContext picks. The title comes from the activity ElementContext holds
 * as current, and every browser-only operation throws UnsupportedOperationException.
 */
package com.google.android.testing.nativedriver.server;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.internal.FindsById;
import org.openqa.selenium.internal.FindsByXPath;

/**
 * The WebDriver of a session: it finds the app's views through {@link ViewFinder} and answers
 * their elements. Browser navigation and windows have no meaning here.
 */
public class AndroidNativeDriver implements WebDriver, FindsByXPath, FindsById {

  /**
   * Shared singleton, so elements built here use the same touch screen and type table as the
   * command handler.
   */
  private final ElementContext context = ElementContext.getInstance();

  @Override
  public List<WebElement> findElements(By by) {
    // The By chooses the finder; for By.xpath or By.id that is one of the methods below.
    return by.findElements(this);
  }

  @Override
  public WebElement findElement(By by) {
    return by.findElement(this);
  }

  @Override
  public List<WebElement> findElementsByXPath(String xpath) {
    // For example, the XPath //Button becomes the locator "xpath=//Button".
    return find("xpath=" + xpath);
  }

  @Override
  public WebElement findElementByXPath(String xpath) {
    return first(findElementsByXPath(xpath), "xpath " + xpath);
  }

  @Override
  public List<WebElement> findElementsById(String id) {
    return find("id=" + id);
  }

  @Override
  public WebElement findElementById(String id) {
    return first(findElementsById(id), "id " + id);
  }

  private List<WebElement> find(String locator) {
    View[] views;
    try {
      // Runtime exceptions pass through unchanged, and checked ones are wrapped so they fit the
      // WebDriver method signatures.
      views = ViewFinder.findViews(locator);
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new org.openqa.selenium.WebDriverException(e);
    }
    List<WebElement> elements = new ArrayList<WebElement>();
    for (View view : views) {
      if (view != null) { // an XPath may select a node that holds no view
        elements.add(context.newViewElement(view));
      }
    }
    return elements;
  }

  /**
   * Returns the first view in ViewFinder's order; an empty list throws NoSuchElementException
   * naming the locator.
   */
  private static WebElement first(List<WebElement> elements, String what) {
    if (elements.isEmpty()) {
      throw new NoSuchElementException("No element by " + what);
    }
    return elements.get(0);
  }

  /** The current activity's title. */
  @Override
  public String getTitle() {
    Activity activity = ElementContext.getCurrentActivity();
    // No activity gives null, and a null title gives the text "null" through String.valueOf.
    return activity == null ? null : String.valueOf(activity.getTitle());
  }

  /** Nothing to release: the views belong to the app. */
  @Override
  public void quit() {
  }

  @Override
  public void close() {
    // Delegates to quit, so it also does nothing.
    quit();
  }

  @Override
  public void get(String url) {
    throw new UnsupportedOperationException("An app has no URL");
  }

  @Override
  public String getCurrentUrl() {
    throw new UnsupportedOperationException("An app has no URL");
  }

  @Override
  public String getPageSource() {
    throw new UnsupportedOperationException("An app has no page source");
  }

  @Override
  public Set<String> getWindowHandles() {
    throw new UnsupportedOperationException("An app has no window handles");
  }

  @Override
  public String getWindowHandle() {
    throw new UnsupportedOperationException("An app has no window handles");
  }

  @Override
  public TargetLocator switchTo() {
    throw new UnsupportedOperationException("An app has no frames or windows to switch to");
  }

  @Override
  public Navigation navigate() {
    throw new UnsupportedOperationException("An app has no navigation history");
  }

  @Override
  public Options manage() {
    throw new UnsupportedOperationException("An app has no browser options");
  }
}
