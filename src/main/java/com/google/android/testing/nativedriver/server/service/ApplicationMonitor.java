package com.google.android.testing.nativedriver.server.service;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.experience.android.InstService;
import com.google.android.testing.nativedriver.server.web.SleepingBeauty;

import java.util.List;

/**
 * a class to monitor when the application is entered or close the foreground
 */
public  class ApplicationMonitor {

	private final Context context;
	private final ActivityManager activityManager;
	private String applicationPackage = null;
	private volatile boolean stop = false;
	private final String TAG = "Experitest";

	/**
	 * start the thread.
	 * <li>Every 500 millisecond check if app is on background or not</li>
	 * <li>Every 500 millisecond check if app is on foreground or not</li>
	 */
	public void startApplicationWatchdog(final InstService instService) {
		// Checking if the application is in foreground or background

		if (!this.stop) {
			Log.w(TAG, "application watch dog is already running");
		}

		final Thread watchdog = new Thread("application watch dog") {
			@Override
			public void run() {

				while (!stop) {
					try {
						SleepingBeauty.sleep(500);
						ApplicationStatus applicationStatus = getApplicationStatus();
						switch (applicationStatus) {
						case BACKGROUND:
							instService.stopServer();
							break;
						case FOREGROUND:
							instService.startServer();
							break;
						case DESTROY:
							Log.i(TAG, "The application destroyed, will kill the "+
									 context.getPackageName() +" experitest service");
							instService.stopInstrumentation();
							break;

						}
					} catch (Exception e) {
						Log.w(TAG, "Can not get application status");
					}
				}
			}
		};
		watchdog.start();
	}

	private enum ApplicationStatus {
		FOREGROUND, BACKGROUND, DESTROY
	}

	public ApplicationMonitor(ActivityManager activityManager, Context context) {
		this.context = context;
		this.activityManager = activityManager;

		applicationPackage = context.getPackageName();
	}

	private ApplicationStatus getApplicationStatus() {

		activityManager.getAppTasks();

		List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfo = activityManager.getRunningAppProcesses();
		if (runningAppProcessInfo == null) {
			Log.w(TAG, "Can not get runningAppProcessInfo");
			return ApplicationStatus.DESTROY;
		} else if (runningAppProcessInfo.get(0).pkgList[0].equals(applicationPackage)) {
			if (runningAppProcessInfo.get(0).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return ApplicationStatus.FOREGROUND;
			} else { // BACKGROUND
				return ApplicationStatus.BACKGROUND;
			}
		} else {
			// check if it is paused
			for (ActivityManager.RunningAppProcessInfo info : runningAppProcessInfo) {
				if (info.pkgList[0].equals(applicationPackage)) {
					return ApplicationStatus.BACKGROUND;
				}
			}

			return ApplicationStatus.DESTROY;
		}

	}

	public void stop() {
		stop = true;

	}

}
