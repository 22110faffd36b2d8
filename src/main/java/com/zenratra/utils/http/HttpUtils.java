package com.zenratra.utils.http;

import java.io.IOException;

public class HttpUtils {

    /**
     * Runs the GET on a background thread and hands the response, or the IOException, to the
     * callback on that thread.
     */
    public static void get(final String url, final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Request request = new Request(url);
                Response response;
                try {
                    response = HttpClient.get(request);
                } catch (IOException e) {
                    callback.onFailure(request, e);
                    return;
                }
                callback.onResponse(response);
            }
        }).start();
    }
}
