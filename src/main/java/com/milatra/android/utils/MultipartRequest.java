/*
 * Uploads a file with text fields as one multipart body built in memory. getBody writes each
 * params entry as a text part, then the file's part header, its bytes and the closing boundary.
 * getBodyContentType announces the same boundary, so the two must agree. Params come through
 * CustomRequest.getParams, which first turns null values into empty strings, and the JSON answer
 * is parsed by the inherited code.
 */
package com.milatra.android.utils;

import com.android.volley.Response;
import com.android.volley.VolleyLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Uploads one file as a multipart/form-data POST: the file is the part "file", every params entry
 * (the map may be null) a text part. The answer is a JSON object, read as CustomRequest reads it.
 */
public class MultipartRequest extends CustomRequest {

    private static final String LINE_END = "\r\n";

    private File file;
    /**
     * A fresh random boundary per request, with the dashes removed, so it is unlikely to occur
     * inside the file bytes.
     */
    private String boundary = "----Milatra" + UUID.randomUUID().toString().replace("-", "");

    public MultipartRequest(String url, File file, Map<String, String> params,
                            Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        super(Method.POST, url, params, responseListener, errorListener);
        this.file = file;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Map<String, String> params = getParams();
        try {
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    write(bos, "--" + boundary + LINE_END
                            + "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END
                            + LINE_END
                            + entry.getValue() + LINE_END);
                }
            }
            write(bos, "--" + boundary + LINE_END
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"" + LINE_END
                    + "Content-Type: application/octet-stream" + LINE_END
                    + LINE_END);
            // The whole file is copied into memory in 8 KB chunks before Volley sends anything, so
            // the body's size is the file's size plus the part headers.
            FileInputStream in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bos.write(buffer, 0, read);
            }
            in.close();
            // The closing delimiter has two dashes after the boundary, which tells the server that
            // no parts follow.
            write(bos, LINE_END + "--" + boundary + "--" + LINE_END);
        } catch (IOException e) {
            VolleyLog.e("MultipartRequest: cannot build the body: %s", e.toString());
        }
        return bos.toByteArray();
    }

    private void write(ByteArrayOutputStream bos, String text) throws IOException {
        bos.write(text.getBytes("UTF-8"));
    }
}
