// Stand-in for the browser engine behind the stand-in screen's web views: Robolectric's WebView
// renders nothing and runs no script. This evaluates a script with Rhino, and answers what the
// project reads of a WebView with a loaded page (its provider's clients, its content height),
// and places the view in its layout as the engine does.
package com.experience.android.standin;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewProvider;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.Scriptable;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the stand-in web views of the screen share.
 */
public final class PageEngine {

  private PageEngine() {
  }

  /** Evaluates the script and hands its value, as JSON, to the callback, as a WebView does. */
  public static void evaluate(String script, ValueCallback<String> callback) {
    Context context = Context.enter();
    context.setOptimizationLevel(-1);
    String json;
    try {
      Scriptable scope = context.initStandardObjects();
      Object value = context.evaluateString(scope, script, "page", 1, null);
      Object stringified = NativeJSON.stringify(context, scope, value, null, null);
      json = stringified instanceof String ? (String) stringified : "null";
    } catch (RuntimeException e) {
      json = "null";
    } finally {
      Context.exit();
    }
    if (callback != null) {
      callback.onReceiveValue(json);
    }
  }

  /** Places the view, as the engine does for the WebView that it draws. */
  static boolean setFrame(WebView view, int left, int top, int right, int bottom) {
    return view.new PrivateAccess().super_setFrame(left, top, right, bottom);
  }

  /** The page's height: the view's, once a page was loaded; 0 before. */
  static int contentHeight(WebView view) {
    return view.getUrl() == null ? 0 : view.getHeight();
  }

  /** Loads the page, then tells the view's clients that it finished, as a WebView does. */
  static void pageLoaded(final WebView view) {
    view.post(new Runnable() {
      public void run() {
        shadowOf(view).performSuccessfulPageLoadClientCallbacks();
      }
    });
  }

  /** The provider: it answers the view's clients; the engine's other calls are not served. */
  static WebViewProvider provider(final WebView view) {
    return (WebViewProvider) Proxy.newProxyInstance(WebViewProvider.class.getClassLoader(),
        new Class<?>[] {WebViewProvider.class}, new InvocationHandler() {
          public Object invoke(Object proxy, Method method, Object[] args) {
            switch (method.getName()) {
              case "getWebViewClient":
                return view.getWebViewClient();
              case "getWebChromeClient":
                return view.getWebChromeClient();
              case "toString":
                return "PageEngine provider of " + view;
              case "hashCode":
                return System.identityHashCode(proxy);
              case "equals":
                return proxy == args[0];
              default:
                throw new UnsupportedOperationException(method.getName());
            }
          }
        });
  }
}
