/*
 * Servlet that serves WebDriver sessions backed by AndroidNativeDriver and sends two element
 * routes to Android-specific handlers.
 */
package com.google.android.testing.nativedriver.server;

import com.google.android.testing.nativedriver.server.handler.AndroidNativeFindChildElement;
import com.google.android.testing.nativedriver.server.handler.AndroidNativeSendKeys;

import javax.servlet.ServletException;

import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.server.DefaultDriverSessions;
import org.openqa.selenium.remote.server.DriverServlet;
import org.openqa.selenium.remote.server.DriverSessions;
import org.openqa.selenium.remote.server.renderer.EmptyResult;
import org.openqa.selenium.remote.server.renderer.JsonResult;
import org.openqa.selenium.remote.server.rest.ResultType;

/**
 * The WebDriver wire protocol over the app: sessions get an {@link AndroidNativeDriver}, and an
 * element's child search and send keys go to the Android handlers.
 */
public class AndroidNativeDriverServlet extends DriverServlet {

  @Override
  public void init() throws ServletException {
    // The sessions are stored under SESSIONS_KEY before super.init(), which looks up that
    // attribute. The servlet therefore uses this table, with the Android capability registered,
    // instead of building its own.
    DriverSessions sessions = new DefaultDriverSessions();
    sessions.registerDriver(DesiredCapabilities.android(), AndroidNativeDriver.class);
    getServletContext().setAttribute(SESSIONS_KEY, sessions);
    super.init();
    // Added after super.init() has set up the standard routes. The child search answers the found
    // element as JSON from ":response".
    addNewPostMapping("/session/:sessionId/element/:id/element", AndroidNativeFindChildElement.class)
        .on(ResultType.SUCCESS, new JsonResult(":response"));
    // Typing into an element answers with an empty body on success.
    addNewPostMapping("/session/:sessionId/element/:id/value", AndroidNativeSendKeys.class)
        .on(ResultType.SUCCESS, new EmptyResult());
  }
}
