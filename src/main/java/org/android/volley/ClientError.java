/*
 * Gives ServerError a subtype built either from a network response or with none.
 */
package org.android.volley;

@SuppressWarnings("serial")
public class ClientError extends ServerError {

    public ClientError(NetworkResponse networkResponse) {
        super(networkResponse);
    }

    public ClientError() {
        super();
    }
}
