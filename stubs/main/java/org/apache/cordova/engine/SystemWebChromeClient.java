// Stand-in for Apache Cordova 4's SystemWebChromeClient (Cordova is not served): the chrome client
// built on the engine.
package org.apache.cordova.engine;

import android.webkit.WebChromeClient;

/**
 * The chrome client of a Cordova 4 engine.
 */
public class SystemWebChromeClient extends WebChromeClient {

  protected final SystemWebViewEngine parentEngine;

  public SystemWebChromeClient(SystemWebViewEngine parentEngine) {
    this.parentEngine = parentEngine;
  }
}
