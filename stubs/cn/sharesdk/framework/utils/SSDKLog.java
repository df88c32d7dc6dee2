/*
 * Stand-in for the host framework's logger: b() gives the one logger, whose a, b and c write to
 * the Android log at error, debug and warning level.
 */
package cn.sharesdk.framework.utils;

import android.util.Log;

public class SSDKLog {
    private static final String TAG = "ShareSDK";
    private static final SSDKLog instance = new SSDKLog();

    public static SSDKLog b() {
        return instance;
    }

    public void a(Throwable t) {
        Log.e(TAG, "", t);
    }

    public void a(String msg) {
        Log.e(TAG, msg);
    }

    public void b(Throwable t) {
        Log.d(TAG, "", t);
    }

    public void b(String msg) {
        Log.d(TAG, msg);
    }

    public void c(Throwable t) {
        Log.w(TAG, "", t);
    }
}
