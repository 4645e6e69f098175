/*
 * Picks a web-view controller for an Android view and builds it on the UI thread. getWebViewClient
 * first sorts the view into one of the WebViewType cases, by loadable class names and Chromium
 * class-name matching, and stores that case in a static field. It then posts a task that builds
 * the matching controller into a volatile static field. The calling thread polls that field until
 * it is set or the wait runs out.
 */
package com.google.android.testing.nativedriver.server.web;

import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.experitest.cordova.Cordova3;
import com.experitest.cordova.WebViewController;
import com.google.android.testing.nativedriver.server.ElementContext;

import org.apache.cordova.engine.SystemWebView;

@SuppressWarnings("all")
public class WebClientProvider
{
	/**
	 * Volatile because the UI-thread task writes it while the calling thread polls it.
	 */
	private static volatile WebViewController webViewController = null;

	private enum WebViewType
	{
		CORDOVA3, CORDOVA4, WEBKIT, CHROMIUM;
	}

	private static WebViewType webviewClassType = WebViewType.WEBKIT;

	/**
	 * Loads the class by name at run time, so a missing class gives false rather than an error.
	 */
	private static boolean isInstanceof(View view, String className)
	{
		Class clazz = null;
		try
		{
			clazz = Class.forName(className);
			return clazz.isAssignableFrom(view.getClass());
		} catch (Exception e)
		{
			Log.w("Experitest", "Not " + className + ". " + e.getClass().getName());
			return false;
		}
	}

	/**
	 * Returns null if the UI thread has not built a controller within ExperiWebClient.getTimeOut()
	 * plus 100 ms.
	 */
	public static WebViewController getWebViewClient(final View view, final int timeout)
	{

		try
		{
			// Cordova classes are checked before the plain WebView test, so a Cordova view is
			// never treated as plain WebKit.
			if (isInstanceof(view, "org.apache.cordova.CordovaWebView"))
			{
				webviewClassType = getCordova3ClassType();
			}
			else if (isInstanceof(view, "org.apache.cordova.engine.SystemWebView"))
			{
				Log.i("Experitest", "Cordova SystemWebView identify ");
				webviewClassType = WebViewType.CORDOVA4;
			}
			else if (!(view instanceof WebView) && isChromiumClass(view))
			{
				webviewClassType = WebViewType.CHROMIUM;
				Log.i("Experitest", "WebView class is chromium" + view.getClass());
			}
			else if (view instanceof WebView)
			{
				webviewClassType = WebViewType.WEBKIT;
				Log.i("Experitest", "WebView class is a webkit webview" + view.getClass());
			}
			else
			{
				webviewClassType = WebViewType.WEBKIT;
				Log.w("Experitest", "WebView class is a webkit webview" + view.getClass());
			}
		} catch (Exception e)
		{
			Log.w("Experitest", "can not get webview type , will try webkit webview", e);
			webviewClassType = WebViewType.WEBKIT;
		}

		// Cleared so that the wait loop below waits for this call's controller instead of
		// returning an earlier one.
		webViewController = null;
		ElementContext.getCurrentActivity().runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				WebView webView = null;
				// For a view that is not a WebView, webView stays null, and only the CHROMIUM case
				// passes the original view instead.
				if (view instanceof WebView)
					webView = (WebView) view;

				switch (webviewClassType)
				{
					case CORDOVA3:
						try
						{
							
							WebViewController cordova3 = new Cordova3(webView, timeout);
							cordova3.getClass().getMethod("setWebClient", WebViewController.class)
									.invoke(cordova3, new ExperiWebClient(webView, timeout, null));
							// handed to the waiting caller only once its web client is set
							webViewController = cordova3;
						} catch (Exception e)
						{
							Log.w("Experitest", "CordovaWebViewControllerProvider exception", e);
						
								// If the reflective setup fails, the WebKit controller is used
								// instead.
								webViewController = new ChromeClient(webView, timeout);
							
						}
				
						break;
					case CORDOVA4:
						try
						{

							webViewController = new CordovaClient((SystemWebView)view, timeout);
					

							
						} catch (Exception e)
						{
							Log.w("Experitest", "CordovaWebViewControllerProvider exception", e);
							webViewController = new ChromeClient(webView, timeout);
						}

						break;
					case CHROMIUM:
						//this is chromium web view
						webViewController = new ExperiChromiumClient(view, timeout);
						break;
					case WEBKIT:
						//this is webkit
						webViewController = new ChromeClient(webView, timeout);
						break;
					default:
						break;
				}

			}

		});
		long startTime = System.currentTimeMillis();
		// wait for the UI thread to create the controller
		while (webViewController == null && (System.currentTimeMillis() - startTime < ExperiWebClient.getTimeOut() + 100))
		{
			// Polls about four times a second until the UI task has set the field or the time runs
			// out.
			SleepingBeauty.sleep(249L);
		}

		Log.w("Experitest", "return ccc;");
		return webViewController;
		
	}

	/**
	 * For example, version 3.4 gives WEBKIT, and 3.5 gives CORDOVA3 on KitKat or newer but WEBKIT
	 * on older SDKs.
	 */
	private static WebViewType getCordova3ClassType()
	{
		float version = CordovaWebViewControllerProvider.getVersion();
		Log.i("Experitest", "Cordova WebView identify " + version);
		if (version <= 3.4)
		{
			Log.w("Experitest", "cordova has old version, not supported, will try webkit webview");
			return WebViewType.WEBKIT;
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
		{
			Log.i("Experitest",
				  "cordova affect kitkat and newer devices, use webkit webview class type");
			return WebViewType.WEBKIT;
		}
		return WebViewType.CORDOVA3;
	}

	public static boolean isWebViewType(View v)
	{
		if (v == null)
		{
			return false;
		}
		if (v instanceof WebView || isChromiumClass(v))
		{

			return true;
		}
		return false;
	}

	private static boolean isChromiumClass(View v)
	{
		// Matches on the class's string form, so subclasses with other names do not count as
		// Chromium.
		return v.getClass().toString().contains("org.chromium.content.browser.JellyBeanContentView")
				|| v.getClass().toString().contains("org.xwalk.core.internal.XWalkContentView");
	}

	public WebClientProvider()
	{
	}
}
