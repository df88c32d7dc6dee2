/*
 * Builds the SMS-code login page's content: a phone field, a row holding a code field and a
 * get-code link, and a login area. A Watcher copies each field's text into a public string after
 * every edit. phoneNumber and verificationCode therefore start as empty strings and then track the
 * current field text.
 */
package cn.sharesdk.cmcc.ui;

import android.app.Activity;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.utils.j;

import com.mob.tools.utils.ResHelper;

/**
 * 短信验证码登录页面的内容：号码输入框、验证码输入框与“获取验证码”、登录区域
 */
public class SmsVerificationLayout extends LoginLayoutBuilder {
    public String phoneNumber = "";
    public String verificationCode = "";
    public TextView getCodeView;
    public RelativeLayout loginLayout;
    public LinearLayout loadingLayout;

    public SmsVerificationLayout(Activity activity, boolean showErrorBar) {
        super(activity, showErrorBar);
    }

    protected void buildContent(LinearLayout content) {
        content.addView(buildField("ssdk_cmcc_phone_hint", new Watcher() {
            void changed(String text) {
                phoneNumber = text;
            }
        }));

        // The code field gets width 0 and weight 1, so it fills whatever width of the row
        // getCodeView leaves over.
        LinearLayout codeRow = new LinearLayout(context);
        codeRow.addView(buildField("ssdk_cmcc_code_hint", new Watcher() {
            void changed(String text) {
                verificationCode = text;
            }
        }), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        getCodeView = new TextView(context);
        getCodeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, j.b(24));
        getCodeView.setTextColor(Color.parseColor("#0080cc"));
        getCodeView.setText(ResHelper.getStringRes(context, "ssdk_cmcc_get_vercode"));
        codeRow.addView(getCodeView);
        content.addView(codeRow);

        loadingLayout = new LinearLayout(context);
        loginLayout = buildLoginArea("ssdk_cmcc_login", loadingLayout);
        content.addView(loginLayout);
    }

    /**
     * Both fields accept phone-style input; hintName is a string resource name resolved through
     * ResHelper.
     */
    private EditText buildField(String hintName, Watcher watcher) {
        EditText field = new EditText(context);
        field.setInputType(InputType.TYPE_CLASS_PHONE);
        field.setHint(ResHelper.getStringRes(context, hintName));
        field.addTextChangedListener(watcher);
        return field;
    }

    /** 输入变化时把文字交给 changed */
    private abstract static class Watcher implements TextWatcher {
        abstract void changed(String text);

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * Only this callback forwards, so changed receives the complete text once per edit.
         */
        public void afterTextChanged(Editable s) {
            changed(s.toString());
        }
    }
}
