/*
 * Stand-in for the tools library's HttpConnection over an HttpURLConnection.
 */
package com.mob.tools.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class HttpConnectionImpl23 implements HttpConnection {
    private final HttpURLConnection conn;

    public HttpConnectionImpl23(HttpURLConnection conn) {
        this.conn = conn;
    }

    public int getResponseCode() throws IOException {
        return conn.getResponseCode();
    }

    public InputStream getInputStream() throws IOException {
        return conn.getInputStream();
    }

    public InputStream getErrorStream() throws IOException {
        return conn.getErrorStream();
    }
}
