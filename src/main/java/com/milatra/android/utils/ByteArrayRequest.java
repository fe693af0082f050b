/*
 * Downloads a response body as raw bytes: parseNetworkResponse passes the body through untouched
 * with its cache headers, and deliverResponse hands it to the listener given at construction.
 */
package com.milatra.android.utils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * A form request whose answer is handed over as raw bytes (audio downloads). Callers give the
 * params by overriding getParams().
 */
public class ByteArrayRequest extends Request<byte[]> {

    private Response.Listener<byte[]> listener;

    public ByteArrayRequest(int method, String url, Response.Listener<byte[]> responseListener,
                            Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = responseListener;
        // Same url for every download: never cached, never queued behind one another.
        setShouldCache(false);
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // No decoding or charset handling: the array holds exactly the bytes the server sent.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        listener.onResponse(response);
    }
}
