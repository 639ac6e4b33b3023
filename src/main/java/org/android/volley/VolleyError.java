package org.android.volley;

/**
 * A failed request; networkResponse is the server's answer when there was one.
 */
@SuppressWarnings("serial")
public class VolleyError extends Exception {

    public final NetworkResponse networkResponse;

    public VolleyError() {
        networkResponse = null;
    }

    public VolleyError(NetworkResponse response) {
        networkResponse = response;
    }

    public VolleyError(Throwable cause) {
        super(cause);
        networkResponse = null;
    }
}
