package com.experitest.cordova;

import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * The chrome client of a Cordova 3 web view: it hands script replies (prompts) to its web client,
 * which runs the scripts and waits for their replies.
 */
public class Cordova3 extends WebChromeClient implements WebViewController {

  private final WebView webView;
  private WebViewController webClient;

  public Cordova3(WebView webView, int timeout) {
    this.webView = webView;
  }

  /** Takes the web client and becomes the web view's chrome client. */
  public void setWebClient(WebViewController webClient) {
    this.webClient = webClient;
    webView.setWebChromeClient(this);
  }

  @Override
  public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
    if (message != null && message.startsWith("see:")) {
      result.confirm("SEE_ACK");
      webClient.setResult(message.substring("see:".length()));
      return true;
    }
    return super.onJsPrompt(view, url, message, defaultValue, result);
  }

  @Override
  public void runJavascript(String js) {
    webClient.runJavascript(js);
  }

  @Override
  public String getResult() {
    return webClient.getResult();
  }

  @Override
  public void setResult(String result) {
    webClient.setResult(result);
  }
}
