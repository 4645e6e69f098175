package com.google.android.testing.nativedriver.server;

import android.view.View;

/**
 * One of an element's WebElement actions, run on the element of a view.
 */
public class Operation {

  /** The actions an element offers. */
  public enum OperationType {
    click, sendKeys, clear, toggle, setSelected
  }

  private final OperationType type;
  private final View view;
  private final ElementContext context;
  private final String[] params;

  public Operation(OperationType type, View view, ElementContext context, String[] params) {
    this.type = type;
    this.view = view;
    this.context = context;
    this.params = params;
  }

  /** Runs the action; answers OK, or the checked state for toggle. */
  public String execute() {
    ViewElement<?> element = context.newViewElement(view);
    switch (type) {
      case click:
        element.click();
        break;
      case sendKeys:
        element.sendKeys(params);
        break;
      case clear:
        element.clear();
        break;
      case toggle:
        return String.valueOf(element.toggle());
      case setSelected:
        element.setSelected();
        break;
    }
    return "OK";
  }
}
