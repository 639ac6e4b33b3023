/*
 * Adapts OkHttp to the HttpStack interface that RequestQueue.send calls. It builds an OkHttp
 * request from the Volley request, runs it synchronously on the calling worker thread and copies
 * status, headers and body into an Apache BasicHttpResponse. Error statuses are returned rather
 * than thrown; RequestQueue maps them to errors.
 */
package org.caltevan.http.okhttp.voghttp;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.android.volley.AuthFailureError;
import org.android.volley.Request;
import org.android.volley.toolbox.HttpStack;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;

/**
 * Volley的HttpStack，由OkHttp发送请求
 */
public class OkHttpStack implements HttpStack {

    private final OkHttpClient mClient = new OkHttpClient();

    @Override
    public HttpResponse performRequest(Request<?> request, Map<String, String> headers)
            throws IOException, AuthFailureError {
        int timeout = request.getRetryPolicy().getCurrentTimeout();
        // A client derived for this call from the shared one, with connect, read and write
        // timeouts all set to the policy's current value, e.g. 5000 ms on the retry under the
        // default policy.
        OkHttpClient client = mClient.newBuilder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                .build();
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.getUrl());
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        // Only POST gets a body; any other method is sent as the builder's default GET.
        if (request.getMethod() == Request.Method.POST) {
            FormBody.Builder form = new FormBody.Builder();
            Map<String, String> params = request.getPostParams();
            // Null params give an empty form body that is still sent as POST.
            if (params != null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    form.add(param.getKey(), param.getValue());
                }
            }
            builder.post(form.build());
        }
        // The body bytes are read fully into memory before try-with-resources closes the response
        // and frees its connection.
        try (Response response = client.newCall(builder.build()).execute()) {
            BasicHttpResponse result = new BasicHttpResponse(new ProtocolVersion("HTTP", 1, 1),
                    response.code(), response.message());
            // header(name) returns only the last value, so a repeated header collapses to one.
            for (String name : response.headers().names()) {
                result.addHeader(name, response.header(name));
            }
            result.setEntity(new ByteArrayEntity(response.body().bytes()));
            return result;
        }
    }
}
