/*
 * Reads screen position, size, state and text of one View for the driver. The view is held only
 * weakly, so every accessor first checks whether it has been collected and returns a fixed
 * fallback (zero, false or an error string) if so.
 */
package com.google.android.testing.nativedriver.server;

import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.testing.nativedriver.server.web.SleepingBeauty;

import java.lang.ref.WeakReference;

import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;

public class ViewHelper{
  
  /**
   * A weak reference does not keep a detached view alive; getView returns null once it is
   * collected.
   */
  private WeakReference<View> viewRef;
  
  public ViewHelper(View v){
    viewRef = new WeakReference<View>(v);
  }
  
  private View getView(){
    return viewRef.get(); // null when the view was recycled
  }

  public Point getLocation(boolean checkBusy) {
    View calcView = getView();
    if (calcView == null){
      return new Point(0, 0);
    }
    boolean isElementBusy = false;
    if (checkBusy){
      // Polls ElementViewUtils.isViewOrParentBusy up to 10 times with 100 ms sleeps, about one
      // second at most. Afterwards the location is read anyway, with only a warning.
      int retries = 10;
      for (int i = 0; i < retries; ++i) {
        isElementBusy = ElementViewUtils.isViewOrParentBusy(calcView);
        if (!isElementBusy) {
          break;
        }
        SleepingBeauty.sleep(100);
      }
      if (isElementBusy){
        Log.w("Experitest", "Element or element parent is busy after timeout");
      }
    }

    // getLocationOnScreen fills [x, y] in absolute screen pixels.
    int[] xy = new int[2];
    calcView.getLocationOnScreen(xy);
    return new Point(xy[0], xy[1]);
  }

  public Dimension getSize() {
    return new Dimension(getViewWidth(), getViewHeight());
  }

  protected int getViewWidth() {
    View v = getView();
    if (v == null){
      return 0;
    }
    return v.getWidth();
  }

  protected int getViewHeight() {
    View v = getView();
    if (v == null){
      return 0;
    }
    return v.getHeight();
  }

  public boolean isDisplayed() {
    View v = getView();
    if (v == null){
      return false;
    }
    // A view counts as displayed only if its window has focus, it is enabled and shown, and both
    // dimensions are positive.
    if (!v.hasWindowFocus() || !v.isEnabled() || !v.isShown() || getViewWidth() <= 0 || getViewHeight() <= 0) {
      return false;
    }
    return true;
  }

  public boolean isEnabled() {
    View v = getView();
    if (v == null){
      return false;
    }
    return v.isEnabled();
  }

  public boolean isSelected() {
    View v = getView();
    if (v == null){
      return false;
    }
    return v.isSelected();
  }

  /**
   * propertyName is not consulted. The result is "resourceName;className", or ";className" when
   * the view has no id or the name lookup throws.
   */
  public String getValueOfCssProperty(String propertyName) {
    View v = getView();
    if (v == null){
      return "Error:No referance";
    }
    String className = v.getClass().getName();
    if (v.getId() == View.NO_ID) {
      return ";" + className;
    }
    try {
      String id = v.getResources().getResourceEntryName(v.getId());
      if (id == null) {
        id = String.valueOf(v.getId());
      }
      return id + ";" + className;
    } catch (Exception e) {
      return ";" + className;
    }
  }

  public String getText() {
    View masterView = getView();
    if (masterView == null){
      return "Error:No view referance";
    }
    // Only TextView text is read, an EditText's with its hint and error; other views give an
    // empty string.
    StringBuffer text = new StringBuffer();
    if (masterView instanceof TextView && !(masterView instanceof EditText)){
      CharSequence textFromWidget = ((TextView)masterView).getText();
      text.append(textFromWidget.toString());
    } else if (masterView instanceof EditText){
      EditText et = (EditText) masterView;
      CharSequence hint = et.getHint();
      CharSequence error = et.getError();
      // Non-empty hint and error are joined around the text with "::", e.g.
      // "Email::a@b::Required".
      if (hint != null && !hint.toString().equals("")){
        text.append(hint.toString());
        text.append("::");
      }
      CharSequence textFromWidget = et.getText();
      text.append(textFromWidget.toString());
      if (error!= null && !error.toString().equals("")){
        text.append("::");
        text.append(error.toString());
      }
    }
    return text.toString();
  }
  
}
