/*
 * Locators that search an element's subtree for views whose text equals, or contains, a given
 * text. The two factories build a ByText in exact or partial mode. findElements walks the children
 * recursively and collects matches in depth-first, parent-before-children order.
 */
package com.google.android.testing.nativedriver.common;

import com.google.android.testing.nativedriver.server.AndroidNativeElement;

import java.util.ArrayList;
import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebElement;

/**
 * Locators for Android views: the descendants of an element whose text is, or contains, a text.
 */
public abstract class AndroidNativeBy extends By {

  public static By text(String text) {
    return new ByText(text, false);
  }

  public static By partialText(String text) {
    return new ByText(text, true);
  }

  private static class ByText extends AndroidNativeBy {
    private final String text;
    private final boolean partial;

    ByText(String text, boolean partial) {
      this.text = text;
      this.partial = partial;
    }

    /** Depth first, parent before children, through each element's children. */
    @Override
    public List<WebElement> findElements(SearchContext context) {
      // Only an element has children to walk, so a search started from the driver fails here.
      if (!(context instanceof AndroidNativeElement)) {
        throw new IllegalArgumentException("Text locators search below an element, not " + context);
      }
      List<WebElement> found = new ArrayList<WebElement>();
      collect((AndroidNativeElement) context, found);
      return found;
    }

    private void collect(AndroidNativeElement parent, List<WebElement> found) {
      // The starting element itself is never tested, only its descendants. With children A, which
      // holds B, and C, and all of them matching, the order is A, B, C.
      for (AndroidNativeElement child : parent.getChildren()) {
        String childText = child.getText();
        // Both modes are case-sensitive, and exact mode needs the whole text to be equal.
        if (partial ? childText.contains(text) : childText.equals(text)) {
          found.add(child);
        }
        collect(child, found);
      }
    }

    @Override
    public String toString() {
      return (partial ? "By.partialText: " : "By.text: ") + text;
    }
  }
}
