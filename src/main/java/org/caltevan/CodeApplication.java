/*
 * Application subclass that publishes itself through a static accessor when created and registers
 * the crash-catching handler with the application context; it also offers a check of the
 * debuggable flag.
 */
package org.caltevan;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

public class CodeApplication extends Application {

	/**
	 * Stays null until onCreate runs, so getContext returns null before the application has been
	 * created.
	 */
	private static CodeApplication sApplication = null;

	public static CodeApplication getContext() {
		return sApplication;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sApplication = this;

		CrashCatchHandler crashCatchHandler = CrashCatchHandler.getInstance();
		// 注册crashHandler
		crashCatchHandler.init(getApplicationContext());
	}
	// 应用程序是否是调试版本
	public static boolean isApkDebugable(Context context) {
		try {
			ApplicationInfo info = context.getApplicationInfo();

			// Tests the FLAG_DEBUGGABLE bit of the flags; any exception is printed and the method
			// falls through to false.
			return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
