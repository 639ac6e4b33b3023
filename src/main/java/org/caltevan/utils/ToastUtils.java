/*
 * Posts each toast to the main looper through a new Handler, so it appears only after the main
 * thread runs its queued messages; AppTest idles the looper before reading it.
 */
package org.caltevan.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toast工具：可在任意线程调用，提示总在主线程显示
 */
public class ToastUtils {

	public static void displayTextShort(final Context context, final String text) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
