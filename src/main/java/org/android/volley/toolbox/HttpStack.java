/*
 * Declares one deprecated contract that runs a Volley request with extra headers and returns an
 * Apache HttpResponse, possibly throwing IO or auth-failure errors.
 */
package org.android.volley.toolbox;

import java.io.IOException;
import java.util.Map;

import org.android.volley.AuthFailureError;
import org.android.volley.Request;

@Deprecated
public interface HttpStack {
    org.apache.http.HttpResponse performRequest(Request<?> request, Map<String,String> headers) throws IOException, AuthFailureError;
}
