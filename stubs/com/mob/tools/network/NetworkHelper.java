/*
 * Stand-in for the tools library's network helper: only its timeouts.
 */
package com.mob.tools.network;

public class NetworkHelper {
    public static int connectionTimeout = 10 * 1000;
    public static int readTimout = 10 * 1000;

    public static class NetworkTimeOut {
        public int readTimout;
        public int connectionTimeout;
    }
}
