/*
 * Sends a form POST over HttpURLConnection and returns the response body as UTF-8 text.
 */
package org.caltevan.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * HttpURLConnection请求工具
 */
public class HttpUtils {

	/**
	 * 以表单方式post参数（值已由调用方编码），返回响应内容；错误状态码或网络异常时抛出IOException
	 *
	 * @param headers 额外的请求头，可为null
	 */
	public static String requestURLPost(String url, Map<String, String> params, Map<String, String> headers)
			throws IOException {
		StringBuilder body = new StringBuilder();
		// Joins entries as key=value with '&' in the map's iteration order, e.g. {a=1, b=2} gives
		// "a=1&b=2". Nothing is encoded here, and an empty map sends an empty body.
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(entry.getKey()).append('=').append(entry.getValue());
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// Set after the default Content-Type, so a caller header with that name replaces it.
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		// getInputStream throws for an error status
		try (InputStream in = conn.getInputStream()) {
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				result.write(buffer, 0, len);
			}
			// Decoded as UTF-8 whatever charset the server declares.
			return result.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
