/*
 * Base for the login screens. It builds a vertical page with a blue header holding a back button
 * and title, a retry notice bar, a content area and a bottom agreement line. The constructor
 * builds everything except the content area, which stays empty until showLoading(true) puts a
 * spinner in it or showLoading(false) asks the subclass's buildContent to fill it. The back button
 * sends a system back key on a worker thread and then cancels the CmccCallback once; the agreement
 * link opens AgreementPage. showRetry shows the notice bar and hides it again after three seconds.
 */
package cn.sharesdk.cmcc.ui;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.cmcc.gui.AgreementPage;
import cn.sharesdk.cmcc.utils.CmccCallback;
import cn.sharesdk.framework.utils.SSDKLog;
import cn.sharesdk.framework.utils.j;

import com.mob.tools.utils.ResHelper;
import com.mob.tools.utils.UIHandler;

/**
 * Subclasses supply only buildContent. Every screen shares the header, retry bar and bottom line
 * built here, and this object is the click listener for the back button and the agreement link.
 */
public abstract  class LoginLayoutBuilder implements View.OnClickListener {
    /**
     * activity is kept so the back handler can finish it. context is its base context and is used
     * to create every view.
     */
    protected Activity activity;
    protected Context context;

    private LinearLayout rootLayout;
    private LinearLayout contentContainer;
    private LinearLayout bottomLayout;
    protected LinearLayout retryBar;
    public ImageView backButton;
    private TextView agreementLink;
    private TextView titleText;
    private TextView retryText;

    /**
     * When true, the constructor shows the retry bar at once with its default text.
     */
    private boolean showRetry = true;
    private UIHandler handler;

    /**
     * Set by setCallback. It is cleared after the first cancel and read under the builder's lock.
     */
    private CmccCallback<String> callback;

    /**
     * buildContent is not called during construction. Subclasses fill the content area only
     * through showLoading(false), after their own fields are initialised.
     */
    LoginLayoutBuilder(Activity activity, boolean showRetry) {
        this.activity = activity;
        context = activity.getBaseContext();
        this.showRetry = showRetry;
        // j.a(context) runs before buildLayout, whose sizes all come from j.b calls.
        j.a(context);

        rootLayout = new LinearLayout(context);

        // handler has no initial value, so each construction makes a new UIHandler.
        if (handler == null) {
            handler = new UIHandler();
        }
        buildLayout();
    }

    public void setCallback(CmccCallback<String> callback) {
        this.callback = callback;
    }

    protected abstract void buildContent(LinearLayout linearLayout);

    /**
     *  构建主布局视图
     */
    private void buildLayout() {
        final int xx1 = j.b(1);
        final int xx3 = j.b(3);
        final int xx5 = j.b(5);
        final int xx6 = j.b(6);
        final int xx14 = j.b(14);
        final int xx15 = j.b(15);
        final int xx16 = j.b(16);
        final int xx20 = j.b(20);
        final int xx28 = j.b(28);
        final int xx35 = j.b(35);
        final int xx70 = j.b(70);


        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(Color.parseColor("#FFFFFFFF"));

        LinearLayout headLayout = new LinearLayout(context);
        headLayout.setGravity(Gravity.CENTER_VERTICAL);
        headLayout.setPadding(xx20, 0, xx20, 0);
        headLayout.setOrientation(LinearLayout.HORIZONTAL);
        // The header spans the full width and has a fixed height of j.b(70).
        LinearLayout.LayoutParams headParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                xx70);
        headParams.gravity = Gravity.CENTER_VERTICAL;
        headLayout.setBackgroundColor(Color.parseColor("#0085D0"));


        backButton = new ImageView(context);
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(xx35, xx35);
        backParams.gravity = Gravity.CENTER_VERTICAL;
        backButton.setBackgroundResource(ResHelper.getBitmapRes(context, "ssdk_left_back"));
        backButton.setOnClickListener(this);
        headLayout.addView(backButton, backParams);

