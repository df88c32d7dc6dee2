/*
 * Runs a multi-step phone-number login and verification flow against a remote passport service: a
 * pre-check, fetching a phone scrip, sending an SMS code, password login and getting an auth
 * token. startAction chooses the steps from an action type string, runs them on a new thread
 * through RxMob and reports the outcome on the UI thread. Each reply goes through handleResponse,
 * which copies values such as privateKey, randomNum, phoneScrip and token into fields that later
 * requests read, so the pre-check must come before the scrip request and a scrip before
 * postAuthToken. Every request is signed with an MD5 or RSA signature over header or parameter
 * values concatenated in a fixed order ending with or including appSecret.
 */
package cn.sharesdk.cmcc.core;

import cn.sharesdk.cmcc.utils.CmccCallback;
import cn.sharesdk.cmcc.utils.CmccCrypto;
import cn.sharesdk.cmcc.utils.CmccManager;
import cn.sharesdk.cmcc.utils.ScripWaiter;
import cn.sharesdk.cmcc.utils.nativeclass.RsaCrypto;
import cn.sharesdk.framework.utils.SSDKLog;

import com.mob.tools.RxMob;
import com.mob.tools.network.KVPair;
import com.mob.tools.utils.Data;
import com.mob.tools.utils.Hashon;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一键登录流程类
 */
public class CmccAuthFlow {

    private HttpPostHelper requester;
    private CmccManager sdkUtils;
    /**
     * Overwritten by every post method with the address of its own request.
     */
    private String requestUrl = "";
    // 系统属性 cmcc.passport.url 设置时，两个地址都指向它
    private static String httpsBaseUrl = System.getProperty("cmcc.passport.url", "https://www.cmpassport.com/unisdk");
    private static String httpBaseUrl = System.getProperty("cmcc.passport.url", "http://www.cmpassport.com/unisdk");
    private static String tokenValidatePath = "/rsapi/loginTokenValidate";
    private String ckRequestPath = "/rs/ckRequest";
    private String phoneScripPath = "/rs/getphonescrip";
    private String authTokenPath = "/api/getAuthToken";
    private String sendSmsPath = "/rs/sendsms";
    private String authRequestPath = "/rs/authRequest";

    private String appId;
    private String appSecret;
    private String phoneNumber;
    private String password;
    private CmccCallback<String> callback;

    /**
     * Filled from the pre-check reply by handleResponse and used to encrypt the scrip request and
     * decrypt resultdata.
     */
    private String privateKey;
    /**
     * Filled from a randomnum reply field and sent as the randomNum header of the password login.
     */
    private String randomNum;

    private String token;
    private String phoneScrip;
    private String openId;
    private String securityPhone;
    private String resultCode;
    private String desc;

    /**
     * Created once per flow object and refilled in onCompleted; keys already present are replaced.
     */
    private JSONObject resultJson;

    public CmccAuthFlow() {
        requester = new HttpPostHelper();
        sdkUtils = CmccManager.getInstance();
        resultJson = new JSONObject();
    }

    public void setAppCredentials(String appId, String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
    }

