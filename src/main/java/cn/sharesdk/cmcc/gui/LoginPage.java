/*
 * Runs the one-tap login page on top of a CmccAuthFlow. onCreate shows a waiting layout and fails
 * at once if getSimState returns 0. Otherwise it asks for phone-state permission, and start() then
 * runs either action "3" or, after an SMS-permission request, action "4". A result carrying a
 * non-empty token finishes the page and goes to the outer callback. A result without one shows the
 * phone number and a login button that runs action "5". Errors either retry through the
 * SMS-permission path or hand off to SmsVerificationPage, whose result comes back through
 * onResult.
 */
package cn.sharesdk.cmcc.gui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.cmcc.core.CmccAuthFlow;
import cn.sharesdk.cmcc.ui.LoginPageLayout;
import cn.sharesdk.cmcc.utils.CmccCallback;
import cn.sharesdk.cmcc.utils.CmccManager;
import cn.sharesdk.framework.utils.SSDKLog;

import com.mob.MobSDK;
import com.mob.tools.FakeActivity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述：登陆页面Activity
 */
public class LoginPage extends FakeActivity implements View.OnClickListener {
    /**
     * Created in start(). startRequestSMS and onClick reuse it, and showSmsPage hands it to the
     * SMS page.
     */
    private CmccAuthFlow cmccLoginRequest;
    private String appId;
    private String appKey;
    /**
     * The outer listener. Each path in this class that reports to it clears it right after, so a
     * later event does not reach it.
     */
    private CmccCallback<String> callback;
    /**
     * Attached to the flow again before each startAction, because the flow may hold a different
     * callback by then.
     */
    private CmccCallback<String> insideCallback;

    private TextView phoneNumberText;
    private Button changeNumberButton;
    /**
     * Filled by parseResult even when no token is present, and shown on the login layout.
     */
    private String securityPhone;
    private String token;
    private RelativeLayout loginLayout;
    private LinearLayout loadingLayout;

    private CmccManager helper;
    private LoginPageLayout loginPageLayout;

    /**
     * Must be called before the page starts, since start() passes these values to the new flow.
     */
    public void setAuthParams(String appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
    }

    /**
     * Must be set before onCreate, which passes it to the layout and calls error on it when no SIM
     * is found.
     */
    public void setCallback(CmccCallback<String> callback) {
        this.callback = callback;
    }

    public void onCreate() {
        requestPortraitOrientation();
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        helper = CmccManager.getInstance();
        loginPageLayout = new LoginPageLayout(activity);
        loginPageLayout.setCallback(callback);
        activity.setContentView(loginPageLayout.getLayout());
        loginPageLayout.showLoading(true);
        loginPageLayout.setWaiting(true);

        // A SIM state of 0 reports an error, clears the callback so nothing else reaches it, and
        // closes the page.
        if (helper.getSimState() == 0) {
            callback.error(new Throwable("SIM card is not installed on the phone"));
            callback = null;
            activity.finish();
        } else {
            // Request code 1 asks for phone-state permission, and the flow goes on to start().
            checkPermission(1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] params, int[] grantResults) {
        // Code 1 calls start() whether or not the permission was granted. Code 2 opens the SMS
        // page when the permission is denied, and runs action "4" in every other case.
        if (requestCode == 1) {
            start();
        } else if (requestCode == 2) {
            // A null or empty result array is handled like a grant.
            if (grantResults != null && grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    showSmsPage(true);
                    activity.finish();
                } else {
                    startRequestSMS();
                }
            } else {
                startRequestSMS();
            }
        }
    }

