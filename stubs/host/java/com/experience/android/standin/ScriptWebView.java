// Stand-in screen's web view: the system WebView whose engine is the stand-in PageEngine.
package com.experience.android.standin;

import android.content.Context;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewProvider;

/**
 * The system WebView that runs scripts and loads pages through {@link PageEngine}.
 */
public class ScriptWebView extends WebView {

  public ScriptWebView(Context context) {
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

  /** A page at its first zoom: one CSS pixel a density-independent pixel. */
  @Override
  public float getScale() {
    return getResources().getDisplayMetrics().density;
  }

  @Override
  public WebViewProvider getWebViewProvider() {
    return PageEngine.provider(this);
  }
}
