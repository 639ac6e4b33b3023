package org.caltevan;

/**
 * @Description  定义请求返回后，成功与失败的逻辑封装
 * @param <T>
 */
public interface HttpListener<T> {
	
	/**
	 * 请求成功
	 * @param response
	 */
	void onResponseListener(T response);
	
	/**
	 * 请求失败
	 */
	void onErrorResponseListener();
	
}
