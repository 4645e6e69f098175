package com.google.android.testing.nativedriver.server.service;

import android.app.Activity;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.testing.nativedriver.server.ElementContext;
import com.google.android.testing.nativedriver.server.web.SleepingBeauty;

/**
 * Disable activity security flag
 */
public class SecurityModeHandler {

	private static SecurityModeHandler instance = new SecurityModeHandler();
	private SECURITYMODE securityMode = SECURITYMODE.SMART;
	private DisableSecurityThread disableSecurityThread = null;
	private final String TAG = "Experitest";

	class DisableSecurityThread extends Thread {

		private volatile boolean stop = false;

		public DisableSecurityThread() {
			super("activity security disable");
			this.setDaemon(true);
		}

		public void stopThread() {
			stop = true;

		}

		@Override
		public void run() {

			Activity previous = null;
			Activity current = null;

			while (true) {
				try {
					current = ElementContext.getCurrentActivity();

					switch (securityMode) {
					case NONE:
						break;
					case HARD:
						disableSecurityFlag(current);
						break;
					case SMART:
						if ((previous == null || !previous.equals(current))) {
							// new Activity opened
							disableSecurityFlag(current);
						}
						break;
					}

				} catch (Exception e) {
					Log.v(TAG, "DisableSecurity Thread Failure.", e);
				}

				previous = current;

				SleepingBeauty.sleep(2000);

				if (stop) {
					break;
				}

			}

		}
	}

	private SecurityModeHandler() {

		// launch thread
		disableSecurityThread = new DisableSecurityThread();
		disableSecurityThread.start();
	}

	public static SecurityModeHandler getInstance() {
		return instance;
	}

	public void stop() {

		if (disableSecurityThread != null) {
			disableSecurityThread.stopThread();
		}

	}

	/**
	 * hard/smart mode. On the activity's UI thread, clears the
	 * FLAG_SECURE, FLAG_DISMISS_KEYGUARD and FLAG_HARDWARE_ACCELERATED window flags.
	 */
	protected void disableSecurityFlag(final Activity currentActivity) {

		Log.d(TAG, "Try to disable security flag");

		if (currentActivity != null && currentActivity.getWindow() != null) {
			currentActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					int flags = currentActivity.getWindow().getAttributes().flags;

					if ((flags & WindowManager.LayoutParams.FLAG_SECURE) != 0) {

						Log.i(TAG, "disableSecurityFlag");

						try {
							currentActivity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_SECURE);
						} catch (Exception e) {
							Log.e(TAG, "Fail to disable FLAG_SECURE", e);
						}

					}

					if ((flags & WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD) != 0) {

						Log.i(TAG, "disable FLAG_DISMISS_KEYGUARD");

						try {
							currentActivity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
						} catch (Exception e) {
							Log.e(TAG, "Fail to disable FLAG_DISMISS_KEYGUARD", e);
						}

					}

					if ((flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) != 0) {

						Log.i(TAG, "disable FLAG_HARDWARE_ACCELERATED");

						try {
							currentActivity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
						} catch (Exception e) {
							Log.e(TAG, "Fail to disable FLAG_HARDWARE_ACCELERATED", e);
						}

					}

				}
			});
		} else {
			Log.d(TAG, "The activity is in the background");
		}
	}

	public  String updateSecurityMode(String mode) {
		try {
			securityMode = stringToSecurityMode(mode);
			return null;
		} catch (Exception e) {
			String message = "Failed to update security mode thread "+e.getMessage(); 
			Log.w(TAG, message, e);
			return message;
		}
		
	}

	public enum SECURITYMODE {
		HARD, SMART, NONE
	}

	private SECURITYMODE stringToSecurityMode(String securityMode) {
		SECURITYMODE securityModeFlag = this.securityMode;
		try {
			Log.d(TAG, "stringToSecurityMode parameter = " + securityMode);
			if (securityMode.equalsIgnoreCase("NONE") || securityMode.equalsIgnoreCase("false")) {
				securityModeFlag = SECURITYMODE.NONE;
			} else if (securityMode.equalsIgnoreCase("smart") || securityMode.equalsIgnoreCase("true")) {
				securityModeFlag = SECURITYMODE.SMART;
			} else if (securityMode.equalsIgnoreCase("hard")) {
				securityModeFlag = SECURITYMODE.HARD;
			}
		} catch (Exception e) {
			throw new RuntimeException("Invalid securityMode parameters " + securityMode + ". " + e.getMessage());
		}

		return securityModeFlag;
	}

}
