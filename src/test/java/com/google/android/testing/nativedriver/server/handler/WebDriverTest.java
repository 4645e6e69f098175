/*
 * Talks to the JSON wire HTTP server on the webdriver port: it opens a session, finds elements by
 * xpath, id, text and partial text, sends keys, and reads text, location, size, display state and
 * css. The HTTP calls run inside whileUiRuns, since the server needs the UI thread this test
 * thread runs.
 */
package com.google.android.testing.nativedriver.server.handler;

import static org.junit.Assert.assertEquals;

import android.widget.Button;
import android.widget.EditText;

import com.google.android.testing.nativedriver.server.ScreenTest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;

public class WebDriverTest extends ScreenTest {

  @Test
  public void findsChildrenByTextAndSendsKeysOverHttp() throws Exception {
    String[] answers = whileUiRuns(() -> {
      String session = session();
      // The container is a child, with a clazz attribute, of the view whose id is content; later
      // text searches run inside it.
      String container = element(call("POST", session + "/element",
          "{\"using\":\"xpath\",\"value\":\"//*[@id='content']/*[@clazz]\"}"));
      String login = element(call("POST", session + "/element/" + container + "/element",
          "{\"using\":\"text\",\"value\":\"Login\"}"));
      String remember = element(call("POST", session + "/element/" + container + "/element",
          "{\"using\":\"partial text\",\"value\":\"Remember\"}"));
      String edit = element(call("POST", session + "/element", "{\"using\":\"id\",\"value\":\"edit\"}"));
      // The two key chunks arrive as one text, ada@home.
      call("POST", session + "/element/" + edit + "/value", "{\"value\":[\"ada\",\"@home\"]}");
      // A search that finds nothing still answers a JSON body with a status.
      JSONObject missing = call("POST", session + "/element/" + container + "/element",
          "{\"using\":\"text\",\"value\":\"No such text\"}");
      return new String[] {
          call("GET", session + "/element/" + login + "/text", null).getString("value"),
          call("GET", session + "/element/" + remember + "/text", null).getString("value"),
          call("GET", session + "/element/" + edit + "/text", null).getString("value"),
          String.valueOf(missing.getInt("status"))};
    });
    assertEquals("Login", answers[0]);
    assertEquals("Remember me", answers[1]);
    assertEquals("User name::ada@home", answers[2]); // an edit field's text follows its hint
    assertEquals("ada@home", ((EditText) screen.findViewById(android.R.id.edit)).getText().toString());
    assertEquals("7", answers[3]); // no such element
  }

  @Test
  public void anElementAnswersWhereItIsAndWhetherItIsDisplayed() throws Exception {
    // The button's real screen position and size are the expected answers.
    Button login = (Button) screen.findViewById(android.R.id.button1);
    int[] onScreen = new int[2];
    login.getLocationOnScreen(onScreen);
    String[] answers = whileUiRuns(() -> {
      String session = session();
      String element = element(call("POST", session + "/element", "{\"using\":\"id\",\"value\":\"button1\"}"));
      String path = session + "/element/" + element;
      JSONObject location = call("GET", path + "/location", null).getJSONObject("value");
      JSONObject size = call("GET", path + "/size", null).getJSONObject("value");
      // displayed is a JSON boolean; toString gives true or false for the comparison.
      String displayed = call("GET", path + "/displayed", null).get("value").toString();
      String css = call("GET", path + "/css/color", null).getString("value");
      // Disables the button over the line protocol before displayed is asked a second time.
      exchange(request("setEnabled,b:false", "id=button1"));
      return new String[] {
          location.getInt("x") + "," + location.getInt("y"),
          size.getInt("width") + "x" + size.getInt("height"),
          displayed, css, call("GET", path + "/displayed", null).get("value").toString()};
    });
    assertEquals(onScreen[0] + "," + onScreen[1], answers[0]);
    assertEquals(login.getWidth() + "x" + login.getHeight(), answers[1]);
    assertEquals("true", answers[2]);
    assertEquals("button1;android.widget.Button", answers[3]);
    assertEquals("false", answers[4]); // a disabled view is not displayed
  }

  /**
   * The session path is what follows /wd/hub in the Location header; for a header ending in
   * /wd/hub/session/1 it is /session/1, which the other paths build on.
   */
  private static String session() throws Exception {
    String session = open("POST", "/session", "{\"desiredCapabilities\":{\"browserName\":\"android\"}}")
        .getHeaderField("Location");
    return session.substring(session.indexOf("/wd/hub") + "/wd/hub".length());
  }

  private static String element(JSONObject answer) throws Exception {
    // The found element's id sits in value.ELEMENT.
    return answer.getJSONObject("value").getString("ELEMENT");
  }

  private static JSONObject call(String method, String path, String body) throws Exception {
    HttpURLConnection connection = open(method, path, body);
    // Answers with status 400 or more carry their body on the error stream, where getInputStream
    // would throw.
    InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    in.transferTo(bytes);
    String text = bytes.toString(StandardCharsets.UTF_8).trim();
    // An empty body becomes an empty object so the caller always gets JSON.
    return new JSONObject(text.isEmpty() ? "{}" : text);
  }

  private static HttpURLConnection open(String method, String path, String body) throws Exception {
    HttpURLConnection connection = (HttpURLConnection)
        new URL("http://127.0.0.1:" + WEBDRIVER_PORT + "/wd/hub" + path).openConnection();
    // Redirects stay off so the session answer and its Location header reach the caller.
    connection.setInstanceFollowRedirects(false);
    connection.setRequestMethod(method);
    if (body != null) {
      connection.setDoOutput(true);
      try (OutputStream out = connection.getOutputStream()) {
        out.write(body.getBytes(StandardCharsets.UTF_8));
      }
    }
    // Asking for the status sends the request and waits for the answer, so the call is complete on
    // return.
    connection.getResponseCode();
    return connection;
  }
}
