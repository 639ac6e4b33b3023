/*
 * Hands paths and MIME types to MediaScannerConnection.scanFile so the system indexes them; no
 * completion callback is passed.
 */
package org.caltevan.utils;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * 通知系统媒体库扫描文件
 */
public class MediaScanner {

	private final Context mContext;

	public MediaScanner(Context context) {
		mContext = context;
	}

	public void scanFiles(String[] paths, String[] mimeTypes) {
		MediaScannerConnection.scanFile(mContext, paths, mimeTypes, null);
	}
}
