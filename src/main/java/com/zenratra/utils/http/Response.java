/*
 * Status code and body bytes of one HTTP response, both set by HttpClient.
 */
package com.zenratra.utils.http;

public class Response {
    public int responseCode;
    public byte[] responseContent;
}
