/*
 * Plugs a phone-number login into the Platform framework: authorization opens the login page
 * through CmccLoginHelper and stores the returned phone, token and open id in db, and user-info
 * calls check that token through CmccAuthFlow. appId and appKey must be loaded by initDevInfo or
 * setNetworkDevinfo before doAuthorize runs, because both the helper and the auth flow read them
 * from these fields. userInfor keeps the check's JSON response in userInfoJson and reuses it until
 * a 104201 result clears it and starts authorization again. Sharing, friendship and
 * custom-protocol actions send no request; they report a cancel or return null.
 */
package cn.sharesdk.cmcc;

import android.os.Bundle;
import android.text.TextUtils;

import cn.sharesdk.cmcc.core.CmccAuthFlow;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.a.b.f;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.utils.SSDKLog;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * 中国移动认证
 */
public class Cmcc extends Platform {
    public static final String NAME = Cmcc.class.getSimpleName();
    private String appId;
    private String appKey;
    /**
     * Cached token-check response. Empty means userInfor must fetch it again. The 104201 branch
     * sets it to null, which TextUtils.isEmpty also treats as empty.
     */
    private String userInfoJson = "";
    public Cmcc() {
    }

    protected void initDevInfo(String platformName) {
        // Both values come from the local developer info under the keys AppId and AppKey.
        // setNetworkDevinfo overwrites the same two fields using the server-side key names.
        appId = getDevinfo("AppId");
        appKey = getDevinfo("AppKey");
    }

    public String getName() {
        return NAME;
    }

    public int getVersion() {
        return 1;
    }

    protected int getPlatformId() {return 55;}

    protected void setNetworkDevinfo() {
        appId = getNetworkDevinfo("app_id", "AppId");
        appKey = getNetworkDevinfo("app_key", "AppKey");
    }


    /**
     * Shows the login page through the shared helper. A non-empty securityPhone, the token and
     * openId (as user id) are stored in db, then afterRegister(ACTION_AUTHORIZING, null) runs. A
     * parse or cast failure goes to listener.onError with ACTION_AUTHORIZING.
     */
    protected void doAuthorize(String[] permissions) {

        CmccLoginHelper helper = CmccLoginHelper.getInstance();
        helper.setAppInfo(appId,appKey);
        helper.authorize(new AuthorizeListener() {

            public void onComplete(Bundle res) {

                // A null bundle, or one without a result string, ends the flow here with no
                // listener callback at all.
                if (res != null && res.getString("result") != null) {

                    try {

                        JSONObject jsonObject = new JSONObject(res.getString("result"));

                        // The phone is stored only when it is present and non-empty, so a number
                        // stored earlier survives a response that leaves it out.
                        if (jsonObject .has("securityPhone") &&  !TextUtils.isEmpty((String)jsonObject .get("securityPhone"))){

                            db.put("securityPhone", (String)jsonObject .get("securityPhone"));

                        }

                        if (jsonObject .has("token")){

                            db.putToken((String)jsonObject .get("token"));
                        }

                        if (jsonObject .has("openId")){
                            db.putUserId((String)jsonObject .get("openId"));
                        }

                        // Runs only after all db writes, so the step that follows sees the new
                        // token and user id.
                        afterRegister(ACTION_AUTHORIZING, null);


                    } catch (Throwable e) {

                        if (listener != null) {
                            listener.onError(Cmcc.this, ACTION_AUTHORIZING, e);
                        }

                    }

                }


            }

            public void onError(Throwable throwable) {
                if (listener != null) {
                    listener.onError(Cmcc.this, ACTION_AUTHORIZING, throwable);
                }
            }

            public void onCancel() {
                if (listener != null) {
                    listener.onCancel(Cmcc.this, ACTION_AUTHORIZING);
                }
            }
        });


    }

    /**
     * Returning false tells the caller not to run the action now. innerAuthorize receives the same
     * action and opts.
     */
    protected boolean checkAuthorize(int action, Object opts) {
        // 分享无需授权
        if (action == ACTION_SHARE) {
            return true;
        }

        if(isAuthValid()){
            return true;
        }

        innerAuthorize(action, opts);
        return false;
    }

