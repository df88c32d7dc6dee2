/*
 * Stand-in for the tools library's page class: a page is an object that ShellActivity hosts, so a
 * plug-in needs no activity of its own in the app's manifest.
 */
package com.mob.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import java.util.HashMap;

public class FakeActivity {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    protected Activity activity;
    private FakeActivity resultReceiver;
    private HashMap<String, Object> result;

    /** Asks for a ShellActivity that hosts this page. */
    public void show(Context context, Intent intent) {
        Intent shell = intent == null ? new Intent() : intent;
        shell.setClass(context, ShellActivity.class);
        shell.putExtra(ShellActivity.PAGE, ShellActivity.register(this));
        if (!(context instanceof Activity)) {
            shell.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(shell);
    }

    /** As show; when this page finishes, its result goes to receiver.onResult. */
    public void showForResult(Context context, Intent intent, FakeActivity receiver) {
        resultReceiver = receiver;
        show(context, intent);
    }

    public void onCreate() {
    }

    /** Returns true when the page has handled the key. */
    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        return false;
    }

    public void onResult(HashMap<String, Object> data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void setResult(HashMap<String, Object> data) {
        result = data;
    }

    public void finish() {
        activity.finish();
    }

    public Context getContext() {
        return activity;
    }

    public void runOnUIThread(Runnable r) {
        mainHandler.post(r);
    }

    public void runOnUIThread(Runnable r, long delayMillis) {
        mainHandler.postDelayed(r, delayMillis);
    }

    public void requestPortraitOrientation() {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /** Called once the hosting activity finishes: hands the result on, after the current work. */
    void onFinished() {
        final FakeActivity receiver = resultReceiver;
        if (receiver != null) {
            mainHandler.post(() -> receiver.onResult(result));
        }
    }
}
