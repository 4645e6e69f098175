// Stand-in for Chromium's ContentViewCore, a renderer that is not served: it evaluates scripts
// with the stand-in screen's engine (PageEngine, Rhino).
package org.chromium.content.browser;

import com.experience.android.standin.PageEngine;

/**
 * The core of the older Chromium content view: it evaluates a script and hands its value back.
 */
public class ContentViewCore {

  /** Receives a script's value, as JSON. */
  public interface JavaScriptCallback {
    void handleJavaScriptResult(String jsonResult);
  }

  /** Evaluates the script and hands its value, as JSON, to the callback. */
  public void evaluateJavaScript(String script, final JavaScriptCallback callback) {
    PageEngine.evaluate(script, callback == null ? null : callback::handleJavaScriptResult);
  }
}
