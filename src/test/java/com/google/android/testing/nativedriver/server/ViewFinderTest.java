/*
 * Checks locator syntax on the opened screen: text=, id=, class= and xpath= locators, including an
 * xpath with the cmd:matches regular-expression function; an unknown class finds nothing.
 */
package com.google.android.testing.nativedriver.server;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.experience.android.standin.DeviceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs under Robolectric directly, not as a ScreenTest, so no instrumentation is started; only the
 * screen is opened.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewFinderTest {

  @Test
  public void findsViewsOfTheScreenByTextIdXPathAndClass() throws Exception {
    DeviceHost.openScreen();

    View[] byText = ViewFinder.findViews("text=Login");
    assertEquals(1, byText.length);
    assertEquals(android.R.id.button1, byText[0].getId());

    View[] byId = ViewFinder.findViews("id=summary");
    assertEquals("Signed out", ((TextView) byId[0]).getText().toString());

    View[] byRegex = ViewFinder.findViews("xpath=//*[cmd:matches(@text, 'Line 1[0-9]')]");
    assertEquals(10, byRegex.length);

    assertEquals(1, ViewFinder.findViews("class=android.widget.CheckBox").length);
    assertEquals(Button.class, ViewFinder.findViews("xpath=//*[@class='android.widget.Button']")[0].getClass());
    assertEquals(0, ViewFinder.findViews("class=no.such.View").length);
  }
}
