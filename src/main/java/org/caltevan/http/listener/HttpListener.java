package org.caltevan.http.listener;

/**
 * http请求Listener
 *
 * @param <T>
 */
public interface HttpListener<T> {
    /**
     * 数据接口请求回调监听，返回的数据直接转换成对象
     *
     * @param obj  解析后的对象
     */
    void onResponseListener(T obj);

    /**
     * 接口请求错误回调
     */
    void onErrorResponseListener();

}
