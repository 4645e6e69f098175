/*
 * Runs JavaScript in an android.webkit.WebView and hands the reply to a waiting caller. The
 * constructor enables JavaScript, waits for content, records the view's existing chrome client by
 * reflection and installs the wrapping client it was given. A reply arrives either through
 * evaluateJavascript's callback or as a JS prompt starting with see:; each path stores the text in
 * Result and opens the ConditionVariable that getResult blocks on. After a reply, the original
 * chrome client, if one was found, is put back on the view.
 */
package com.google.android.testing.nativedriver.server.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.ConditionVariable;
import android.util.Log;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.experitest.cordova.WebViewController;
import com.google.android.testing.nativedriver.server.ElementContext;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.apache.commons.lang3.StringEscapeUtils;

@SuppressLint("SetJavaScriptEnabled")
public class ExperiWebClient implements WebViewController {

	/**
	 * Field names that findOriginalChromeClient follows, in this order, to step one layer deeper
	 * when the current layer holds no chrome client.
	 */
	private final String[] fieldNames = { "mProvider", "mCallbackProxy", "mContentsClientAdapter" };
	/**
	 * Field names under which a layer may hold its chrome client; the first non-null match is
	 * taken as the original client.
	 */
	private final String[] chromeFieldNames = { "mWebChromeClient", "chromeClient" };
	private final WebView webView;
	private final WebChromeClient originalChromeClient; // The original chrome
														// client
	private final WebChromeClient webChromeClient;
	private int height = -1;
	private final ConditionVariable eventHandled = new ConditionVariable();
	private static int timeOut = 30000;
	private final Result result = new Result();

	/**
	 * Holds the latest reply text; setting it opens eventHandled so that a blocked getResult
	 * wakes.
	 */
	class Result {
		private String message;

		public void setResult(String result) {
			Log.i("Experitest", "Result was set to: " + result);
			this.message = result;
			Log.w("Experitest", "unlock");

			eventHandled.open();
		}

		/**
		 * Cleans an evaluateJavascript value: it removes every see: occurrence, trims, drops one
		 * pair of enclosing quotes and unescapes JSON, so the literal text "see:a\"b" becomes a"b.
		 * A null value stores nothing and wakes no waiter, but the original chrome client is still
		 * restored.
		 */
		public void receiveValueFromScript(String value) {
			try {
				if (value != null) {
					Log.w("Experitest", "onReceiveValue message: " + value);

					value = value.replace("see:", "").trim();
					if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
						value = value.substring(1, value.length() - 1);
					}

					result.setResult(StringEscapeUtils.unescapeJson(value));
				} else {
					Log.w("Experitest", "onReceiveValue message else : " + value);
				}
			} finally {
				// Revert to the original client
				if (originalChromeClient != null) {
					Log.i("Experitest", "reset WebChromeClient");
					webView.setWebChromeClient(originalChromeClient);
				}
			}
		}

