/*
 * Adapter for paged HTTP callbacks. Both callbacks are empty, so subclasses override only the ones
 * they need. The public fields allPages and totalRows hold counts, and only totalRows has
 * accessors.
 */
package org.caltevan.http.listener;

/**
 * http请求分页Listener
 *
 * @param <T>
 */
public abstract class HttpListenerPages<T> implements HttpListener<T> {
    public int allPages;
    public int totalRows;

    /**
     * 数据接口请求回调监听，返回的数据直接转换成对象
     *
     * @param obj  解析后的对象
     */
    public void onResponseListener(T obj){}

    /**
     * 接口请求错误回调
     */
    public void onErrorResponseListener(){}

    public int getTotalRows() {
        return totalRows;
    }

    public void setTotalRows(int totalRows) {
        this.totalRows = totalRows;
    }
}
