/*
 * Instrumentation that runs in the app's process and serves two command channels: a JSON server
 * and a Jetty server hosting the WebDriver servlet. onCreate reads both ports and registers the
 * activity tracker, then Instrumentation.start() runs onStart on a new thread. onStart starts the
 * application watchdog, the JSON server and the WebDriver server, in that order. The tracker keeps
 * ElementContext's current activity up to date for the command code. stopInstrumentation sets the
 * shared stopped flag before stopping everything, so startServer does nothing afterwards, and then
 * finishes the instrumentation.
 */
package com.experience.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.testing.nativedriver.server.AndroidNativeDriverServlet;
import com.google.android.testing.nativedriver.server.ElementContext;
import com.google.android.testing.nativedriver.server.service.ApplicationMonitor;
import com.google.android.testing.nativedriver.server.service.JSonServer;
import com.google.android.testing.nativedriver.server.service.SecurityModeHandler;

import org.openqa.jetty.http.SocketListener;
import org.openqa.jetty.jetty.Server;
import org.openqa.jetty.jetty.servlet.ServletHttpContext;
import org.openqa.jetty.util.InetAddrPort;

/**
 * The instrumentation that {@code am instrument} starts in the app's process: it serves the JSON
 * command protocol and the WebDriver protocol on the ports given as the arguments {@code port} and
 * {@code webdriverPort}.
 */
public class InstService extends Instrumentation {

  /**
   * Used when the instrumentation arguments have no "port" entry.
   */
  public static final int DEFAULT_PORT = 8888;
  /**
   * Used when the instrumentation arguments have no "webdriverPort" entry.
   */
  public static final int DEFAULT_WEBDRIVER_PORT = 8080;
  private static final String TAG = "Experitest";

  private JSonServer jsonServer;
  private int webDriverPort;
  private Server webDriverServer;
  private ApplicationMonitor applicationMonitor;
  /**
   * startServer reads this under its lock, but stopInstrumentation writes it without the lock, so
   * volatile makes the write visible; once true it never goes back to false.
   */
  private volatile boolean stopped;

  @Override
  public void onCreate(Bundle arguments) {
    super.onCreate(arguments);
    // Only the server object is built here, with its port fixed; it is started later in
    // startServer.
    jsonServer = new JSonServer(intArgument(arguments, "port", DEFAULT_PORT));
    webDriverPort = intArgument(arguments, "webdriverPort", DEFAULT_WEBDRIVER_PORT);
    // The target context's application is the app under test. The callbacks are registered before
    // start(), so activities resumed once the servers run are tracked.
    Application application = (Application) getTargetContext().getApplicationContext();
    application.registerActivityLifecycleCallbacks(new ActivityTracker());
    // Instrumentation.start() spawns a new thread that calls onStart, so starting the servers does
    // not block onCreate.
    start();
  }

  /**
   * Arguments arrive as strings: a "9000" entry gives 9000, while a missing entry or a null bundle
   * gives the default. A non-numeric value throws NumberFormatException out of onCreate.
   */
  private static int intArgument(Bundle arguments, String name, int defaultValue) {
    String value = arguments == null ? null : arguments.getString(name);
    return value == null ? defaultValue : Integer.parseInt(value);
  }

  @Override
  public void onStart() {
    SecurityModeHandler.getInstance();
    Context target = getTargetContext();
    applicationMonitor = new ApplicationMonitor(
        (ActivityManager) target.getSystemService(Context.ACTIVITY_SERVICE), target);
    applicationMonitor.startApplicationWatchdog(this);
    startServer();
    // A failure here is only logged, and the JSON server keeps serving. The servlet answers every
    // path below /wd/hub.
    try {
      webDriverServer = new Server();
      webDriverServer.addListener(new SocketListener(new InetAddrPort(webDriverPort)));
      ServletHttpContext context = (ServletHttpContext) webDriverServer.getContext("/wd/hub");
      context.addServlet("/*", AndroidNativeDriverServlet.class.getName());
      webDriverServer.start();
    } catch (Exception e) {
      Log.e(TAG, "Can not start the WebDriver server on port " + webDriverPort, e);
    }
  }

  /** Starts the JSON server unless it runs or the instrumentation has stopped. */
  public synchronized void startServer() {
    // Once stopInstrumentation has run, a start request is ignored.
    if (stopped) {
      return;
    }
    try {
      jsonServer.start();
    } catch (Exception e) {
      Log.e(TAG, "Can not start the JSON server", e);
    }
  }

  public synchronized void stopServer() {
    jsonServer.stop();
  }

  /** Stops the watchdog, the security thread and both servers, and ends the instrumentation. */
  public void stopInstrumentation() {
    // Set first so that any startServer call during or after shutdown returns without starting the
    // JSON server again.
    stopped = true;
    applicationMonitor.stop();
    SecurityModeHandler.getInstance().stop();
    stopServer();
    try {
      webDriverServer.stop();
    } catch (InterruptedException e) {
      // Restores the interrupt flag so callers can still see it, and shutdown goes on to finish.
      Thread.currentThread().interrupt();
    }
    // Ends the instrumentation with an OK result and an empty result bundle.
    finish(Activity.RESULT_OK, new Bundle());
  }

  /** Keeps the resumed activity for the commands. */
  private static class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityResumed(Activity activity) {
      ElementContext.setCurrentActivity(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
      // Clears only when the destroyed activity is still the current one, so a newer resumed
      // activity is not wiped out when an older one is destroyed.
      if (ElementContext.getCurrentActivity() == activity) {
        ElementContext.setCurrentActivity(null);
      }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
  }
}
