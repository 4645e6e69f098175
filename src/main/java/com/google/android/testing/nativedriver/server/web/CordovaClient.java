/*
 * Gives a Cordova SystemWebView the WebViewController behaviour while still extending Cordova's
 * own chrome client. The constructor hands the view's parentEngine, read by reflection, to the
 * superclass. It then builds an ExperiWebClient, which installs this object on the view, and every
 * prompt, script run and result call is delegated to it.
 */
package com.google.android.testing.nativedriver.server.web;

import android.util.Log;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.experitest.cordova.WebViewController;
import com.google.android.testing.nativedriver.server.ReflectionUtil;

import java.lang.reflect.Field;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

public class CordovaClient extends SystemWebChromeClient implements WebViewController {
    private ExperiWebClient webClient;

    public CordovaClient(SystemWebView webView, int timeout) throws Exception {
        super((SystemWebViewEngine)ReflectionUtil.getFieldObject(webView, "parentEngine"));
        Log.i("Experitest", "CordovaClient constructor");
        try {
            webClient = new ExperiWebClient(webView, timeout, this);
        } catch (Exception e) {
            Log.e("Experitest", "ExperiWebClient constructor exception", e);
            // Rethrown so the caller of CordovaWebViewControllerProvider.getWebViewController sees
            // the failure rather than receiving a client with no delegate.
            throw e;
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

    public static CordovaInterface extractCordovaInterface(Object parentEngine) throws Exception {
		// Climbs from the engine's runtime class up to CordovaWebView, then reads that class's
		// private cordova field from the engine. If the chain reaches Object first,
		// getDeclaredField throws NoSuchFieldException; if it reaches null, it throws
		// NullPointerException.
		Class<? extends Object> clazz = parentEngine.getClass();

		while (clazz != null && clazz != Object.class && clazz != CordovaWebView.class) {
			Log.i("Experitest", "extractCordovaInterface class is " + clazz.getName());
			clazz = clazz.getSuperclass();
		}

		Field cordova = clazz.getDeclaredField("cordova");
		cordova.setAccessible(true);

		return (CordovaInterface) cordova.get(parentEngine);
	}
}
