package org.android.volley;

/**
 * A request could not supply its authentication data.
 */
@SuppressWarnings("serial")
public class AuthFailureError extends VolleyError {
}
