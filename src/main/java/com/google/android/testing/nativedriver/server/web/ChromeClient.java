/*
 * Adapts a plain WebView to the WebViewController contract by passing each prompt, script run and
 * result call to an ExperiWebClient built around the same view. That constructor receives this
 * object and installs it as the view's chrome client, so prompts raised by the page arrive at
 * onJsPrompt here and are forwarded.
 */
package com.google.android.testing.nativedriver.server.web;

import android.util.Log;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.experitest.cordova.WebViewController;

public class ChromeClient extends WebChromeClient implements WebViewController {

    private ExperiWebClient webClient;

    public ChromeClient(WebView webView, int timeout) {
        try {
            webClient = new ExperiWebClient(webView, timeout, this);
        } catch (Exception e) {
            Log.e("Experitest", "chrome ExperiWebClient constructor exception", e);
        }

    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        return webClient.onJsPrompt(view, url, message, defaultValue, result);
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
