package com.google.android.testing.nativedriver.server;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Unescapes the Java escapes (\n, \t, \", \\, \\uXXXX...) that clients put in command parameters.
 */
public class Escaping {

  public static String unescapeJava(String text) {
    return StringEscapeUtils.unescapeJava(text);
  }
}
