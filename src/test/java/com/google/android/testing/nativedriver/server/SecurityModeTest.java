/*
 * Checks the security modes against the window's FLAG_SECURE and FLAG_DISMISS_KEYGUARD: under NONE
 * flags the app adds survive, under HARD they are gone after the pause.
 */
package com.google.android.testing.nativedriver.server;

import static org.junit.Assert.assertEquals;

import android.view.Window;
import android.view.WindowManager;

import org.junit.Test;

public class SecurityModeTest extends ScreenTest {

  @Test
  public void securityThreadClearsWindowFlagsByMode() throws Exception {
    Window window = screen.getWindow();
    int flags = WindowManager.LayoutParams.FLAG_SECURE | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
    assertEquals("OK", value("security.mode:NONE", null));
    pause(2500); // what the thread posted in its first mode, SMART, has run
    window.addFlags(flags);
    pause(2500);
    // The mask keeps only the two flags under test.
    assertEquals(flags, window.getAttributes().flags & flags);

    assertEquals("OK", value("security.mode:HARD", null));
    pause(2500);
    assertEquals(0, window.getAttributes().flags & flags);
  }
}