    public void setPhoneNumber(String phone) {
        this.phoneNumber = phone;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setCallback(CmccCallback<String> cb) {
        this.callback = cb;
    }

    /**
     * The action type selects the steps: 3 pre-check then scrip, 4 the same with an SMS wait and
     * retries, 5 auth token only, 6 send an SMS code, 7 password login followed by the auth token.
     * Any other value runs no step.
     */
    public void startAction(final String actionType) {
        RxMob.Subscribable authentication = RxMob.create(new RxMob.OnSubscribe() {
            public void call(RxMob.Subscriber subscriber) {
                subscriber.onStart();
                try {
                    if("3".equals(actionType)){
                        //自动获取scrip
                        fetchScripOnly(subscriber);
                    } else if("4".equals(actionType)){
                        //获取scrip与后自动获取sms
                        fetchScripWithRetry(subscriber);
                    } else if("6".equals(actionType)){
                        //发送短信验证码
                        resetSession(subscriber);
                    } else if("7".equals(actionType)){
                        //密码登录
                        loginWithPassword(subscriber);
                    } else if("5".equals(actionType)){
                        //调getauthtoken接口
                        runAuthToken(subscriber);
                    }
                } catch (Throwable t) {
                    // An exception from any step resets the manager state and is reported to the
                    // callback, which is then cleared.
                    sdkUtils.reset();
                    callback.error(t);
                    callback = null;
                    SSDKLog.b().a(t);
                }
            }
        });

        authentication.subscribeOn(RxMob.Thread.NEW_THREAD);
        authentication.observeOn(RxMob.Thread.UI_THREAD);
        authentication.subscribe(new RxMob.Subscriber() {
            @Override
            public void onNext(Object arg) {
            }

            @Override
            public void onCompleted() {
                try {
                    // JSONObject.put with a null value removes the key, so fields not yet received
                    // are left out of the reported JSON.
                    resultJson.put("token", token);
                    resultJson.put("openId", openId);
                    resultJson.put("securityPhone", securityPhone);
                    resultJson.put("resultCode", resultCode);
                    resultJson.put("desc", desc);
                }catch (JSONException jsonexp){

                }
                // Steps that already failed through handleResponse have cleared callback, so
                // completion is only reported when it is still set.
                if (callback != null){
                    callback.complete(resultJson.toString());
                    callback = null;
                }

            }

            public void onError(Throwable t) {
                callback.error(t);
                callback = null;
                sdkUtils.reset();
            }
        });
    }

    //自动获取scrip
    private void fetchScripOnly(RxMob.Subscriber sub) throws Throwable{
        //前置鉴权
        String checkResult = postCheckRequest();
        if(!handleResponse(checkResult)){
            return;
        }
        // The pre-check reply must pass before the scrip request because it supplies the
        // privateKey that postPhoneScrip encrypts with.
        sub.onNext(checkResult);
        //获取scrip
        String phoneScripResult = postPhoneScrip(false);
        if(!handleResponse(phoneScripResult)){
            return;
        }
        //成功
        sub.onCompleted();
    }

    //自动获取scrip与自动获取sms验证码
    private void fetchScripWithRetry(RxMob.Subscriber sub) throws Throwable{
        String checkResult = postCheckRequest();
        if(!handleResponse(checkResult)){
            return;
        }
        sub.onNext(checkResult);

        new ScripWaiter().await();

        sub.onNext(null);

        //获取scrip，失败时最多重试5次
        String phoneScripResult = postPhoneScrip(true);
        // Up to 5 retries after the first attempt, so at most 6 requests with a one-second pause
        // between them; six failures cost about five seconds of sleeping plus request time.
        int delay = 1000;
        int maxTimes = 5;
        int reqTimes = 0;
        // checkResultCode neither stores reply data nor calls the callback, so a failed attempt
        // does not end the flow while retries remain.
        while (!checkResultCode(phoneScripResult)){
            if(reqTimes == maxTimes){
                break;
            }
            reqTimes ++;
            Thread.sleep(delay);
            phoneScripResult = postPhoneScrip(true);
        }

        // The last reply, successful or not, is fully processed here; if it still fails,
        // handleResponse reports the error.
        if(!handleResponse(phoneScripResult)){
            return;
        }
        //成功
        sub.onCompleted();
    }

    //清空已有结果后发送短信验证码
    private void resetSession(RxMob.Subscriber sub) throws Throwable{
        // Clears values from an earlier login so a later completion cannot report a token or phone
        // number left from that login.
        token = null;
        phoneScrip = null;
        openId = null;
        securityPhone = null;

        //发送短信验证码
        String postResult = postSendSms(phoneNumber);

        if(!handleResponse(postResult)){
            return;
        }

        //成功
        sub.onCompleted();
    }

    //密码登录
    private void loginWithPassword(RxMob.Subscriber sub) throws Throwable{
        String postResult = postAuthRequest(phoneNumber, password);

        if(!handleResponse(postResult)){
            return;
        }

        sub.onNext(postResult);

        // Relies on handleResponse having stored the phonescrip from the password login reply,
        // which postAuthToken sends.
        runAuthToken(sub);
    }

    //调用getauthtoken接口
    private void runAuthToken(RxMob.Subscriber sub) throws Throwable{
        String authToken = postAuthToken();

        if(!handleResponse(authToken)){
            return;
        }

        //成功
        sub.onCompleted();
    }

    //前置鉴权
    private String postCheckRequest() throws Throwable {
        // Builds the pre-check request; headers are read by list index below, so adding or
        // reordering headers changes the signature.
        requestUrl = httpsBaseUrl + ckRequestPath;
        ArrayList<KVPair<String>> headers = new ArrayList<KVPair<String>>();
        headers.add(new KVPair<String>("ver", sdkUtils.getVersion()));
        headers.add(new KVPair<String>("interfacever", sdkUtils.getInterfaceVersion(false)));
        headers.add(new KVPair<String>("sdkver", sdkUtils.getSdkVersion()));
        headers.add(new KVPair<String>("appid", appId));
        headers.add(new KVPair<String>("msgid", sdkUtils.getMsgId()));
        headers.add(new KVPair<String>("timestamp", sdkUtils.getTimestamp()));
        headers.add(new KVPair<String>("keyid", sdkUtils.getKeyId()));
        headers.add(new KVPair<String>("apppackage", sdkUtils.getAppPackage()));
        headers.add(new KVPair<String>("appsign", sdkUtils.getAppSign()));
        headers.add(new KVPair<String>("clienttype", sdkUtils.getClientType()));
        // Signature order is ver + sdkver + appId + msgid + keyid + timestamp + appSecret, taken
        // from header indexes 0, 2, 4, 6 and 5.
        String sign = headers.get(0).value + headers.get(2).value + appId + headers.get(4).value + headers.get(6).value
                + headers.get(5).value + appSecret;
        headers.add(new KVPair<String>("sign", Data.MD5(sign)));
        return requester.post(requestUrl, headers, ckRequestPath);
    }

    //获取scrip，同phoneScrip
    private String postPhoneScrip(boolean isNeedSendSms) throws Throwable {
        // Action 4 posts to the https base and action 3 to the http base; authtype in the
        // parameters carries the same choice.
        if (isNeedSendSms) {
            requestUrl = httpsBaseUrl + phoneScripPath;
        } else {
            requestUrl = httpBaseUrl + phoneScripPath;
        }
        ArrayList<KVPair<String>> headers = new ArrayList<KVPair<String>>();
        headers.add(new KVPair<String>("interfacever", sdkUtils.getInterfaceVersion(false)));
        headers.add(new KVPair<String>("ver", sdkUtils.getVersion()));
        headers.add(new KVPair<String>("keyid", sdkUtils.getKeyId()));
        // LinkedHashMap keeps insertion order, which the signature loop below depends on.
        LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("ver", sdkUtils.getVersion());
        params.put("sdkver", sdkUtils.getSdkVersion());
        params.put("appid", appId);
        params.put("authtype", isNeedSendSms ? "4" : "3");
        // The SMS key is the MD5 of the IMSI only when an SMS is needed; otherwise it is an empty
        // string.
        String smsKey = isNeedSendSms ? Data.MD5(sdkUtils.getImsi()) : "";
        params.put("smskey", smsKey);
        params.put("imsi", sdkUtils.getImsi());
        params.put("imei", sdkUtils.getImei());
        params.put("operatortype", sdkUtils.getOperatorType() + "");
        params.put("networktype", String.valueOf(sdkUtils.getNetworkType()));
        params.put("mobilebrand", sdkUtils.getMobileBrand());
        params.put("mobilemodel", sdkUtils.getMobileModel());
        params.put("mobilesystem", sdkUtils.getMobileSystem());
        params.put("clienttype", sdkUtils.getClientType());
        params.put("msgid", sdkUtils.getMsgId());
        params.put("timestamp", sdkUtils.getTimestamp());
        params.put("acpuid", sdkUtils.getCpuId());
        params.put("asimnum", sdkUtils.getSimNumber());
        params.put("gwip", sdkUtils.getGatewayIp());
        params.put("acellid", sdkUtils.getCellInfo("getCid"));
        params.put("alac", sdkUtils.getCellInfo("getLac"));
        params.put("amnc", sdkUtils.getOperatorType() + "");
        params.put("subimsi", "");
        params.put("subimei", CmccManager.getSubImei());

        // 按插入顺序拼接签名串，acpuid 前插入 appSecret，跳过 expandparams
        String sign = "";
        // Concatenates the values in insertion order, placing appSecret right before the acpuid
        // value: ver + sdkver + appid + authtype + ... + timestamp + appSecret + acpuid + asimnum
        // + ... + subimei. Each value is cast to String, so every parameter must hold a String.
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            String key = entry.getKey();
            String value = (String) entry.getValue();
            if (key.equals("acpuid")) {
                sign = sign + appSecret + value;
            } else if (key.equals("expandparams")) {

            } else {
                sign = sign + value;
            }
        }
        // Added after the loop so the signature does not cover itself.
        params.put("sign", Data.MD5(sign));
        Hashon hashon = new Hashon();
        String jsonString = hashon.fromHashMap(params);
        // The whole parameter JSON travels encrypted in the reqdata header, using the privateKey
        // from the pre-check reply.
        String dataString = CmccCrypto.encrypt(privateKey, jsonString);
        headers.add(new KVPair<String>("reqdata", dataString));
        String postResult;
        // Uses the ordinary request when the operator type is 0 or 2 or the network type is not 3;
        // only the remaining case is forced over the cellular network.
        if (sdkUtils.getOperatorType() == 0 || sdkUtils.getOperatorType() == 2 || sdkUtils.getNetworkType() != 3) {
            postResult = requester.post(requestUrl, headers, phoneScripPath);
        } else {
            postResult = requester.postViaCellular(requestUrl, headers, phoneScripPath);
        }
        return postResult;
    }

