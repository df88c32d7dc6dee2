/*
 * Builds the one-click login page's content on LoginLayoutBuilder: a centred black number label, a
 * login area from buildLoginArea with its own loading layout, and a change-number button, added in
 * that order. setWaiting only toggles the base class's bottom area.
 */
package cn.sharesdk.cmcc.ui;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.utils.j;

import com.mob.tools.utils.ResHelper;

/**
 * 一键登录页面的内容：脱敏的本机号码、登录区域和“切换账号”按钮
 */
public class LoginPageLayout extends LoginLayoutBuilder {
    /**
     * These public views stay null until buildContent runs, because only buildContent assigns
     * them.
     */
    public TextView phoneNumberText;
    public Button changeNumberButton;
    public RelativeLayout loginLayout;
    public LinearLayout loadingLayout;

    public LoginPageLayout(Activity activity) {
        // Passes false for the flag that SmsVerificationLayout passes on as showErrorBar.
        super(activity, false);
    }

    protected void buildContent(LinearLayout content) {
        phoneNumberText = new TextView(context);
        phoneNumberText.setTextSize(TypedValue.COMPLEX_UNIT_PX, j.b(48));
        phoneNumberText.setTextColor(Color.BLACK);
        phoneNumberText.setGravity(Gravity.CENTER);
        content.addView(phoneNumberText);

        loadingLayout = new LinearLayout(context);
        // loadingLayout must exist first because buildLoginArea takes it as a parameter; the tests
        // click the parent of the text view that shows this string.
        loginLayout = buildLoginArea("ssdk_cmcc_one_key_login", loadingLayout);
        content.addView(loginLayout);

        changeNumberButton = new Button(context);
        changeNumberButton.setText(ResHelper.getStringRes(context, "ssdk_cmcc_change_number"));
        content.addView(changeNumberButton);
    }

    /** 取号期间隐藏底部协议区域 */
    public void setWaiting(boolean waiting) {
        setBottomInvisible(waiting);
    }
}