		public String get() {
			return message;
		}
	}

	/**
	 * Polls the content height, calling SleepingBeauty.sleep(100) between checks, until it is
	 * positive or timeout ms have passed. The original chrome client is looked up before
	 * setWebChromeClient replaces it at the end.
	 */
	ExperiWebClient(WebView view, int timeout, WebChromeClient webChromeClient) {
		this.webView = view;
		this.webChromeClient = webChromeClient;
		originalChromeClient = findOriginalChromeClient(view);
		long start = System.currentTimeMillis();
		boolean first = true;
		view.getSettings().setJavaScriptEnabled(true);
		while (true) {
			try {
				height = view.getContentHeight();
			} catch (Exception e) {
				Log.w("Experitest", "ChromeClient getContentHeight exception", e);
			}
			
			if(height > 0) {
				break;
			} 
		
			if (System.currentTimeMillis() - start > timeout) {
				Log.w("Experitest", "WebView is not ready will end on timeout");
				break;
			}
			
			if (first) {
				Log.w("Experitest", "WebView is not ready will wait");
				first = false;
			}
			SleepingBeauty.sleep(100);
		}

		Log.i("Experitest", "Current thread: " + Thread.currentThread().getName());
		Log.i("Experitest", "set WebChromeClient");
		view.setWebChromeClient(this.webChromeClient);
	}

	@Override
	public void setResult(String result) {
		this.result.setResult(result);
	}

	@Override
	public void runJavascript(final String js) {
		// getResult waits for this script's reply, not for an earlier one
		eventHandled.close();
		runJS(js);
		Log.d("Experitest", "Javascript: " + js);
		Log.d("Experitest", "Javascript end: " + js.substring(Math.max(js.length() - 100, 0), js.length()));
	}

	private void runJS(final String js) {
		Activity activity = ElementContext.getCurrentActivity();
		activity.runOnUiThread(new Runnable() {
			@SuppressLint("NewApi")
			public void run() {
				// From KitKat the value comes back through the ValueCallback. Below KitKat the
				// script is loaded as a URL with no callback, so a reply can arrive only through a
				// see: prompt or a setResult call.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
					webView.evaluateJavascript(js, new ValueCallback<String>() {
						@Override
						public void onReceiveValue(String s) {
							result.receiveValueFromScript(s);
						}
					});
				} else {

					webView.loadUrl(js);
				}
			}
		});
	}

	public static void setTimeOut(int timeOut) {
		ExperiWebClient.timeOut = timeOut;
	}

	public static int getTimeOut() {
		return timeOut;
	}

	/**
	 * Walks inward from the view for at most five steps. A level with getWebViewProvider is
	 * replaced by that provider. Otherwise a non-null mWebChromeClient or chromeClient field is
	 * returned, or else the first non-null field listed in fieldNames becomes the next level. A
	 * level offering none of these is retried until the five steps run out, and null is returned.
	 */
	private WebChromeClient findOriginalChromeClient(WebView view) {
		Object current = view;

		for (int fieldCount = 0; fieldCount < 5; fieldCount++) {
			// Try and find the System provider
			try {
				Method getWebViewProvider = current.getClass().getMethod("getWebViewProvider");
				Log.i("Expeirtest", "Found getWebViewProvider");
				current = getWebViewProvider.invoke(current);
				continue;
			} catch (Exception e) {
			}

			Field[] fields = current.getClass().getDeclaredFields();

			boolean foundFields = false;
			for (String fieldName : chromeFieldNames) {
				for (Field field : fields) {
					if (fieldName.equals(field.getName())) {
						Log.w("Experitest", "Found chrome: " + field.getName());
						field.setAccessible(true);
						Object subfield = null;
						try {
							subfield = field.get(current);
						} catch (Exception e) {
							Log.w("Experitest", "Failed to get field", e);
						}

						if (subfield != null) {
							return (WebChromeClient) subfield;
						} else {
							Log.w("Experitest", "Found chrome: " + field.getName() + " but it's null");
						}
					}
				}
			}

			for (String fieldName : fieldNames) {
				for (Field field : fields) {
					if (fieldName.equals(field.getName())) {
						Log.w("Experitest", "Found subfield: " + field.getName());
						field.setAccessible(true);
						Object subfield = null;
						try {
							subfield = field.get(current);
						} catch (Exception e) {
							Log.w("Experitest", "Failed to get field", e);
						}

						if (subfield != null) {
							current = subfield;
							foundFields = true;
							break;
						} else {
							Log.w("Experitest", "Found subfield: " + field.getName() + " but it's null");
						}
					}
				}

				// Only the first matching name in fieldNames order is followed at each level.
				if (foundFields) {
					Log.w("Experitest", "Found subfield: break " + current.getClass().getName());
					break;
				}

			}
		}
		Log.w("Experitest", "find original chrome client return null");
		return null;
	}

	/**
	 * A message starting with see: is the script's reply: it is acknowledged with SEE_ACK and
	 * stored with every see: removed, so see:{"a":1} stores {"a":1}. With no original client, the
	 * prompt is only acknowledged. If the original equals the wrapper, false is returned after a
	 * pause. Otherwise the original client handles the prompt and the wrapper stays installed. The
	 * finally block restores the original client on the UI thread in the first and third cases.
	 */
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		Log.w("Experitest", "js prompt message: " + message);

		boolean resetClient = true;
		try {
			if (message != null && message.startsWith("see:")) {
				Log.w("Experitest", "confirm message");
				result.confirm("SEE_ACK");
				this.result.setResult(message.replace("see:", ""));
				return true;
			}

			if (originalChromeClient == null) {
				Log.i("Experitest", "Cannot forward the onJsPromp as the original chrome client is null");
				result.confirm("SEE_ACK");
				return true;
			} else if (originalChromeClient.equals(webChromeClient)) {
				// The current Chrome client is the same as the original
				Log.w("Experitest", "The current chrome client is the same of the original");
				SleepingBeauty.sleep(500);
				return false;
			}

			// Forwarding to the original client, so don't reset it
			resetClient = false;
			Log.i("Experitest", "forward the method onJsPromp to original chrome client: " + originalChromeClient.getClass());
			boolean valueToReturn = originalChromeClient.onJsPrompt(view, url, message, defaultValue, result);
			Log.i("Experitest", "valueToReturn = " + valueToReturn);
			return valueToReturn;
		} finally {
			// We need to revert to original client
			if (resetClient && originalChromeClient != null) {
				Activity activity = ElementContext.getCurrentActivity();
				activity.runOnUiThread(new Runnable() {
					public void run() {
						Log.i("Experitest", "reset WebChromeClient");
						webView.setWebChromeClient(originalChromeClient);
					}
				});
			}
		}
	}

	@Override
	public String getResult() {
		Log.w("Experitest", "Web client Wait for result");
		long start = System.currentTimeMillis();
		try {
			Log.i("Experitest", "wait " + timeOut + "ms for result");

			eventHandled.block(timeOut);
		} catch (Exception e) {
			Log.w("Experitest", "eventHandled exception" + e.getMessage());
		}
		// A null message, whether no reply came or the last reply held nothing, is reported as
		// Result.TIME_OUT.
		if (result == null || result.get() == null) {
			Log.w("Experitest", "Timed out on " + (System.currentTimeMillis() - start));
			return com.google.android.testing.nativedriver.server.Result.TIME_OUT;
		}
		Log.w("Experitest", "get result - " + result.get());
		return result.get();
	}
}
