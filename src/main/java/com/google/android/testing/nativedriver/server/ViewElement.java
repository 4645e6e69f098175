/*
 * WebElement over one Android view. Reads go through a ViewHelper built from the view, and a click
 * becomes a tap at the view's middle on the context's touch screen. Changes to text or checked
 * state run on the UI thread through ElementContext.runOnUiThread, which waits at most 10 seconds.
 * Actions the view does not support throw UnsupportedOperationException, and checked failures
 * become WebDriverException.
 */
package com.google.android.testing.nativedriver.server;

import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.RenderedWebElement;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.internal.Coordinates;

/**
 * The element of one view: its WebElement actions act on the view, on the UI thread.
 */
public class ViewElement<V extends View> implements AndroidNativeElement, RenderedWebElement {

  /** The type registered for every view that no more specific type claims. */
  public static final ViewElementType TYPE = new ViewElementType(View.class) {
    // ElementContext matches exact classes while walking up the class chain, and every view's
    // chain reaches View. This type is therefore the fallback for any view no earlier type claims.
    @Override
    public ViewElement<?> newInstance(ElementContext context, View view) {
      return new ViewElement<View>(context, view);
    }
  };

  /** How an item of a list is recognised: by its text, part of its text, or its resource id. */
  public enum IdentifyMethod {
    text, partial_text, id
  }

  protected final ElementContext context;
  private final V view;
  private final ViewHelper helper;

  public ViewElement(ElementContext context, V view) {
    this.context = context;
    this.view = view;
    this.helper = new ViewHelper(view);
  }

  public V getView() {
    return view;
  }

  @Override
  public Iterable<? extends AndroidNativeElement> getChildren() {
    // No children, so a text locator started here finds nothing.
    return Collections.<AndroidNativeElement>emptyList();
  }

  /** A tap at the middle of the view. */
  @Override
  public void click() {
    // The location is read without waiting for the view to settle, unlike getLocation.
    Point location = helper.getLocation(false);
    Dimension size = helper.getSize();
    // Uses integer halves: at (100, 200) with size 51x30, the tap lands at (125, 215).
    final Point middle = new Point(location.getX() + size.getWidth() / 2,
        location.getY() + size.getHeight() / 2);
    try {
      context.getTouch().tap(new Coordinates() {
        public Point getLocationOnScreen() {
          return middle;
        }

        public Point getLocationInViewPort() {
          return middle;
        }

        public Point getLocationInDOM() {
          return middle;
        }

        // Every coordinate form returns the same point, and the auxiliary object is the view.
        public Object getAuxiliry() {
          return view;
        }
      });
    } catch (Exception e) {
      throw new WebDriverException("Tap failed", e);
    }
  }

  @Override
  public void submit() {
    throw new UnsupportedOperationException("A view has no form to submit");
  }

  @Override
  public String getValue() {
    return getText();
  }

  /** Types the keys at the end of a text view's text. */
  @Override
  public void sendKeys(CharSequence... keysToSend) {
    // Checked before any UI work, so a view that is not a TextView fails at once.
    final TextView textView = textView();
    final StringBuilder keys = new StringBuilder();
    // All keys are joined and appended in one UI task, so sending "ab" and "c" appends "abc".
    for (CharSequence key : keysToSend) {
      keys.append(key);
    }
    onUiThread(new Callable<Void>() {
      public Void call() {
        textView.append(keys);
        return null;
      }
    });
  }

  @Override
  public void clear() {
    final TextView textView = textView();
    onUiThread(new Callable<Void>() {
      public Void call() {
        textView.setText("");
        return null;
      }
    });
  }

  @Override
  public String getTagName() {
    return view.getClass().getName();
  }

  /** The value of the view's getter for the name (getName or isName), or null when none. */
  @Override
  public String getAttribute(String name) {
    // The name must be non-empty. For "enabled", getEnabled() is tried and then isEnabled(). Only
    // public methods are found, and a null return becomes "null".
    String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
    for (String prefix : new String[] {"get", "is"}) {
      try {
        Method getter = view.getClass().getMethod(prefix + suffix);
        return String.valueOf(getter.invoke(view));
      } catch (NoSuchMethodException e) {
        // try the next form
      } catch (Exception e) {
        throw new WebDriverException("Failed to read " + name, e);
      }
    }
    return null;
  }

  @Override
  public boolean toggle() {
    final Checkable checkable = checkable();
    // The toggle and the read happen in one UI task, so the answer is the state right after
    // toggling.
    return onUiThread(new Callable<Boolean>() {
      public Boolean call() {
        checkable.toggle();
        return checkable.isChecked();
      }
    });
  }

  @Override
  public boolean isSelected() {
    return view instanceof Checkable ? ((Checkable) view).isChecked() : helper.isSelected();
  }

  @Override
  public void setSelected() {
    onUiThread(new Callable<Void>() {
      public Void call() {
        // Only ever sets checked or selected to true and never clears either.
        if (view instanceof Checkable) {
          ((Checkable) view).setChecked(true);
        } else {
          view.setSelected(true);
        }
        return null;
      }
    });
  }

  @Override
  public boolean isEnabled() {
    return helper.isEnabled();
  }

  @Override
  public String getText() {
    return helper.getText();
  }

  @Override
  public boolean isDisplayed() {
    return helper.isDisplayed();
  }

  /** The view's place on the screen, once it has stopped being busy (or after about a second). */
  @Override
  public Point getLocation() {
    return helper.getLocation(true);
  }

  @Override
  public Dimension getSize() {
    return helper.getSize();
  }

  /** The view's resource name and class, whatever the property. */
  @Override
  public String getValueOfCssProperty(String propertyName) {
    return helper.getValueOfCssProperty(propertyName);
  }

  @Override
  public void dragAndDropBy(int moveRightBy, int moveDownBy) {
    // Dragging is unsupported here because submit always throws.
    submit();
  }

  @Override
  public void dragAndDropOn(RenderedWebElement element) {
    submit();
  }

  @Override
  public List<WebElement> findElements(By by) {
    return by.findElements(this);
  }

  @Override
  public WebElement findElement(By by) {
    return by.findElement(this);
  }

  @Override
  public String toString() {
    return "ViewElement[" + view + "]";
  }

  private TextView textView() {
    if (!(view instanceof TextView)) {
      throw new UnsupportedOperationException("Not a text view: " + view.getClass().getName());
    }
    return (TextView) view;
  }

  private Checkable checkable() {
    if (!(view instanceof Checkable)) {
      throw new UnsupportedOperationException("Not checkable: " + view.getClass().getName());
    }
    return (Checkable) view;
  }

  /**
   * Runtime exceptions from the task pass through unchanged. Checked ones, including the wait's
   * timeout, become WebDriverException.
   */
  private static <T> T onUiThread(Callable<T> task) {
    try {
      return ElementContext.runOnUiThread(task);
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new WebDriverException(e);
    }
  }
}