    //getAuthToken,登录获取token接口
    public String postAuthToken() throws Throwable {
        requestUrl = httpsBaseUrl + authTokenPath;
        ArrayList<KVPair<String>> headers = new ArrayList<KVPair<String>>();
        headers.add(new KVPair<String>("version", "0.1"));
        headers.add(new KVPair<String>("msgid", sdkUtils.getMsgId()));
        headers.add(new KVPair<String>("appid", appId));
        headers.add(new KVPair<String>("scrip", phoneScrip));
        headers.add(new KVPair<String>("interfacever", sdkUtils.getInterfaceVersion(true)));
        headers.add(new KVPair<String>("userCapaid", "200"));
        // Signature is version 0.1 + appId + appSecret + phoneScrip; a null phoneScrip is appended
        // as the text null.
        String sign = headers.get(0).value+appId+appSecret+phoneScrip;
        headers.add(new KVPair<String>("sign", Data.MD5(sign)));
        return requester.post(requestUrl, headers, authTokenPath);
    }

    //验证token，与getAuthToken使用同一路径标识
    public String postTokenValidate(String token) throws Throwable {
        requestUrl = httpsBaseUrl + tokenValidatePath;
        ArrayList<KVPair<String>> headers = new ArrayList<KVPair<String>>();
        headers.add(new KVPair<String>("strictcheck", "0"));
        headers.add(new KVPair<String>("version", "2.0"));
        headers.add(new KVPair<String>("msgid", sdkUtils.getMsgId()));
        headers.add(new KVPair<String>("systemtime", sdkUtils.getTimestamp()));
        headers.add(new KVPair<String>("appid", appId));
        headers.add(new KVPair<String>("token", token));
        // Signature order is appId + version + msgid + systemtime + strictcheck + token +
        // appSecret, taken from header indexes 1, 2, 3 and 0.
        String sign = appId + headers.get(1).value + headers.get(2).value + headers.get(3).value +
                headers.get(0).value + token + appSecret;
        headers.add(new KVPair<String>("sign", Data.MD5(sign)));
        return requester.post(requestUrl, headers, authTokenPath);
    }

