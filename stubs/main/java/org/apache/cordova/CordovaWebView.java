// Stand-in for Apache Cordova 3's CordovaWebView (Cordova is not served): the WebView with the
// version constant and the cordova field that the project reads.
package org.apache.cordova;

import android.content.Context;
import android.webkit.WebView;

/**
 * A Cordova 3 web view.
 */
public class CordovaWebView extends WebView {

  public static final String CORDOVA_VERSION = "3.5.0";

  protected CordovaInterface cordova;

  public CordovaWebView(Context context) {
    super(context);
  }
}
