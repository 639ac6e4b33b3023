/*
 * Holds a request's method, URL, tag, cancel flag, retry policy and callbacks, and subclasses turn
 * a NetworkResponse into T through parseNetworkResponse. RequestQueue reads the flag and listeners
 * from worker and main threads. OkHttpStack reads the method, URL, current timeout and
 * getPostParams when it sends.
 */
package org.android.volley;

import java.util.Map;

/**
 * A request of the queue. In this fork the listeners and getPostParams() are public, for callers
 * that send a request themselves.
 */
public abstract class Request<T> {

    public interface Method {
        int GET = 0;
        int POST = 1;
    }

    private final int mMethod;
    private final String mUrl;
    private Object mTag;
    /**
     * volatile because cancel() runs on the caller's thread while RequestQueue checks the flag on
     * a worker thread and again on the main thread.
     */
    private volatile boolean mCanceled;
    /**
     * Each request gets its own policy: a 2500 ms first attempt and one retry with multiplier 1,
     * so the retry waits 2500 + 2500 = 5000 ms and a second timeout throws.
     */
    private DefaultRetryPolicy mRetryPolicy = new DefaultRetryPolicy(2500, 1, 1f);
    public final Response.Listener<T> mListener;
    public final Response.ErrorListener mErrorListener;

    public Request(int method, String url, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        mMethod = method;
        mUrl = url;
        mListener = listener;
        mErrorListener = errorListener;
    }

    public int getMethod() {
        return mMethod;
    }

    public String getUrl() {
        return mUrl;
    }

    public Object getTag() {
        return mTag;
    }

    public Request<?> setTag(Object tag) {
        mTag = tag;
        return this;
    }

    public void cancel() {
        mCanceled = true;
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    public DefaultRetryPolicy getRetryPolicy() {
        return mRetryPolicy;
    }

    public Request<?> setRetryPolicy(DefaultRetryPolicy retryPolicy) {
        mRetryPolicy = retryPolicy;
        return this;
    }

    /** The POST params; subclasses override it, null means none. */
    protected Map<String, String> getParams() throws AuthFailureError {
        return null;
    }

    /**
     * Public route to the protected getParams, so OkHttpStack, in another package, can build the
     * form body.
     */
    public Map<String, String> getPostParams() throws AuthFailureError {
        return getParams();
    }

    protected abstract T parseNetworkResponse(NetworkResponse response);
}
