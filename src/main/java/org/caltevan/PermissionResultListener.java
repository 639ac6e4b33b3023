/*
 * Callback pair that reports whether a requested permission was granted or denied.
 */
package org.caltevan;

public interface PermissionResultListener {
	/**
	 * 获取权限会回调该方法
	 */
	void onPermissionGranted();

	/**
	 * 拒绝权限回调该方法
	 */
	void onPermissionDenied();

}
