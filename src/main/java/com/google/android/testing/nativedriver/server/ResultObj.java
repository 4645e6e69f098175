package com.google.android.testing.nativedriver.server;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer to one command: a status and a value, or an error.
 */
public class ResultObj {

  private String value;
  private String error;

  public void setValue(String value) {
    this.value = value;
  }

  public void setError(String error) {
    this.error = error;
  }

  /** {"status":"OK","value":...} or {"status":"ERROR","error":...}; a null value is left out. */
  public JSONObject toJson() throws JSONException {
    JSONObject json = new JSONObject();
    if (error != null) {
      json.put("status", "ERROR");
      json.put("error", error);
    } else {
      json.put("status", "OK");
      json.put("value", value);
    }
    return json;
  }
}
