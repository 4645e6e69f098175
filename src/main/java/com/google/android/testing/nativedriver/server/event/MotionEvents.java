package com.google.android.testing.nativedriver.server.event;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.testing.nativedriver.server.ElementContext;
import com.google.android.testing.nativedriver.server.RootSearchScope;

import java.util.concurrent.Callable;

/**
 * Sends touch events at screen coordinates to the window under the point, on the UI thread.
 */
public class MotionEvents {

  /** What a down event answers: the event, for the up that ends the gesture. */
  public static class Gesture {
    public final MotionEvent down;

    Gesture(MotionEvent down) {
      this.down = down;
    }
  }

  public static Gesture sendDown(float[] xy) throws Exception {
    long now = SystemClock.uptimeMillis();
    MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0);
    send(down);
    return new Gesture(down);
  }

  public static boolean sendUp(MotionEvent down, float[] xy) throws Exception {
    MotionEvent up = MotionEvent.obtain(down.getDownTime(), SystemClock.uptimeMillis(),
        MotionEvent.ACTION_UP, xy[0], xy[1], 0);
    return send(up);
  }

  /**
   * Delivers the event, moved into window coordinates, to the topmost window that holds the
   * point; false when no window does or the window did not handle it.
   */
  private static boolean send(final MotionEvent event) throws Exception {
    return ElementContext.runOnUiThread(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        View[] roots = RootSearchScope.getTopLevelViews();
        for (int i = roots.length - 1; i >= 0; i--) {
          View root = roots[i];
          int[] location = new int[2];
          root.getLocationOnScreen(location);
          float x = event.getRawX() - location[0];
          float y = event.getRawY() - location[1];
          if (root.isShown() && x >= 0 && y >= 0 && x < root.getWidth() && y < root.getHeight()) {
            MotionEvent local = MotionEvent.obtain(event);
            local.offsetLocation(-location[0], -location[1]);
            return root.dispatchTouchEvent(local);
          }
        }
        return false;
      }
    });
  }
}
