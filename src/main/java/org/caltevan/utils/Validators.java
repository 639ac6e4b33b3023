/*
 * Null counts as empty; a string of spaces does not, so callers trim first.
 */
package org.caltevan.utils;

import java.util.Map;

/**
 * 判空工具
 */
public class Validators {

	public static boolean isEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

	public static boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}
}
