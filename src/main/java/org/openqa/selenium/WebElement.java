package org.openqa.selenium;

import java.util.List;

/**
 * Represents an HTML or XML element.  An element can be acted upon (checked, selected, clicked
 * etc) and queried (what is its value, or is it enabled?).
 */
public interface WebElement extends SearchContext {

  /**
   * Click this element.
   */
  void click();

  /**
   * If this current element is a form, then submit the form. Otherwise,
   * this throws an exception.
   *
   * @throws java.lang.UnsupportedOperationException
   */
  void submit();

  /**
   * Get the value of the element. For input elements, this is the current
   * value in the input field, for select elements, this is the currently
   * selected option(s).
   *
   * @return the value of the element
   */
  @Deprecated
  String getValue();
  
  /**
   * Use this method to simulate typing into an element, which may set its
   * value.
   * <p/>
   * <em>N.B.</em> This method will always "send the keys" to the element;
   * it will not try to clear it before hand.
   *
   * @param keysToSend can be used to send special keys to the element.
   *
   */
  void sendKeys(CharSequence... keysToSend);

  /**
   * Clears the value of this element.
   */
  void clear();

  /**
   * Get the TagName of this element. <b>Not</b> the value of the name attribute:
   * will return <code>input</code> for the element
   * <code>&lt;input name="foo" /&gt;</code>.
   *
   * @return the element's tag name, as a lowercase string
   */
  String getTagName();

  /**
   * Get the value of a given attribute of the element. Will return the
   * current value, even if this has been modified after the page has
   * been loaded. More exactly, this method will return the value of
   * the given attribute, unless that attribute is not present, in
   * which case the value of the property with the same name is
   * returned (for instance, the "value" property of a textarea
   * element). If the attribute/property is not found, <code>null</code>
   * will be returned. The "style" attribute is converted as best can
   * be to a text representation with a trailing semi-colon.
   *
   * @param attributeName The attribute of the element to return.
   */
  String getAttribute(String attributeName);

  /**
   * Toggles the state of a checkbox element and return the new state of the input element.
   * @return The new state
   */
  boolean toggle();

  /**
   * Is the element currently selected or not? This will generally
   * be applicable to option elements.
   *
   * @return <code>true</code> or <code>false</code>.
   */
  boolean isSelected();

  /**
   * Select this element. If the element is already selected, this is a no-op.
   *
   */
  void setSelected();

  /**
   * Are the contents of this element enabled?
   *
   * @return <code>true</code> or <code>false</code>.
   */
  boolean isEnabled();

  /**
   * Get the visible (i.e. not hidden by CSS) innerText of this element,
   * including sub-elements, without any leading or trailing whitespace.
   */
  String getText();

  /**
   * Search for a list of elements within this element using the given
   * method. Will return a list of WebElements matching the search
   * criteria or an empty list if nothing is found.  Will only return
   * when the NativeDriver has finished searching the DOM, to the
   * accuracy of the setTimeout value.  This method should not be used
   * with any of the "By.anonymous" selectors.
   *
   * @param by The method to search with.
   * @return A list of WebElements matching the criteria.
   */
  List<WebElement> findElements(By by);

  /**
   * Search for an element within this element using the given method,
   * retuning a WebElement instance representing it.  The search is
   * constrained to this DOM element and its descendants.  See {@link
   * By}.
   *
   * @param by The method to search with.
   * @return A WebElement instance that represents the found element.
   * @throws org.openqa.selenium.NoSuchElementException Thrown if the
   * element could not be found.
   * @throws org.openqa.selenium.StaleElementReferenceException Thrown
   * if the page has changed since it was found.
   */
  WebElement findElement(By by);
}
