/*
 * Runs JavaScript and page-wait commands against the screen's web views: the one found by
 * class=WebViewType, two views located by their class names and a Chromium content view. It also
 * checks that script commands on a plain text view answer no value.
 */
package com.google.android.testing.nativedriver.server.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.experitest.cordova.WebViewController;
import com.google.android.testing.nativedriver.server.ScreenTest;
import com.google.android.testing.nativedriver.server.ViewFinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class WebViewCommandsTest extends ScreenTest {

  /**
   * These two views are located by xpath on their clazz attribute, the Chromium view by class=.
   */
  private static final String CORDOVA3 = "xpath=//*[@clazz='com.experience.android.standin.ScriptCordovaWebView']";
  private static final String CHROMIUM = "class=org.chromium.content.browser.JellyBeanContentView";
  private static final String CORDOVA4 = "xpath=//*[@clazz='com.experience.android.standin.ScriptSystemWebView']";

  @Test
  public void jsRunAnswersTheScriptsValueThroughWebKitAndCordova() throws Exception {
    assertEquals("42", value("js.run:6*7", "class=WebViewType"));
    assertEquals("ab", value("js.run:'a' + 'b'", CORDOVA3));
    assertEquals("2", value("js.run:[1, 2].length", CORDOVA4));
  }

  @Test
  public void jsRunAnswersTheScriptsValueThroughChromiumsContentView() throws Exception {
    assertEquals("42", value("js.run:6*7", CHROMIUM));

    // one controller, two scripts: each answer is its own script's
    View contentView = ViewFinder.findViews(CHROMIUM)[0];
    String[] answers = whileUiRuns(() -> {
      WebViewController controller = WebClientProvider.getWebViewClient(contentView, 30000);
      controller.runJavascript("1 + 1");
      // Each getResult is read before the next runJavascript, so it must hold only the latest
      // script's answer.
      String first = controller.getResult();
      controller.runJavascript("2 + 2");
      return new String[] {first, controller.getResult()};
    });
    assertEquals("2", answers[0]);
    assertEquals("4", answers[1]);
  }

  @Test
  public void javascriptRunOnAViewThatIsNoWebViewRunsNothing() throws Exception {
    // javascript.run takes a hex-encoded script, js.run a plain one; on a view that is no web view
    // both answer no value.
    assertNull(value("javascript.run:" + hex("document.title"), "id=title"));
    assertNull(value("js.run:1", "id=title"));
  }

  @Test
  public void webWaitAnswersTimeoutUnlessAPageFinishes() throws Exception {
    // With no page loading, the wait runs out after 1000 ms and answers timeout.
    assertEquals("timeout", value("web.wait:1000", "class=WebViewType"));

    String answer = whileUiRuns(() -> {
      ExecutorService waiter = Executors.newSingleThreadExecutor();
      try {
        // The 10-second wait runs on its own thread and connection; calling loadUrl with
        // about:blank a second later ends it with OK.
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
