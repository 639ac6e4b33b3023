/*
 * Runs each added request on a pool of four worker threads. perform sends it through send, which
 * retries timeouts under the request's policy, then turns status 500 and above into ServerError
 * and 400–499 into ClientError, parses the rest and posts the listener call to the main thread.
 * mCurrentRequests holds the requests in flight so cancelAll can reach them, and every access to
 * it locks on the set itself. start must run before add, since add uses the executor that start
 * creates.
 */
package org.android.volley;

import android.os.Handler;
import android.os.Looper;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.android.volley.toolbox.HttpStack;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Sends requests on worker threads through an HttpStack and delivers their results on the main
 * thread.
 */
public class RequestQueue {

    private final HttpStack mStack;
    private final Set<Request<?>> mCurrentRequests = new HashSet<Request<?>>();
    private final Handler mDelivery = new Handler(Looper.getMainLooper());
    private ExecutorService mExecutor;

    public RequestQueue(HttpStack stack) {
        mStack = stack;
    }

    public void start() {
        // Four fixed workers; until this runs mExecutor is null and add fails.
        mExecutor = Executors.newFixedThreadPool(4);
    }

    public <T> Request<T> add(final Request<T> request) {
        synchronized (mCurrentRequests) {
            mCurrentRequests.add(request);
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                perform(request);
            }
        });
        return request;
    }

    /** Cancels every request with this tag: none of them is delivered. */
    public void cancelAll(Object tag) {
        synchronized (mCurrentRequests) {
            for (Request<?> request : mCurrentRequests) {
                // tag must be non-null, since equals is called on it; requests whose tag is null
                // never match.
                if (tag.equals(request.getTag())) {
                    request.cancel();
                }
            }
        }
    }

    private <T> void perform(final Request<T> request) {
        try {
            // A request canceled before a worker picks it up is never sent.
            if (request.isCanceled()) {
                return;
            }
            NetworkResponse response = send(request);
            // Example: 503 gives ServerError, 404 gives ClientError, and 302 goes on to parsing.
            if (response.statusCode >= 500) {
                throw new ServerError(response);
            } else if (response.statusCode >= 400) {
                throw new ClientError(response);
            }
            final T result = request.parseNetworkResponse(response);
            deliver(request, new Runnable() {
                @Override
                public void run() {
                    request.mListener.onResponse(result);
                }
            });
        } catch (Exception e) {
            // Any failure, including one thrown by parseNetworkResponse or an IOException other
            // than a timeout, reaches the error listener; exceptions that are not VolleyErrors are
            // wrapped as the cause.
            final VolleyError error = e instanceof VolleyError ? (VolleyError) e : new VolleyError(e);
            deliver(request, new Runnable() {
                @Override
                public void run() {
                    request.mErrorListener.onErrorResponse(error);
                }
            });
        } finally {
            // Runs on every path, so a finished request leaves the set whether it succeeded,
            // failed or was canceled.
            synchronized (mCurrentRequests) {
                mCurrentRequests.remove(request);
            }
        }
    }

    private NetworkResponse send(Request<?> request) throws Exception {
        while (true) {
            try {
                // Each attempt passes a fresh empty header map; OkHttpStack reads the policy's
                // current timeout, so a retry uses the grown value.
                HttpResponse httpResponse = mStack.performRequest(request, new HashMap<String, String>());
                // Case-insensitive keys let StringRequest find Content-Type whatever case the
                // server used; a repeated header name keeps its last value.
                Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
                for (Header header : httpResponse.getAllHeaders()) {
                    headers.put(header.getName(), header.getValue());
                }
                byte[] data = httpResponse.getEntity() == null ? new byte[0]
                        : EntityUtils.toByteArray(httpResponse.getEntity());
                return new NetworkResponse(httpResponse.getStatusLine().getStatusCode(), data, headers);
            } catch (SocketTimeoutException e) {
                // Either throws the wrapped timeout, which leaves the loop and lands in perform's
                // catch, or grows the timeout and loops for another attempt.
                request.getRetryPolicy().retry(new VolleyError(e));
            }
        }
    }

    private void deliver(final Request<?> request, final Runnable delivery) {
        mDelivery.post(new Runnable() {
            @Override
            public void run() {
                // Checked again on the main thread, so a request canceled after its response
                // arrived still gets no callback.
                if (!request.isCanceled()) {
                    delivery.run();
                }
            }
        });
    }
}
