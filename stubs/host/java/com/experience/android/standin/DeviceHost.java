// The device host: Robolectric stands in for the Android device and its app process. It opens the
// stand-in app's screen, starts InstService as Android starts an instrumentation, and runs the
// main looper as Android's UI thread does, serving until the process exits (the exit: command).
package com.experience.android.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityThread;
import android.app.Application;
import android.app.IInstrumentationWatcher;
import android.app.IUiAutomationConnection;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Process;

import com.experience.android.InstService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Run with {@code mvn -q test-compile exec:exec}; the system properties port and webdriverPort
 * become the instrumentation's arguments.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceHost {

  @Test
  public void serve() throws Exception {
    Bundle arguments = new Bundle();
    for (String name : new String[] {"port", "webdriverPort"}) {
      String value = System.getProperty(name);
      if (value != null && !value.isEmpty()) {
        arguments.putString(name, value);
      }
    }
    startInstrumentation(arguments);
    openScreen();
    System.out.println("Serving the stand-in screen on 127.0.0.1; the exit: command ends it");
    runUiThread(null);
  }

  /**
   * Starts the instrumentation in this process as Android does: attached to the process and the
   * app, then onCreate with its arguments. The app is in the foreground.
   */
  public static InstService startInstrumentation(Bundle arguments) throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
    InstService instrumentation = new InstService();
    Method init = Instrumentation.class.getDeclaredMethod("init", ActivityThread.class,
        Context.class, Context.class, ComponentName.class, IInstrumentationWatcher.class,
        IUiAutomationConnection.class);
    init.setAccessible(true);
    ActivityThread thread = ActivityThread.currentActivityThread();
    Field profiler = ActivityThread.class.getDeclaredField("mProfiler");
    profiler.setAccessible(true);
    if (profiler.get(thread) == null) {
      // Android binds the app with a profiler, which finishing an instrumentation reads
      java.lang.reflect.Constructor<?> newProfiler = profiler.getType().getDeclaredConstructor();
      newProfiler.setAccessible(true);
      profiler.set(thread, newProfiler.newInstance());
    }
    init.invoke(instrumentation, thread, app, app,
        new ComponentName(app, InstService.class), null, null);
    instrumentation.onCreate(arguments);
    return instrumentation;
  }

  /** Opens the stand-in screen: created, resumed, shown, and its window focused. */
  public static StandInActivity openScreen() {
    return Robolectric.buildActivity(StandInActivity.class).setup().windowFocusChanged(true).get();
  }

  /** Sets the app's process, as the system's process list shows it, to the importance. */
  public static void setImportance(int importance) {
    Application app = RuntimeEnvironment.getApplication();
    ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
        app.getPackageName(), Process.myPid(), new String[] {app.getPackageName()});
    info.importance = importance;
    setProcesses(info);
  }

  /** Sets the system's process list; none at all when the app's process is gone. */
  public static void setProcesses(ActivityManager.RunningAppProcessInfo... processes) {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
        .setProcesses(Arrays.asList(processes));
  }

  /** Runs the main looper, as the UI thread, until the future is done (forever for null). */
  public static void runUiThread(Future<?> until) throws InterruptedException {
    while (until == null || !until.isDone()) {
      ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
      Thread.sleep(10);
    }
  }
}