    private String postSendSms(String phoneNumber) throws Throwable {
        requestUrl = httpsBaseUrl + sendSmsPath;
        ArrayList<KVPair<String>> headers = new ArrayList<KVPair<String>>();
        headers.add(new KVPair<String>("ver", sdkUtils.getVersion()));
        headers.add(new KVPair<String>("sdkver", sdkUtils.getSdkVersion()));
        headers.add(new KVPair<String>("appid", appId));
        headers.add(new KVPair<String>("msgid", sdkUtils.getMsgId()));
        headers.add(new KVPair<String>("timestamp", sdkUtils.getTimestamp()));
        headers.add(new KVPair<String>("sourceid", ""));
        headers.add(new KVPair<String>("msgtype", "3"));
        headers.add(new KVPair<String>("phonenumber", phoneNumber));
        // The plain cnonce is sent only RSA-encrypted in enccnonce and otherwise appears only
        // inside the signed string.
        String mobileCnonce = sdkUtils.getCnonce();
        RsaCrypto rsaCrypto = new RsaCrypto();
        String enccnonce = rsaCrypto.encrypt(mobileCnonce);
        headers.add(new KVPair<String>("enccnonce", enccnonce));
        headers.add(new KVPair<String>("interfacever", sdkUtils.getInterfaceVersion(true)));
        // Signed string is ver + sdkver + msgid + timestamp + appId + phoneNumber + cnonce +
        // appSecret, RSA-signed over its bytes in the platform default charset.
        String sign = headers.get(0).value + headers.get(1).value + headers.get(3).value
                + headers.get(4).value + appId + phoneNumber + mobileCnonce + appSecret;
        headers.add(new KVPair<String>("sign", rsaCrypto.sign(sign.getBytes())));
        return requester.post(requestUrl, headers, sendSmsPath);
    }

