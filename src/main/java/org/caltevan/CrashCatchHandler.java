/*
 * Process-wide singleton that, once init has run, appends each uncaught exception's stack trace to
 * crash.log in the app's files directory. It then hands the same thread and exception to the
 * handler that was the default before init. A failure to write the log is printed and does not
 * stop the hand-off.
 */
package org.caltevan;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * 全局异常捕获：把未处理异常的堆栈写入应用文件夹下的 crash.log，再交给原来的处理器
 */
public class CrashCatchHandler implements Thread.UncaughtExceptionHandler {

	private static final CrashCatchHandler INSTANCE = new CrashCatchHandler();

	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private Context mContext;

	private CrashCatchHandler() {
	}

	public static CrashCatchHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		mContext = context;
		// A second init must not make this handler its own predecessor.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Append mode keeps earlier crashes in the file; init must have set mContext before any
		// crash.
		try (PrintWriter writer = new PrintWriter(new FileWriter(new File(mContext.getFilesDir(), "crash.log"), true))) {
			ex.printStackTrace(writer);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
