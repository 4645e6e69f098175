package com.google.android.testing.nativedriver.server;

import android.os.Bundle;

import com.experience.android.InstService;
import com.experience.android.standin.DeviceHost;
import com.experience.android.standin.StandInActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the instrumentation with the stand-in screen, as the device host does, and stops it
 * after the test; its protocol client talks on 127.0.0.1 while the test's thread runs the UI
 * thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {

  public static final int PORT = 18888;
  public static final int WEBDRIVER_PORT = 18080;

  protected InstService instrumentation;
  protected StandInActivity screen;

  @Before
  public void startInstrumentation() throws Exception {
    Bundle arguments = new Bundle();
    arguments.putString("port", String.valueOf(PORT));
    arguments.putString("webdriverPort", String.valueOf(WEBDRIVER_PORT));
    instrumentation = DeviceHost.startInstrumentation(arguments);
    screen = DeviceHost.openScreen();
  }

  @After
  public void stopInstrumentation() {
    instrumentation.stopInstrumentation();
  }

  /** Lets the time pass while the UI thread runs. */
  public static void pause(final long millis) throws Exception {
    whileUiRuns(() -> {
      Thread.sleep(millis);
      return null;
    });
  }

  /** Sends the lines on one connection, while the UI thread runs, and returns the answers. */
  public static List<String> send(final String... lines) throws Exception {
    return whileUiRuns(() -> exchange(lines));
  }

  /** Sends the lines on one connection and returns the answers; the UI thread must run. */
  public static List<String> exchange(String... lines) throws Exception {
    try (Socket socket = connect()) {
      Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
      BufferedReader in = new BufferedReader(
          new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
      List<String> answers = new ArrayList<String>();
      for (String line : lines) {
        out.write(line + "\n");
        out.flush();
        answers.add(in.readLine());
      }
      return answers;
    }
  }

  /** A request line for the command on the element (null for the window's root view). */
  public static String request(String command, String element) {
    return "{\"command\":" + JSONObject.quote(command)
        + (element == null ? "" : ",\"element\":" + JSONObject.quote(element)) + "}";
  }

  /** The value of an answer, null when it has none. */
  public static String valueOf(String answer) throws Exception {
    return new JSONObject(answer).optString("value", null);
  }

  /** The answer's value to one command on the element. */
  public static String value(String command, String element) throws Exception {
    return valueOf(send(request(command, element)).get(0));
  }

  /** Runs the task on another thread while this one runs the UI thread, and returns its value. */
  public static <T> T whileUiRuns(Callable<T> task) throws Exception {
    ExecutorService executor = Executors.newSingleThreadExecutor();
    try {
      Future<T> future = executor.submit(task);
      DeviceHost.runUiThread(future);
      return future.get();
    } finally {
      executor.shutdown();
    }
  }

  /** Connects, waiting up to 5 seconds for the server to listen. */
  public static Socket connect() throws Exception {
    for (int attempt = 0; ; attempt++) {
      try {
        return new Socket("127.0.0.1", PORT);
      } catch (java.net.ConnectException e) {
        if (attempt == 50) {
          throw e;
        }
        Thread.sleep(100);
      }
    }
  }

  /** The text's characters as two hex digits each, as the protocol's hex parameters take them. */
  public static String hex(String text) {
    StringBuilder hex = new StringBuilder();
    for (char c : text.toCharArray()) {
      hex.append(String.format("%02x", (int) c));
    }
    return hex.toString();
  }
}
