/*
 * Runs one blocking HEAD or GET through HttpURLConnection with 10-second connect and read
 * timeouts. It returns the status code together with the whole body read into a byte array.
 */
package com.zenratra.utils.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpClient {
    private static final int TIMEOUT = 10 * 1000;

    public static Response head(Request request) throws IOException {
        return execute(request, "HEAD");
    }

    public static Response get(Request request) throws IOException {
        return execute(request, "GET");
    }

    private static Response execute(Request request, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            Response response = new Response();
            response.responseCode = connection.getResponseCode();
            // Codes of 400 and up are read from the error stream, which may be null; in that case
            // the body stays an empty array, never null.
            InputStream in = response.responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    content.write(buffer, 0, n);
                }
                in.close();
            }
            response.responseContent = content.toByteArray();
            return response;
        } finally {
            // Runs even when reading throws; that IOException still goes to the caller.
            connection.disconnect();
        }
    }
}
