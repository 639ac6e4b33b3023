package org.android.volley;

/**
 * The server answered with an error status.
 */
@SuppressWarnings("serial")
public class ServerError extends VolleyError {

    public ServerError(NetworkResponse networkResponse) {
        super(networkResponse);
    }

    public ServerError() {
        super();
    }
}
