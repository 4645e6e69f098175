package com.google.android.testing.nativedriver.server.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.android.testing.nativedriver.server.ScreenTest;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class WebViewCommandsTest extends ScreenTest {

  private static final String CORDOVA3 = "xpath=//*[@clazz='com.experience.android.standin.ScriptCordovaWebView']";
  private static final String CORDOVA4 = "xpath=//*[@clazz='com.experience.android.standin.ScriptSystemWebView']";

  @Test
  public void jsRunAnswersTheScriptsValueThroughWebKitAndCordova() throws Exception {
    assertEquals("42", value("js.run:6*7", "class=WebViewType"));
    assertEquals("ab", value("js.run:'a' + 'b'", CORDOVA3));
    assertEquals("2", value("js.run:[1, 2].length", CORDOVA4));
  }

  @Test
  public void jsRunAnswersTheScriptsValueThroughChromiumsContentView() throws Exception {
    assertEquals("42", value("js.run:6*7", "class=org.chromium.content.browser.JellyBeanContentView"));
  }

  @Test
  public void javascriptRunOnAViewThatIsNoWebViewRunsNothing() throws Exception {
    assertNull(value("javascript.run:" + hex("document.title"), "id=title"));
    assertNull(value("js.run:1", "id=title"));
  }

  @Test
  public void webWaitAnswersTimeoutUnlessAPageFinishes() throws Exception {
    assertEquals("timeout", value("web.wait:1000", "class=WebViewType"));

    String answer = whileUiRuns(() -> {
      ExecutorService waiter = Executors.newSingleThreadExecutor();
      try {
        Future<String> wait = waiter.submit(() -> exchange(request("web.wait:10000", "class=WebViewType")).get(0));
        Thread.sleep(1000);
        exchange(request("loadUrl,s:about:blank", "class=WebViewType"));
        return valueOf(wait.get());
      } finally {
        waiter.shutdown();
      }
    });
    assertEquals("OK", answer);
  }
}