        titleText = new TextView(context);
        titleText.setText(ResHelper.getStringRes(context, "ssdk_cmcc_title_logon"));
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, xx28);
        titleText.setTextColor(Color.parseColor("#FFFFFFFF"));
        titleText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Weight 1 lets the title take all the width left between the two j.b(35) images.
        titleParams.weight = 1;
        headLayout.addView(titleText, titleParams);

        // An invisible copy of the back icon balances the back button, so the title is centred on
        // the screen rather than in the space after the button.
        ImageView spacerImage = new ImageView(context);
        LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(xx35, xx35);
        spacerParams.gravity = Gravity.CENTER_HORIZONTAL;
        spacerImage.setBackgroundResource(ResHelper.getBitmapRes(context, "ssdk_left_back"));
        spacerImage.setVisibility(View.INVISIBLE);
        headLayout.addView(spacerImage, spacerParams);
        rootLayout.addView(headLayout, headParams);

        retryBar = new LinearLayout(context);
        retryBar.setOrientation(LinearLayout.HORIZONTAL);
        retryBar.setBackgroundColor(Color.parseColor("#FEEFB4"));
        retryBar.setPadding(xx20, xx5, 0, xx5);
        // INVISIBLE keeps the bar's height reserved, so showing the bar later does not push the
        // content down.
        retryBar.setVisibility(View.INVISIBLE);
        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        ImageView retryImage = new ImageView(context);
        retryImage.setBackgroundResource(ResHelper.getBitmapRes(context, "ssdk_exception_icon"));
        LinearLayout.LayoutParams retryImageParams = new LinearLayout.LayoutParams(xx16, xx16);
        retryImageParams.gravity = Gravity.CENTER_VERTICAL;
        retryBar.addView(retryImage, retryImageParams);

        retryText = new TextView(context);
        retryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, xx20);
        retryText.setTextColor(Color.parseColor("#160900"));
        retryText.setText(ResHelper.getStringRes(context, "ssdk_cmcc_login_again"));
        retryText.setPadding(xx15, xx5, 0, xx5);
        retryBar.addView(retryText);

        retryParams.gravity = Gravity.TOP;
        rootLayout.addView(retryBar, retryParams);

        // This runs after retryText exists, because showRetry writes into it.
        if (showRetry) {
            showRetry(0);
        }

        contentContainer = new LinearLayout(context);
        contentContainer.setOrientation(LinearLayout.VERTICAL);
        contentContainer.setGravity(Gravity.CENTER);

        // Height 0 with weight 9, against the bottom layout's weight 1, splits the height left
        // after the header, retry bar and margins 9:1. For example, 1000 px left gives 900 to the
        // content and 100 to the bottom. When the bottom is GONE, the content takes it all.
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                0, 9);
        contentParams.gravity = Gravity.CENTER;
        rootLayout.addView(contentContainer, contentParams);

        bottomLayout = new LinearLayout(context);
        bottomLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        bottomLayout.setPadding(0, xx6, 0, xx14);
        LinearLayout.LayoutParams bottomLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                0, 1);
        bottomLayout.setOrientation(LinearLayout.VERTICAL);
        bottomLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        bottomLayoutParams.bottomMargin = xx20;


        LinearLayout textLayout = new LinearLayout(context);
        textLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        // The check mark is a fixed image with no click handling; only the agreement link reacts
        // to touches.
        ImageView checkImage = new ImageView(context);
        checkImage.setBackgroundResource(ResHelper.getBitmapRes(context, "ssdk_checkboxed"));
        LinearLayout.LayoutParams checkParams = new LinearLayout.LayoutParams(xx20, xx20);
        checkParams.setMargins(0, 0, xx3, 0);
        checkImage.setPadding(0, 0, xx3, 0);
        checkParams.gravity = Gravity.CENTER;
        textLayout.addView(checkImage, checkParams);

        TextView textAgree = new TextView(context);
        textAgree.setTextColor(Color.parseColor("#A6A6A6"));
        textAgree.setTextSize(TypedValue.COMPLEX_UNIT_PX, xx16);
        textAgree.setText(ResHelper.getStringRes(context, "ssdk_cmcc_login_argree"));
        textLayout.addView(textAgree);

        agreementLink = new TextView(context);
        agreementLink.setTextColor(Color.parseColor("#42A4DB"));
        agreementLink.setTextSize(TypedValue.COMPLEX_UNIT_PX, xx16);
        agreementLink.setText(ResHelper.getStringRes(context, "ssdk_cmcc_terms_of_service"));
        agreementLink.setOnClickListener(this);
        textLayout.addView(agreementLink);
        bottomLayout.addView(textLayout, textParams);

        TextView textGrant = new TextView(context);
        textGrant.setGravity(Gravity.CENTER);
        textGrant.setPadding(0, xx1, 0, 0);
        textGrant.setTextColor(Color.parseColor("#A6A6A6"));
        textGrant.setTextSize(TypedValue.COMPLEX_UNIT_PX, xx16);
        textGrant.setText(ResHelper.getStringRes(context, "ssdk_cmcc_login_grant"));
        bottomLayout.addView(textGrant);

        rootLayout.addView(bottomLayout, bottomLayoutParams);
    }

    /** 获取主视图 */
    public LinearLayout getLayout() {
        return rootLayout;
    }

    /** 显示中间内容布局视图 */
    public void showLoading(boolean isLoading) {

        // Both branches clear the content area first, so switching back and forth never stacks
        // views. The spinner is added before startAnimation is called.
        if(isLoading){
            LoadingView loadingView = new LoadingView(activity);
            contentContainer.removeAllViews();
            contentContainer.addView(loadingView.createView());
            loadingView.startAnimation();
        }else{

            contentContainer.removeAllViews();
            // Each showLoading(false) rebuilds the subclass content from scratch.
            buildContent(contentContainer);
        }

    }

    /** 登录区域：文字居中，loading 放入加载点并靠右，点击前隐藏 */
    protected RelativeLayout buildLoginArea(String labelName, LinearLayout loading) {
        RelativeLayout area = new RelativeLayout(context);
        area.setBackgroundColor(Color.parseColor("#0085D0"));
        // Minimum height is j.b(80). The label is centred, and the loading dots sit at the right
        // edge, j.b(20) in.
        area.setMinimumHeight(j.b(80));

        TextView label = new TextView(context);
        label.setTextColor(Color.WHITE);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, j.b(28));
        // labelName is a string resource name, resolved through ResHelper.
        label.setText(ResHelper.getStringRes(context, labelName));
        RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        labelParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        area.addView(label, labelParams);

        // The caller's loading layout receives a dot spinner and starts GONE, so it takes no space
        // until the caller makes it visible.
        loading.addView(new DotLoadingView(activity).createView());
        loading.setVisibility(View.GONE);
        RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        loadingParams.addRule(RelativeLayout.CENTER_VERTICAL);
        loadingParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        loadingParams.rightMargin = j.b(20);
        area.addView(loading, loadingParams);
        return area;
    }

    /** 为 true 时移除底部布局（GONE），否则显示 */
    public void setBottomHidden(boolean hidden) {
        if (hidden) {
            // GONE gives up the bottom's weight, so the content area grows. INVISIBLE in
            // setBottomInvisible keeps the space.
            bottomLayout.setVisibility(View.GONE);
        } else {
            bottomLayout.setVisibility(View.VISIBLE);
        }
    }

    /** 为 true 时隐藏底部布局（INVISIBLE），否则显示 */
    public void setBottomInvisible(boolean invisible) {
        if (invisible) {
            bottomLayout.setVisibility(View.INVISIBLE);
        } else {
            bottomLayout.setVisibility(View.VISIBLE);
        }
    }

    /***
     * 显示重试布局
     */
    public void showRetry(int seconds) {
        // Zero or a negative count shows the login-again text. A positive count shows the bare
        // number; for example, 5 shows "5".
        if (seconds <= 0) {
            retryText.setText(ResHelper.getStringRes(context, "ssdk_cmcc_login_again"));
        } else {
            retryText.setText(String.valueOf(seconds));
        }
        retryBar.setVisibility(View.VISIBLE);

        // After 3000 ms the bar goes back to INVISIBLE. Returning false leaves the message open to
        // further handling.
        UIHandler.sendEmptyMessageDelayed(-1, 3000, new Handler.Callback() {

            public boolean handleMessage(Message msg) {
                retryBar.setVisibility(View.INVISIBLE);
                return false;
            }
        });
    }

    public void onClick(View v) {
        if (v == backButton) {
            // sendKeyDownUpSync waits for the key event to be handled and may not be called on the
            // main thread, so it runs on a worker thread.
            new Thread(){
                public void run() {

                    try {
                        Instrumentation inst = new Instrumentation();

                        inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
                    }catch (Throwable t) {
                        SSDKLog.b().b(t);
                        // If the key cannot be injected, the activity is finished directly, and
                        // the cancel below still runs.
                        activity.finish();
                    }

                    // cancel runs on the worker thread, not the UI thread. The callback is cleared
                    // afterwards, under the builder's lock, so a second click does not cancel twice.
                    synchronized (LoginLayoutBuilder.this) {
                        if (callback != null) {
                            callback.cancel();
                            callback = null;
                        }
                    }

                }
            }.start();

        } else if (v == agreementLink) {
            // Each click opens a new AgreementPage with the base context.
            AgreementPage page = new AgreementPage();
            page.show(context, null);
        }

    }
}
