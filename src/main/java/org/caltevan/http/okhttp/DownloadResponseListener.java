package org.caltevan.http.okhttp;

/**
 * 下载返回回调接口.
 */
public interface DownloadResponseListener {
    /**
     * 下载返回响应进度
     *
     * @param bytesRead     当前已读大小.
     * @param contentLength 总大小.
     * @param done          是否下载完毕.
     */
    void onResponseDownload(long bytesRead, long contentLength, boolean done);
}
