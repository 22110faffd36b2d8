/*
 * Gets the result of one HTTP request: either the IOException that ended it or the response.
 */
package com.zenratra.utils.http;

import java.io.IOException;

public interface Callback {
    void onFailure(Request request, IOException ioexception);

    void onResponse(Response response);
}
