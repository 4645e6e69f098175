/*
 * Static entry points for Cordova apps: one wraps a WebView, which must be a SystemWebView, in a
 * CordovaClient controller, and the other reports the Cordova version found at runtime.
 */
package com.google.android.testing.nativedriver.server.web;

import android.util.Log;
import android.webkit.WebView;

import com.experitest.cordova.WebViewController;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.engine.SystemWebView;

public class CordovaWebViewControllerProvider {
    public static WebViewController getWebViewController(WebView webView, int timeout) throws Exception{
        Log.i("Experitest", "getWebViewController method");
        return new CordovaClient((SystemWebView)webView, timeout);
    }

    /**
     * Get implementation version as a floating point number
     * 
     * @return float - major & minor version only.
     */
    @SuppressWarnings("rawtypes")
    public static float getVersion() {
        // Reads CordovaWebView.CORDOVA_VERSION reflectively and keeps the first major.minor pair
        // found, so "3.6.4" gives 3.6f. Any failure, such as a missing class or field or a version
        // string with no such pair, leaves -1.
        float ver = -1;
        try {
            Class cordovaWebViewClass = Class.forName("org.apache.cordova.CordovaWebView");
            Field cordovaVersionField = cordovaWebViewClass.getDeclaredField("CORDOVA_VERSION");
            String verStr = (String) cordovaVersionField.get(null);
            Pattern pattern = Pattern.compile("(\\d+\\.\\d+)");
            Matcher matcher = pattern.matcher(verStr);
            if (matcher.find()) {
                ver = Float.valueOf(matcher.group(1));
            }
        } catch (Exception e) {
        }
        return ver;
    }

}
