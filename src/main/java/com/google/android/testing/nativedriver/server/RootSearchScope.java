package com.google.android.testing.nativedriver.server;

import android.view.View;
import android.view.WindowManagerGlobal;

/**
 * The views that searches start from: the root view of every window of the process (activities,
 * dialogs, popups), in the order the windows were added.
 */
public class RootSearchScope {

  public static View[] getTopLevelViews() {
    WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
    String[] names = windows.getViewRootNames();
    View[] views = new View[names.length];
    for (int i = 0; i < names.length; i++) {
      views[i] = windows.getRootView(names[i]);
    }
    return views;
  }
}
