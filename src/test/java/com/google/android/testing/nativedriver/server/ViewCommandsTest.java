/*
 * Sends view commands over the line protocol to the screen's views and checks their answers and
 * effects: dumps, locations, reflective calls, list selection, text checks, taps, scripts, GPS and
 * layer type. Pauses let work the server posts to the UI thread run before the views are read.
 */
package com.google.android.testing.nativedriver.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.SpannableString;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.testing.nativedriver.server.web.SleepingBeauty;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ViewCommandsTest extends ScreenTest {

  @Test
  public void dumpsTheWindowAndAListsItems() throws Exception {
    JSONObject window = new JSONArray(value("dump:", null)).getJSONObject(0);
    assertEquals("com.experience.android.standin.StandInActivity", window.getString("activity"));
    // The plain dump omits rows off screen; only the extended dump reaches Item 29.
    assertTrue(value("dump:", null).contains("\"text\":\"Login\""));
    assertTrue(!value("dump:", null).contains("Item 29"));
    assertTrue(value("dump:extended", null).contains("\"text\":\"Item 29\""));
  }

  @Test
  public void tellsWhereAViewIsAndWhatIsAtAPoint() throws Exception {
    // The first two numbers locate the view; adding 5 to each gives a point that find.in.location
    // resolves to the Login button.
    String[] box = value("sync.get.location:", "text=Login").split(",");
    int x = Integer.parseInt(box[0]) + 5;
    int y = Integer.parseInt(box[1]) + 5;
    // The answer repeats the four numbers, then the view's type button and text Login between the
    // protocol's separators.
    assertEquals(box[0] + "," + box[1] + "," + box[2] + "," + box[3] + "0::0button10::00::0Login0::0false",
        value("find.in.location:" + x + "," + y, null));
    assertTrue(value("get.location.in.windows:", "text=Login").startsWith(box[0] + "," + box[1] + ","));
  }

  @Test
  public void callsTheViewsMethodsByReflection() throws Exception {
    assertEquals("Signed out", value("method:getText", "id=summary"));
    // The backslash escapes the comma, so the String argument is hello,world; a void method
    // answers null.
    assertEquals("null", value("setTransitionName,s:hello\\,world", "id=edit"));
    assertEquals("hello,world", value("getTransitionName", "id=edit"));
    // Arguments follow the name as type:value, i here for int.
    assertEquals("true", value("method:canScrollVertically,i:1", "id=list"));
    assertTrue(value("reflect:", "id=summary").contains("\"mn\":\"getText\""));
    assertNull("an unknown method answers no value", value("noSuchMethod", "id=summary"));
    assertNull("a method that throws answers no value", value("setSelection,i:100", "id=edit"));

    // the app keeps its UI thread busy for a second
    assertEquals("Signed out", whileUiRuns(() -> {
      // The UI thread is busy with this sleep when the request arrives; the answer must still
      // come.
      screen.runOnUiThread(() -> SleepingBeauty.sleep(1000));
      return valueOf(exchange(request("getText", "id=summary")).get(0));
    }));

    // the app's display metrics need correction: its density is twice the screen's
    screen.getApplicationContext().getResources().getDisplayMetrics().density *= 2;
    assertEquals("1.0", value("getScale", "class=WebViewType"));
  }

  @Test
  public void selectsAndScrollsLists() throws Exception {
    ListView list = (ListView) screen.findViewById(android.R.id.list);
    // Position 12 becomes the first visible row once the pause lets the scroll run.
    assertEquals("OK", value("set.location:12", "id=list"));
    pause(200);
    assertEquals(12, list.getFirstVisiblePosition());
    // The row locator after 0: is hex-encoded; its row is brought to the top.
    assertEquals("OK", value("list.select:0:" + hex("text=Item 20"), "id=list"));
    pause(200);
    assertEquals(20, list.getFirstVisiblePosition());
    assertEquals("error:notFound", value("list.select:0:" + hex("text=Item 99"), "id=list"));
    assertEquals("30", value("list.size:", "id=list"));
    assertEquals("OK", value("list.select:0:" + hex("text=Row 5"), "id=primary"));

    // Selecting inside a scrolling container that is no list scrolls it to the line.
    assertEquals("OK", value("list.select:0:" + hex("text=Line 20"), "id=tabcontent"));
    assertTrue(screen.findViewById(android.R.id.tabcontent).getScrollY() > 0);
    assertEquals("error:new scroll views found", value("list.size:", "id=title"));
  }

  @Test
  public void checksTextsOnTheScreen() throws Exception {
    // With t a part of a text matches, with f only a whole text.
    assertEquals("true", value("fast.text:t:" + hex("Welc"), null));
    assertEquals("false", value("fast.text:f:" + hex("Welc"), null));
    assertEquals("true", value("fast.text:f:" + hex("Welcome"), null));
    ((TextView) screen.findViewById(android.R.id.summary)).setText(new SpannableString("Styled"));
    assertEquals("true", value("fast.text:f:" + hex("Styled"), null));
  }

  @Test
  public void tapsByCoordinateNativelyAndByOperation() throws Exception {
    String[] box = value("sync.get.location:", "text=Login").split(",");
    String point = (Integer.parseInt(box[0]) + 10) + "," + (Integer.parseInt(box[1]) + 10);
    // Tapping 10 pixels inside the Login button sets the summary to Logged in.
    value("click.coordinate:" + point, null);
    assertEquals("Logged in", value("getText", "id=summary"));

    // Resets the summary so the native tap below must change it again.
    screen.runOnUiThread(() -> ((android.widget.TextView) screen.findViewById(android.R.id.summary)).setText("Signed out"));
    assertEquals("OK", value("clicknative:" + point, null));
    pause(500);
    assertEquals("Logged in", value("getText", "id=summary"));

    String[] check = value("sync.get.location:", "id=checkbox").split(",");
    // operation takes its name, the hex class name and the view's four location numbers; toggle
    // checks the box.
    assertEquals("true", value("operation:toggle," + hex("android.widget.CheckBox") + "," + String.join(",", check), null));
    assertEquals("true", value("isChecked", "id=checkbox"));
  }

  @Test
  public void runsScriptsOnTheViewAndTheScriptedClient() throws Exception {
    // jsExe takes a hex script, jsrun a plain one; both see the located view as view.
    assertEquals("Welcome!", value("jsExe:" + hex("view.getText() + '!'"), "id=title"));
    assertEquals("true", value("jsrun:view.getId() == Packages.android.R.id.title", "id=title"));

    assertEquals("OK", value("test1:", null));
    pause(1000);
    assertEquals("Logged in", value("getText", "id=summary"));
  }

  @Test
  public void fakesTheGpsAndTurnsHardwareLayersOff() throws Exception {
    // the device's location service takes only complete locations (time, elapsed time, accuracy)
    assertEquals("OK", ElementViewUtils.fakeGPSLocation(ElementContext.getInstance(), 32.5, 34.75));
    // Over the protocol, gps answers status OK without a value field.
    assertEquals("{\"status\":\"OK\"}", send(request("gps:32.5,34.75", null)).get(0));

    assertEquals("OK", value("disablehw:", null));
    assertEquals(View.LAYER_TYPE_SOFTWARE, screen.getWindow().getDecorView().getLayerType());
  }
}
