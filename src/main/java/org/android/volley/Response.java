package org.android.volley;

/**
 * The callbacks a request delivers to.
 */
public class Response {

    public interface Listener<T> {
        void onResponse(T response);
    }

    public interface ErrorListener {
        void onErrorResponse(VolleyError error);
    }
}
