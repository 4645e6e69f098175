/*
 * Runs one protocol command and fills in its answer. A command whose parsing failed answers with
 * its parse error. One starting with "security.mode:" goes to SecurityModeHandler. Any other
 * command is run by ElementViewUtils on the view that its locator and index select. Errors are
 * recorded in the ResultObj, while exceptions from view lookup or processing propagate to the
 * caller.
 */
package com.google.android.testing.nativedriver.server;

import android.app.Activity;
import android.view.View;

import com.google.android.testing.nativedriver.server.service.SecurityModeHandler;

/**
 * Runs one protocol command: finds its view, then hands it to
 * {@link ElementViewUtils#processCommand}.
 */
public class CommandHandler {

  static final String SECURITY_MODE = "security.mode:";

  public ResultObj handle(Cmd cmd) throws Exception {
    ResultObj result = new ResultObj();
    String command = cmd.getCommand();
    if (cmd.getError() != null) {
      result.setError(cmd.getError());
    } else if (command.startsWith(SECURITY_MODE)) {
      // Everything after the prefix is passed on, and a null reply means success, which answers
      // "OK".
      String error = SecurityModeHandler.getInstance()
          .updateSecurityMode(command.substring(SECURITY_MODE.length()));
      if (error != null) {
        result.setError(error);
      } else {
        result.setValue("OK");
      }
    } else {
      View view = findView(cmd, result);
      if (view != null) {
        // The result object is passed along so processing can record an error as well.
        result.setValue(ElementViewUtils.processCommand(command, view, ElementContext.getInstance(), result));
      }
    }
    return result;
  }

  /** The view the command names, or null with the result's error set. */
  private View findView(Cmd cmd, ResultObj result) throws Exception {
    if (cmd.getElement() == null) {
      Activity activity = ElementContext.getCurrentActivity();
      if (activity == null) {
        result.setError("No activity is shown");
        return null;
      }
      // A command without a locator acts on the root view of the current activity's window.
      return activity.getWindow().getDecorView();
    }
    View[] views = ViewFinder.findViews(cmd.getElement());
    // The index chooses among all matches. Index 2 with two views found fails with "… at index 2
    // (2 found)", and so does any negative index.
    if (cmd.getIndex() < 0 || cmd.getIndex() >= views.length) {
      result.setError("Element not found: " + cmd.getElement() + " at index " + cmd.getIndex()
          + " (" + views.length + " found)");
      return null;
    }
    return views[cmd.getIndex()];
  }
}
