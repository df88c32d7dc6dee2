/*
 * Stand-in for the host framework's WebView settings helper.
 */
package cn.sharesdk.framework.utils;

import android.webkit.WebSettings;
import android.webkit.WebView;

public class n {
    /** Turns JavaScript on or off. */
    public static void a(WebSettings settings, boolean javaScript) {
        settings.setJavaScriptEnabled(javaScript);
    }

    /** Allows or forbids access to local files. */
    public static void a(WebView webView, boolean fileAccess) {
        webView.getSettings().setAllowFileAccess(fileAccess);
    }
}
