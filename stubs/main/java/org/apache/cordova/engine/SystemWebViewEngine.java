// Stand-in for Apache Cordova 4's SystemWebViewEngine (Cordova is not served): the engine that a
// SystemWebView belongs to.
package org.apache.cordova.engine;

/**
 * The Cordova 4 engine over the system WebView.
 */
public class SystemWebViewEngine {

  protected final SystemWebView webView;

  public SystemWebViewEngine(SystemWebView webView) {
    this.webView = webView;
    webView.parentEngine = this;
  }
}
