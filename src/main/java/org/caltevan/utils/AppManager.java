/*
 * Keeps every activity registered through addActivity. AppExit finishes each one, empties the list
 * and kills the current process; nothing else removes an entry.
 */
package org.caltevan.utils;

import android.app.Activity;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity管理：退出应用时关闭登记过的Activity并结束进程
 */
public class AppManager {

	private static final AppManager INSTANCE = new AppManager();

	private final List<Activity> activities = new ArrayList<Activity>();

	public static AppManager getInstance() {
		return INSTANCE;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void AppExit() {
		for (Activity activity : activities) {
			activity.finish();
		}
		activities.clear();
		Process.killProcess(Process.myPid());
	}
}
