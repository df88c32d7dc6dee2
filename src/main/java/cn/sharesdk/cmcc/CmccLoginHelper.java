/*
 * Singleton that opens the login page with the stored app credentials and passes the page's one
 * outcome to the AuthorizeListener handed to authorize. setAppInfo must run before authorize,
 * because showLoginPage hands the current appId and appKey to the page. The listener is cleared
 * after the first result, error or cancel, so any later callbacks from the same page are dropped.
 */
package cn.sharesdk.cmcc;

import android.os.Bundle;

import cn.sharesdk.cmcc.gui.LoginPage;
import cn.sharesdk.cmcc.utils.CmccCallback;
import cn.sharesdk.cmcc.utils.CmccManager;
import cn.sharesdk.framework.authorize.AuthorizeListener;

import com.mob.MobSDK;

public class CmccLoginHelper {
    private static CmccLoginHelper instance;
    private static CmccManager cmccManager;
    private AuthorizeListener listener;
    private  String appId ;
    private  String appKey ;
    public static CmccLoginHelper getInstance() {
        // The instance and cmccManager are created together on the first call.
        if (instance == null) {
            instance = new CmccLoginHelper();
            cmccManager = CmccManager.getInstance();
        }
        return instance;
    }

    public void setAppInfo(String appId,String appKey) {

        this. appId = appId;
        this. appKey = appKey;
    }




    public void authorize(AuthorizeListener listener) {
        this.listener = listener;
        showLoginPage();
    }



    private void showLoginPage(){
        LoginPage page = new LoginPage();
        page.setAuthParams(appId,appKey);
        page.setCallback(new CmccCallback<String>() {
            public void onResult(String r) {
                Bundle res = new Bundle();
                res.putString("result", r);
                if (CmccLoginHelper.this.listener != null) {
                    CmccLoginHelper.this.listener.onComplete(res);
                    CmccLoginHelper.this.listener = null;
                }
            }

            public void error(Throwable t) {
                if (CmccLoginHelper.this.listener != null) {
                    CmccLoginHelper.this.listener.onError(t);
                    CmccLoginHelper.this.listener = null;
                }
            }

            public void cancel() {
               if (CmccLoginHelper.this.listener != null) {
                    CmccLoginHelper.this.listener.onCancel();
                    CmccLoginHelper.this.listener = null;
                }
            }

            public void complete(String o) {
                // Delegates here so that both success callbacks share the same one-shot listener
                // handling.
                onResult(o);
            }
        });
        page.show(MobSDK.getContext(), null);
    }


}
