// Stand-in screen's web view: a Cordova 3 CordovaWebView whose engine is the stand-in PageEngine.
package com.experience.android.standin;

import android.content.Context;
import android.webkit.ValueCallback;
import android.webkit.WebViewProvider;
import org.apache.cordova.CordovaWebView;

/**
 * A Cordova 3 CordovaWebView that runs scripts and loads pages through {@link PageEngine}.
 */
public class ScriptCordovaWebView extends CordovaWebView {

  public ScriptCordovaWebView(Context context) {
    super(context);
  }

  @Override
  public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
    PageEngine.evaluate(script, resultCallback);
  }

  @Override
  public void loadUrl(String url) {
    super.loadUrl(url);
    PageEngine.pageLoaded(this);
  }

  @Override
  protected boolean setFrame(int left, int top, int right, int bottom) {
    return PageEngine.setFrame(this, left, top, right, bottom);
  }

  @Override
  public int getContentHeight() {
    return PageEngine.contentHeight(this);
  }

  @Override
  public WebViewProvider getWebViewProvider() {
    return PageEngine.provider(this);
  }
}
