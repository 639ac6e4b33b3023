package org.android.volley.toolbox;

import android.content.Context;

import org.android.volley.RequestQueue;

public class Volley {

    /** Makes a queue that sends through the given stack, and starts it. */
    public static RequestQueue newRequestQueue(Context context, HttpStack stack) {
        RequestQueue queue = new RequestQueue(stack);
        queue.start();
        return queue;
    }
}
