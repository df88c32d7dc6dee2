/*
 * Login-layout screen whose content area shows the service agreement in a WebView. The retry bar
 * and the bottom agreement line are removed.
 */
package cn.sharesdk.cmcc.ui;

import android.app.Activity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import cn.sharesdk.framework.utils.n;

public class AgreementView extends LoginLayoutBuilder {
    private String contractUrl = "https://wap.cmpassport.com/resources/html/contract.html";

    public AgreementView(Activity activity) {
        // Passing false keeps the retry bar from showing at construction.
        super(activity, false);
    }

    protected void buildContent(LinearLayout content) {
        // Both calls change the same layout. The second leaves it GONE, so the content area takes
        // all of the remaining height.
        setBottomInvisible(true);
        setBottomHidden(true);

        retryBar.setVisibility(View.GONE);

        LinearLayout webViewLayout = new LinearLayout(context);

        WebView webView = new WebView(context);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        n.a(webView.getSettings(), true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        n.a(webView, false);

        webView.loadUrl(contractUrl);

        webViewLayout.addView(webView);

        content.addView(webViewLayout);
    }
}
