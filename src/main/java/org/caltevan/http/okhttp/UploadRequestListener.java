package org.caltevan.http.okhttp;

/**
 * 上传请求的进度回调接口.
 */
public interface UploadRequestListener {
    /**
     * 上传进度
     *
     * @param bytesWritten  数据写入大小.
     * @param contentLength 总大小.
     * @param done          是否上传完毕.
     */
    void onRequestUpload(long bytesWritten, long contentLength, boolean done);
}
