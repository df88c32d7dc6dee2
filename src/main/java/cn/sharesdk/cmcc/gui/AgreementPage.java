/*
 * Shows the agreement screen: it locks portrait, builds an AgreementView on the host activity,
 * sets it as the content view and turns its loading state off.
 */
package cn.sharesdk.cmcc.gui;

import cn.sharesdk.cmcc.ui.AgreementView;

import com.mob.tools.FakeActivity;

/**
 * 类描述：协议页面Activity
 */
public class AgreementPage extends FakeActivity {
    private AgreementView agreementPageLayout;

    public void onCreate() {
        requestPortraitOrientation();
        agreementPageLayout = new AgreementView(activity);
        activity.setContentView(agreementPageLayout.getLayout());
        agreementPageLayout.showLoading(false);
    }
}