    /**
     * API 22 及以下无需动态申请权限，直接继续对应流程
     *
     * @param permissionType 1 对应 start()，2 对应 startRequestSMS()
     */
    private void checkPermission(int permissionType) {
        // Above API 22 the activity asks for the permission, with the type as request code. The
        // flow then goes on through onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (permissionType == 1) {
                start();
            } else if (permissionType == 2) {
                startRequestSMS();
            }
        } else {
            // Type 1 maps to READ_PHONE_STATE and any other type to READ_SMS. The type is also
            // used as the request code.
            String permission = permissionType == 1 ? Manifest.permission.READ_PHONE_STATE
                    : Manifest.permission.READ_SMS;
            activity.requestPermissions(new String[]{permission}, permissionType);
        }
    }

    private void start() {
        cmccLoginRequest = new CmccAuthFlow();
        cmccLoginRequest.setAppCredentials(appId, appKey);
        // Routes every flow outcome through this page: results go to initView, errors to a retry
        // or to the SMS page, and cancel to the outer callback.
        insideCallback = new CmccCallback<String>() {
            public void handleResult(String data) {
                initView(data);
            }

            public void error(Throwable t) {
                SSDKLog.b().c(t);
                String msg = t.getMessage();
                // For example, an error message containing 103111 leads to checkPermission(2) and
                // then action "4". A null, empty or other message opens the SMS page with the
                // error bar and closes this page.
                if (!TextUtils.isEmpty(msg) && msg.contains("103111")) {
                    checkPermission(2);
                } else {
                    //显示短信验证页面
                    showSmsPage(true);
                    activity.finish();
                }
            }

            // Acts only while the outer callback is still set. The page is finished before the
            // cancel is forwarded.
            public void cancel() {
                if (callback != null) {
                    activity.finish();
                    callback.cancel();
                    callback = null;
                }
            }

            @Override
            public void complete(String t) {
                handleResult(t);
            }
        };
        cmccLoginRequest.setCallback(insideCallback);
        // For example, a network type of 2 with a SIM state of 1 takes the SMS-permission path.
        // Any other pair runs action "3" directly.
        if (helper.getNetworkType() == 2 && helper.getSimState() == 1) {
            /**
             * 请求读SMS权限
             */
            checkPermission(2);
        } else {
            cmccLoginRequest.startAction("3");
        }
    }

    private void startRequestSMS() {
        // An error before this step cleared the flow's callback, so it is attached again.
        cmccLoginRequest.setCallback(insideCallback);
        cmccLoginRequest.startAction("4");
    }

    /**
     * A token in the result ends the login at once. Without one, the waiting state is dropped and
     * the click listeners are wired here, so onClick only sees non-null views after this branch
     * has run.
     */
    private void initView(String data) {
        //已获取 token，直接结束页面并回调
        if (parseResult(data)) {
            activity.finish();
            if (callback != null) {
                callback.complete(data);
                callback = null;
            }
        } else {
            loginPageLayout.showLoading(false);
            loginPageLayout.setWaiting(false);

            loginLayout = loginPageLayout.loginLayout;
            loadingLayout =  loginPageLayout.loadingLayout;
            loginLayout.setOnClickListener(this);

            changeNumberButton = loginPageLayout.changeNumberButton;
            changeNumberButton.setOnClickListener(this);

            phoneNumberText = loginPageLayout.phoneNumberText;
            // Shows the securityPhone that parseResult stored from the same response.
            phoneNumberText.setText(securityPhone);
        }
    }

    /**
     * Returns true only for valid JSON with a non-empty token. For example, {"securityPhone":"x"}
     * stores the phone but returns false. Unparseable data returns false and keeps the earlier
     * field values.
     */
    private boolean parseResult(String data) {
        boolean isSuccess = false;
        try {
            JSONObject jsonObject = new JSONObject(data);
            if (jsonObject.has("securityPhone")) {
                securityPhone = (String) jsonObject.get("securityPhone");
            }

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

    @Override
    public void onClick(View v) {
        // A tap on the login area shows the loading overlay, attaches the callback again and runs
        // action "5". The change-number button opens the SMS page without the error bar and keeps
        // this page open.
        if (v == loginLayout) {
            loadingLayout.setVisibility(View.VISIBLE);
            cmccLoginRequest.setCallback(insideCallback);
            cmccLoginRequest.startAction("5");
        } else if (v == changeNumberButton) {
            showSmsPage(false);
        }
    }

    /**
     * Gets the map set by SmsVerificationPage. If this page is already finishing and the SMS page
     * did not end the login itself, the outer callback gets cancel.
     */
    public void onResult(HashMap<String, Object> data) {
        // If this page is finishing and the SMS page gave no isFinish entry, the login is treated
        // as abandoned. An isFinish entry means the SMS page has already reported, so only the
        // page and the reference are cleared.
        if (activity.isFinishing() && (data == null || !data.containsKey("isFinish"))) {
            if (callback != null) {
                callback.cancel();
                callback = null;
            }
        } else {
            if (data != null && data.containsKey("isFinish")) {
                boolean isFinish = false;
                try {
                    // Goes through the value's string form, so only a value reading "true" in any
                    // letter case closes the page.
                    isFinish = Boolean.valueOf(data.get("isFinish") + "");
                } catch (Throwable t) {
                }
                if (isFinish) {
                    activity.finish();
                    callback = null;
                }
            }
        }
    }

    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        // Back cancels and closes the page. The event is consumed, and the callback is cleared so
        // a later auth result does not reach it.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (callback != null) {
                callback.cancel();
                callback = null;
            }
            finish();
            return true;
        }
        return false;
    }

    /**
     * 打开短信验证页面
     * @param isShowErrorBar 是否显示错误提示条
     */
    private void showSmsPage(boolean isShowErrorBar) {
        SmsVerificationPage smsLoginPage = new SmsVerificationPage();
        smsLoginPage.setIsShowErrorBar(isShowErrorBar);
        smsLoginPage.setCallback(callback);
        smsLoginPage.setRequestObj(cmccLoginRequest);
        smsLoginPage.showForResult(MobSDK.getContext(), null, this);
    }
}