    private String postAuthRequest(String phoneNumber, String passwd) throws Throwable {
        requestUrl = httpsBaseUrl + authRequestPath;
        ArrayList<KVPair<String>> headers = new ArrayList<KVPair<String>>();
        headers.add(new KVPair<String>("ver", sdkUtils.getVersion()));
        headers.add(new KVPair<String>("sdkver", sdkUtils.getSdkVersion()));
        headers.add(new KVPair<String>("appid", appId));
        headers.add(new KVPair<String>("msgid", sdkUtils.getMsgId()));
        headers.add(new KVPair<String>("timestamp", sdkUtils.getTimestamp()));
        headers.add(new KVPair<String>("btid", "null"));
        headers.add(new KVPair<String>("authtype", "2"));
        headers.add(new KVPair<String>("account", phoneNumber));
        headers.add(new KVPair<String>("getScrip", "1"));
        headers.add(new KVPair<String>("passwd", passwd));
        headers.add(new KVPair<String>("capaids", "4"));
        //加密
        String mobileCnonce = sdkUtils.getCnonce();
        RsaCrypto rsaCrypto = new RsaCrypto();
        String enccnonce = rsaCrypto.encrypt(mobileCnonce);
        headers.add(new KVPair<String>("enccnonce", enccnonce));
        headers.add(new KVPair<String>("clienttype", "0"));
        headers.add(new KVPair<String>("imsi", sdkUtils.getImsi()));
        headers.add(new KVPair<String>("imei", sdkUtils.getImei()));
        headers.add(new KVPair<String>("interfacever", sdkUtils.getInterfaceVersion(true)));
        headers.add(new KVPair<String>("randomNum", randomNum));

        // Signature order is ver + sdkver + appId + authtype + cnonce + clienttype + imei + msgid
        // + timestamp + appSecret, taken from header indexes 0, 1, 6, 12, 14, 3 and 4.
        String sign = headers.get(0).value + headers.get(1).value + appId + headers.get(6).value + mobileCnonce
                + headers.get(12).value + headers.get(14).value + headers.get(3).value
                + headers.get(4).value + appSecret;
        headers.add(new KVPair<String>("sign", Data.MD5(sign)));
        return requester.post(requestUrl, headers, authRequestPath);
    }

    /**
     * Copies every recognised field of a reply into the flow's fields, reading each value with
     * getString, and returns true only when resultCode is 103000. Otherwise it resets the manager,
     * reports resultCode and desc to the callback once and clears it.
     */
    private boolean handleResponse(String postResult) {
        // 每一步只认本次应答里的结果码，无法解析的应答不能沿用上一步的成功码
        resultCode = "";
        try {
            JSONObject jsonObject = new JSONObject(postResult);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = jsonObject.getString(key);
                if (key.equals("privateKey")) {
                    privateKey = value;
                } else if (key.equals("token")) {
                    token = value;
                } else if (key.equals("randomnum")) {
                    randomNum = value;
                } else if (key.equals("phonescrip")) {
                    phoneScrip = value;
                } else if (key.equals("openId")) {
                    openId = value;
                } else if (key.equals("resultCode")) {
                    resultCode = value;
                } else if (key.equals("desc")) {
                    desc = value;
                } else if (key.equals("resultdata")) {
                    // resultdata is decrypted with the current privateKey, and its securityphone,
                    // phonescrip and openId override values read from the outer reply.
                    JSONObject resultDataJson = new JSONObject(CmccCrypto.decrypt(privateKey, value));
                    Iterator<String> dataKeys = resultDataJson.keys();
                    while (dataKeys.hasNext()) {
                        String dataKey = dataKeys.next();
                        String dataValue = resultDataJson.getString(dataKey);
                        if (dataKey.equals("securityphone")){
                            securityPhone = dataValue;
                        } else if (dataKey.equals("phonescrip")) {
                            phoneScrip = dataValue;
                        } else if (dataKey.equals("openId")) {
                            openId = dataValue;
                        }
                    }
                }
            }
        } catch (JSONException jsonexp) {
            // An unparseable reply leaves resultCode empty, so it is reported as a failure with
            // the parse message as desc.
            desc = jsonexp.getMessage();
        }
        if (!resultCode.equals("103000")) {
            sdkUtils.reset();
            if (callback != null) {
                Throwable throwable = new Throwable("resultCode:" + resultCode + ", desc:" +
                        desc);
                callback.error(throwable);
                callback = null;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Lighter check used between retries: reads only resultCode and desc, ignores parse errors and
     * returns false for anything but 103000, without touching the callback or other fields.
     */
    private boolean checkResultCode(String postResult) {
        resultCode = "";
        try {
            JSONObject jsonObject = new JSONObject(postResult);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = jsonObject.getString(key);
                if (key.equals("resultCode")) {
                    resultCode = value;
                } else if (key.equals("desc")) {
                    desc = value;
                }
            }
        } catch (JSONException jsonexp) {
        }
        if (!resultCode.equals("103000")) {
            return false;
        } else {
            return true;
        }
    }
}
