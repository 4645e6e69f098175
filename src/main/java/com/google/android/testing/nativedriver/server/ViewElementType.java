package com.google.android.testing.nativedriver.server;

import android.view.View;

/**
 * Builds the element for views of one class and its subclasses that have no type of their own.
 */
public abstract class ViewElementType {

  private final Class<? extends View> viewClass;

  public ViewElementType(Class<? extends View> viewClass) {
    this.viewClass = viewClass;
  }

  public Class<? extends View> getViewClass() {
    return viewClass;
  }

  public abstract ViewElement<?> newInstance(ElementContext context, View view);
}
