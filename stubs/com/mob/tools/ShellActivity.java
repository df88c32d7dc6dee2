/*
 * Stand-in for the tools library's shell activity: it hosts one FakeActivity page and forwards
 * its creation, keys, permission answers and finish to that page.
 */
package com.mob.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.HashMap;

public class ShellActivity extends Activity {
    static final String PAGE = "page";
    private static final HashMap<String, FakeActivity> waiting = new HashMap<String, FakeActivity>();
    private static int count;
    private FakeActivity page;

    static synchronized String register(FakeActivity page) {
        String key = String.valueOf(++count);
        waiting.put(key, page);
        return key;
    }

    private static synchronized FakeActivity take(String key) {
        return waiting.remove(key);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        page = take(getIntent().getStringExtra(PAGE));
        if (page == null) {
            super.finish();
            return;
        }
        page.activity = this;
        page.onCreate();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return page.onKeyEvent(event.getKeyCode(), event) || super.dispatchKeyEvent(event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        page.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void finish() {
        if (!isFinishing()) {
            super.finish();
            if (page != null) {
                page.onFinished();
            }
        }
    }
}
