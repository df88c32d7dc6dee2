/*
 * Handles the SMS-code fallback login on the CmccAuthFlow shared by LoginPage. A code request
 * checks the phone number, disables the button, starts a 60-second countdown and runs action "6".
 * A login tap passes the entered code as the password and runs action "7". The inner callback
 * forwards a non-empty-token result or any error to the outer callback, then closes with an
 * isFinish result so the LoginPage that opened it closes too. setRequestObj must be called before
 * onCreate, which attaches the callback to the flow.
 */
package cn.sharesdk.cmcc.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.cmcc.core.CmccAuthFlow;
import cn.sharesdk.cmcc.ui.SmsVerificationLayout;
import cn.sharesdk.cmcc.utils.CmccCallback;
import cn.sharesdk.cmcc.utils.CmccManager;

import com.mob.tools.FakeActivity;
import com.mob.tools.utils.ResHelper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述：短信验证页面Activity
 */

public class SmsVerificationPage extends FakeActivity implements View.OnClickListener {
    private CmccCallback<String> callback;
    private CmccCallback<String> insideCallback;
    /**
     * Shared with LoginPage. Phone number, password and callback are set on it from here.
     */
    private CmccAuthFlow request;

    private TextView getCodeView;
    private RelativeLayout loginLayout;
    private LinearLayout loadingLayout;
    private String code;
    private String phone;
    private String token;
    /**
     * Must be set before onCreate, because the layout is built with this value.
     */
    private boolean isShowErrorBar = false;

    /**
     * Seconds a user must wait between code requests.
     */
    private static final int RETRY_INTERVAL = 60;
    /**
     * Counts down from RETRY_INTERVAL once per second and goes back to RETRY_INTERVAL when it
     * reaches zero.
     */
    private int time = RETRY_INTERVAL;

    private CmccManager helper;
    private SmsVerificationLayout smsVerificationLayout;

    public void setCallback(CmccCallback<String> callback) {
        this.callback = callback;
    }

    public void setRequestObj(CmccAuthFlow authFlow) {
        this.request = authFlow;
    }

    public void setIsShowErrorBar(boolean isShowErrorBar) {
        this.isShowErrorBar = isShowErrorBar;
    }

    public void onCreate() {
        requestPortraitOrientation();
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

        smsVerificationLayout = new SmsVerificationLayout(activity, isShowErrorBar);
        activity.setContentView(smsVerificationLayout.getLayout());
        smsVerificationLayout.showLoading(false);

        getCodeView = smsVerificationLayout.getCodeView;
        getCodeView.setOnClickListener(this);

        loginLayout = smsVerificationLayout.loginLayout;
        loginLayout.setOnClickListener(this);
        loadingLayout = smsVerificationLayout.loadingLayout;
        phone = smsVerificationLayout.phoneNumber;
        code = smsVerificationLayout.verificationCode;

        helper = CmccManager.getInstance();
        insideCallback = new CmccCallback<String>() {
            public void handleResult(String data) {
                // A result without a non-empty token leaves the page open and reports nothing.
                if (parseResult(data)) {
                    if (callback != null) {
                        callback.complete(data);
                        callback = null;
                    }
                    finishAndCloseLoginPage();
                }
            }

            public void error(Throwable t) {
                // The page and the login page are closed before the error is forwarded.
                finishAndCloseLoginPage();
                if (callback != null) {
                    callback.error(t);
                    callback = null;
                }
            }

            public void cancel() {
                if (callback != null) {
                    callback.cancel();
                    callback = null;
                }
            }

            @Override
            public void complete(String t) {
                handleResult(t);
            }
        };
        request.setCallback(insideCallback);
    }

    /**
     * 解析返回数据，包含非空 token 时返回 true
     */
    private boolean parseResult(String data) {
        boolean isSuccess = false;
        try {
            // Unparseable data is caught, so the method returns false.
            JSONObject jsonObject = new JSONObject(data);
            if (jsonObject.has("token")) {
                token = (String) jsonObject.get("token");
                if (!TextUtils.isEmpty(token)) {
                    isSuccess = true;
                }
            }
        } catch (JSONException e) {
        }
        return isSuccess;
    }

    /**
     * Posts one tick per second on the UI thread, with the first tick after one second. With time
     * at 60, the first tick shows the send-again label with "(59)". The 60th tick brings time to
     * 0, resets it to 60 and enables the button again in #0080cc. Text changes are made only when
     * the get-code resource exists.
     */
    private void countDown() {
        runOnUIThread(new Runnable() {
            public void run() {
                int resId = ResHelper.getStringRes(getContext(), "ssdk_cmcc_get_vercode");
                time--;
                if (time == 0) {
                    time = RETRY_INTERVAL;
                    if (resId > 0) {
                        getCodeView.setText(resId);
                        getCodeView.setTextColor(Color.parseColor("#0080cc"));
                        getCodeView.setEnabled(true);
                    }
                } else {
                    if (resId > 0) {
                        int sendAgainId = ResHelper.getStringRes(getContext(), "ssdk_cmcc_send_again");
                        getCodeView.setText(sendAgainId);
                        getCodeView.setTextColor(Color.GRAY);
                        getCodeView.setEnabled(false);
                        // Appends the remaining seconds to the send-again text, for example
                        // "(42)".
                        getCodeView.setText(getCodeView.getText().toString() + "(" + time + ")");
                    }
                    // Posts itself again only while time is non-zero, so the chain stops after the
                    // reset tick.
                    runOnUIThread(this, 1000);
                }
            }
        }, 1000);
    }

    public void onClick(View v) {
        if (v == getCodeView) {
            phone = smsVerificationLayout.phoneNumber;
            // An invalid number shows a toast and returns before the button is disabled, so the
            // user can correct it and tap again.
            if (!helper.isPhoneNumberValid(phone)) {
                Toast.makeText(getContext(), ResHelper.getStringRes(getContext(), "ssdk_sms_dialog_error_title"), Toast.LENGTH_SHORT).show();
                return;
            }
            // The button is disabled and the countdown starts before the code request, so a second
            // tap sends nothing during the call.
            getCodeView.setEnabled(false);
            countDown();
            // The phone number is read from the layout at tap time, not from the value stored in
            // onCreate.
            request.setPhoneNumber(phone);
            request.startAction("6");
        } else if (v == loginLayout) {
            hideInput();
            loadingLayout.setVisibility(View.VISIBLE);
            code = smsVerificationLayout.verificationCode;
            request.setPassword(code);
            // Attached again before the login attempt, so the result of action "7" reaches this
            // page's callback.
            request.setCallback(insideCallback);
            request.startAction("7");
        }
    }

    /**
     * 结束页面并通知登录页关闭
     */
    private void finishAndCloseLoginPage() {
        // The isFinish entry lets LoginPage.onResult see that this page already ended the login,
        // so it closes and drops its callback instead of sending cancel.
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("isFinish", true);
        setResult(map);
        activity.finish();
    }

    /**
     * 隐藏软键盘
     */
    private void hideInput() {
        // Failures while hiding the keyboard are ignored, and a null input manager is skipped, so
        // the login attempt goes on anyway.
        try {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
            }
        } catch (Throwable t) {
        }
    }
}
