/*
 * Stand-in for the tools library's main-thread handler: a message handled by a callback later.
 */
package com.mob.tools.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class UIHandler {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static boolean sendEmptyMessageDelayed(int what, long delayMillis, final Handler.Callback callback) {
        final Message msg = Message.obtain();
        msg.what = what;
        return handler.postDelayed(() -> callback.handleMessage(msg), delayMillis);
    }
}