    protected void doShare(final ShareParams shareParams) {

        // No content is sent. The share action always ends as a cancel, and nothing happens when
        // no listener is set.
        if (listener != null) {
            listener.onCancel(this, ACTION_SHARE);
        }


    }

    protected void userInfor(String account) {

        CmccAuthFlow cmccAuthFlow = new CmccAuthFlow();

        cmccAuthFlow.setAppCredentials(appId,appKey);

        try {

            // Only the first call, or the first call after a 104201 reset, contacts the server.
            // Later calls parse the cached JSON again.
            if(TextUtils.isEmpty(userInfoJson)){
                userInfoJson = cmccAuthFlow.postTokenValidate(db.getToken());
            }

        } catch (Throwable e) {
            // The method returns before the result map is built. userInfoJson keeps its empty
            // value, so the next call tries the server again.
            listener.onError(this, ACTION_USER_INFOR, e);
            return;
        }

        HashMap<String, Object>  resultMap = new HashMap<String, Object>();

        if (!TextUtils.isEmpty(db.get("securityPhone"))){

            resultMap .put("securityPhone",db.get("securityPhone"));
        }

        String resultCode = "";
        String desc = "";
        try {

            // Example: {"resultCode":"103000","msisdn":"x","desc":"ok"} sets resultCode to 103000
            // and puts phone_number x into the map; any other keys are ignored. getString also
            // turns non-string values into text. On a parse error the failure is logged,
            // resultCode stays empty, and the error branch below reports it.
            JSONObject reader = new JSONObject(userInfoJson);
            for (Iterator<String> iterator = reader.keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                String value = reader.getString(key);


                if (key.equals("msisdn")) {

                    resultMap .put("phone_number",value);

                } else if (key.equals("resultCode")) {
                    resultCode = value;
                } else if (key.equals("desc")) {
                    desc = value;
                }
            }

        } catch (Throwable e) {
            SSDKLog.b().a(e);
        }

        // Only resultCode "103000" completes the user-info action. "104201" restarts authorization,
        // and any other code, including an empty one, reports an error with the code and desc.
        if (resultCode.equals("103000")) {
            listener.onComplete(this, ACTION_USER_INFOR, resultMap);

        }else if(resultCode.equals("104201")){

            // This branch makes no ACTION_USER_INFOR callback. The listener hears about the new
            // authorization under ACTION_AUTHORIZING.
            userInfoJson = null;

            removeAccount(true);

            doAuthorize(null);

        } else {
            listener.onError(this, ACTION_USER_INFOR,
                    new Throwable("resultCode:" + resultCode +", desc:" + desc));
        }
    }

    protected void follow(String account) {

        // follow, timeline and getFriendList each report a cancel under action 8, whichever of
        // them was called.
        if (listener != null) {
            listener.onCancel(this, 8);
        }
    }

    protected void timeline(int count, int page, String account) {

        if (listener != null) {
            listener.onCancel(this, 8);
        }
    }

    protected void getFriendList(int count, int page, String cursor) {

        if (listener != null) {
            listener.onCancel(this, 8);
        }
    }

    protected HashMap<String, Object> getFollowings(int count, int page, String cursor){


        // The three friendship lookups and filterFriendshipInfo make no request and return null.
        return null;

    }

    protected HashMap<String, Object> getFollowers(int count, int page, String cursor){


        return null;

    }

    protected HashMap<String, Object> getBilaterals(int count, int page, String cursor){


        return null;

    }
    protected HashMap<String, Object> filterFriendshipInfo(int action, HashMap<String, Object> res){

        return null;

    }

    protected void doCustomerProtocol(String url, String method, int customerAction,
                                      HashMap<String, Object> data, HashMap<String, String> file) {

        // Nothing is sent. The cancel carries the caller's own customerAction.
        if (listener != null) {
            listener.onCancel(this, customerAction);
        }
    }

    protected f.a filterShareContent(Platform.ShareParams content, HashMap<String, Object> customFlag){

        return null;
    }

    public boolean hasShareCallback() {
        return true;
    }

}
