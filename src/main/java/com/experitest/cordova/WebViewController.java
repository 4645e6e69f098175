package com.experitest.cordova;

/**
 * Runs a script in a web view and hands back its reply.
 */
public interface WebViewController {

  /** Starts the script; the reply arrives later. */
  void runJavascript(String js);

  /** Waits for the reply to the last script and returns it. */
  String getResult();

  /** Stores a reply that came by another way, and wakes {@link #getResult}. */
  void setResult(String result);
}
