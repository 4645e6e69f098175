/*
 * Tests the instrumentation's line protocol on a local socket: several JSON commands on one
 * connection, and whether the port accepts connections as the activity manager's process list
 * changes between foreground, cached and empty.
 */
package com.experience.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;

import com.experience.android.standin.DeviceHost;
import com.google.android.testing.nativedriver.server.ScreenTest;

import java.net.ConnectException;
import java.net.Socket;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class InstServiceTest extends ScreenTest {

  @Test
  public void answersEachCommandOnOneConnectionAndAnUnknownLocatorWithAnError() throws Exception {
    // The failing middle request must leave the connection open so the third still gets its
    // answer.
    List<String> answers = send(
        "{\"command\":\"getText\",\"element\":\"text=Login\"}",
        "{\"command\":\"getText\",\"element\":\"text=No such text\"}",
        "{\"command\":\"getText\",\"element\":\"id=summary\"}");
    assertEquals("Login", new JSONObject(answers.get(0)).getString("value"));
    assertEquals("ERROR", new JSONObject(answers.get(1)).getString("status"));
    assertEquals("Signed out", new JSONObject(answers.get(2)).getString("value"));
  }

  @Test
  public void watchdogFollowsTheAppToBackgroundForegroundAndItsEnd() throws Exception {
    DeviceHost.setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
    // Each 1.5 second pause runs the UI looper before the port is checked.
    pause(1500);
    assertTrue(refused());
    DeviceHost.setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
    pause(1500);
    assertEquals("Login", value("getText", "text=Login"));

    DeviceHost.setProcesses();
    pause(1500);
    assertTrue(refused());
    DeviceHost.setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
    pause(1500);
    assertTrue("a stopped instrumentation stays stopped", refused());
  }

  /**
   * Only ConnectException counts as refused; any other failure fails the test, and an accepted
   * socket closes at once.
   */
  private static boolean refused() {
    try (Socket socket = new Socket("127.0.0.1", PORT)) {
      return false;
    } catch (ConnectException e) {
      return true;
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }
}
