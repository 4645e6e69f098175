// Stand-in for Apache Cordova 4's SystemWebView (Cordova is not served): the WebView with the
// parentEngine field that the project reads.
package org.apache.cordova.engine;

import android.content.Context;
import android.webkit.WebView;

/**
 * A Cordova 4 web view, owned by its engine.
 */
public class SystemWebView extends WebView {

  SystemWebViewEngine parentEngine;

  public SystemWebView(Context context) {
    super(context);
  }
}
