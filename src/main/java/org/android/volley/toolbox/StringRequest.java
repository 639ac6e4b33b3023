/*
 * Decodes the body with the charset named in the Content-Type header: "text/plain;
 * charset=ISO-8859-1" decodes as ISO-8859-1, and with no header or no charset parameter it uses
 * UTF-8. It runs inside RequestQueue.perform on a worker thread, so a parse exception becomes an
 * error callback.
 */
package org.android.volley.toolbox;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.android.volley.NetworkResponse;
import org.android.volley.Request;
import org.android.volley.Response;
import org.apache.http.entity.ContentType;

/**
 * A request whose answer is the body as a String, in the answer's charset (UTF-8 when none).
 */
public class StringRequest extends Request<String> {

    public StringRequest(int method, String url, Response.Listener<String> listener,
            Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    @Override
    protected String parseNetworkResponse(NetworkResponse response) {
        String type = response.headers.get("Content-Type");
        Charset charset = type == null ? null : ContentType.parse(type).getCharset();
        return new String(response.data, charset == null ? StandardCharsets.UTF_8 : charset);
    }
}
