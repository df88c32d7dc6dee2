/*
 * Stand-in for the tools library's callback that reads an HTTP answer.
 */
package com.mob.tools.network;

public interface HttpResponseCallback {
    void onResponse(HttpConnection connection) throws Throwable;
}
