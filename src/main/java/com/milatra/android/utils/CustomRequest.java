/*
 * Sends a form POST through Volley and delivers the answer parsed as a JSONObject. Volley asks
 * getParams for the url-encoded body, parseNetworkResponse decodes and parses the bytes on a
 * worker thread, and deliverResponse passes the result to the listener. A decode or JSON failure
 * goes to the error listener instead, as a ParseError.
 */
package com.milatra.android.utils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A form request (the params map is sent url-encoded in the body) whose answer is a JSON object.
 */
public class CustomRequest extends Request<JSONObject> {

    private Response.Listener<JSONObject> listener;
    /**
     * Held by reference, not copied: getParams edits the caller's map in place.
     */
    private Map<String, String> params;

    public CustomRequest(int method, String url, Map<String, String> params,
                         Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = responseListener;
        this.params = params;
        // Every request posts to the same url, so a shared cache key would queue them one behind
        // the other; POST answers are never cached.
        setShouldCache(false);
    }

    @Override
    protected Map<String, String> getParams() {
        // Volley cannot encode a null value (a login without a push registration id): sent empty.
        // (MultipartRequest may come with no params at all.)
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Replacing the value through the entry leaves the map's structure unchanged, so
                // the iteration raises no ConcurrentModificationException.
                if (entry.getValue() == null) {
                    entry.setValue("");
                }
            }
        }
        return params;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, and is UTF-8 when the header names
            // none.
            String json = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            return Response.success(new JSONObject(json),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // Both failures become a ParseError, which Volley hands to the error listener instead
            // of onResponse.
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }
}
