package com.google.android.testing.nativedriver.server;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One protocol command: {"command": "...", "element": "locator", "index": 0}.
 */
public class Cmd {

  private String command;
  private String element;
  private int index;
  private String error;

  /** Reads one request line; a line that is no such object gives a command that carries its error. */
  public static Cmd initFromJSon(String line) {
    Cmd cmd = new Cmd();
    try {
      JSONObject json = new JSONObject(line);
      cmd.command = json.getString("command");
      cmd.element = json.isNull("element") ? null : json.getString("element");
      cmd.index = json.optInt("index", 0);
    } catch (JSONException e) {
      cmd.error = "Bad command: " + e.getMessage();
    }
    return cmd;
  }

  public String getCommand() {
    return command;
  }

  /** The locator of the view to act on; null for the current window's root view. */
  public String getElement() {
    return element;
  }

  public int getIndex() {
    return index;
  }

  public String getError() {
    return error;
  }
}
