package com.google.android.testing.nativedriver.server;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.testing.nativedriver.server.event.MotionEvents;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.openqa.selenium.Point;
import org.openqa.selenium.interactions.internal.Coordinates;

/**
 * What the commands act in: the app's current activity, the touch screen, and the element types
 * that wrap its views.
 */
public class ElementContext {

  private static final ElementContext INSTANCE = new ElementContext();
  private static volatile Activity currentActivity;

  /** Registered element types; a view gets the one registered for its nearest class. */
  private final ViewElementType[] types = {ViewGroupElement.TYPE, ViewElement.TYPE};
  private final Touch touch = new Touch();

  public static ElementContext getInstance() {
    return INSTANCE;
  }

  /** The activity that was resumed last, or null when none is. */
  public static Activity getCurrentActivity() {
    return currentActivity;
  }

  public static void setCurrentActivity(Activity activity) {
    currentActivity = activity;
  }

  public Touch getTouch() {
    return touch;
  }

  public ViewElement<?> newViewElement(View view) {
    for (Class<?> clazz = view.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
      for (ViewElementType type : types) {
        if (type.getViewClass() == clazz) {
          return type.newInstance(this, view);
        }
      }
    }
    throw new IllegalArgumentException("No element type for " + view.getClass().getName());
  }

  /**
   * Runs the task on the UI thread and waits for it, for at most 10 seconds; on the UI thread it
   * runs at once.
   */
  public static <T> T runOnUiThread(java.util.concurrent.Callable<T> task) throws Exception {
    FutureTask<T> future = new FutureTask<T>(task);
    if (Looper.myLooper() == Looper.getMainLooper()) {
      future.run();
    } else {
      new Handler(Looper.getMainLooper()).post(future);
    }
    try {
      return future.get(10, TimeUnit.SECONDS);
    } catch (java.util.concurrent.ExecutionException e) {
      throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
    }
  }

  /** The touch screen: taps go to the window under the point. */
  public static class Touch {

    /** A down and an up at the point's location on the screen. */
    public void tap(Coordinates where) throws Exception {
      Point point = where.getLocationOnScreen();
      float[] xy = {point.getX(), point.getY()};
      MotionEvents.sendUp(MotionEvents.sendDown(xy).down, xy);
    }
  }
}
