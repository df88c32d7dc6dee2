/*
 * Stand-in for the tools library's view of an answered HTTP connection.
 */
package com.mob.tools.network;

import java.io.IOException;
import java.io.InputStream;

public interface HttpConnection {
    int getResponseCode() throws IOException;

    InputStream getInputStream() throws IOException;

    InputStream getErrorStream() throws IOException;
}
