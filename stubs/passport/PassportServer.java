/*
 * Stand-in for the operator's passport server, which cannot be had here: a small HTTP server on
 * 127.0.0.1 that the example and the tests start in-process. It keeps apps, subscribers, session
 * keys, scrips, tokens and the SMS codes it sent in memory, and computes every answer from the
 * request. Point the plug-in at it with the system property cmcc.passport.url = baseUrl().
 */
package passport;

import cn.sharesdk.cmcc.utils.CmccCrypto;

import com.mob.tools.utils.Data;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PassportServer {
    public static final String SUCCESS = "103000";
    private static final String PREFIX = "/unisdk";

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> appKeys = new HashMap<String, String>();
    private final Map<String, String> subscribers = new HashMap<String, String>();
    private final Map<String, String> sessionKeys = new HashMap<String, String>();
    private final Set<String> upstreamPolled = new HashSet<String>();
    /** scrip to {appid, phone number} */
    private final Map<String, String[]> scrips = new HashMap<String, String[]>();
    private final Map<String, String> tokens = new HashMap<String, String>();
    /** the SMS outbox: phone number to {code, randomnum} */
    private final Map<String, String[]> outbox = new HashMap<String, String[]>();

    private PassportServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PREFIX, this::exchange);
        server.start();
    }

    /** Starts a server on a free port. */
    public static PassportServer start() throws IOException {
        return new PassportServer();
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PREFIX;
    }

    public synchronized void addApp(String appId, String appKey) {
        appKeys.put(appId, appKey);
    }

    public synchronized void addSubscriber(String imsi, String phoneNumber) {
        subscribers.put(imsi, phoneNumber);
    }

    /** The code last sent to that number and not yet used, as the phone would receive it. */
    public synchronized String lastCode(String phoneNumber) {
        String[] sent = outbox.get(phoneNumber);
        return sent == null ? null : sent[0];
    }

    private void exchange(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int len = in.read(buffer); len > 0; len = in.read(buffer)) {
            body.write(buffer, 0, len);
        }
        String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
        String traceId = exchange.getRequestHeaders().getFirst("traceId");
        int status = 200;
        String answer;
        try {
            JSONObject result = answer(path, new JSONObject(body.toString("UTF-8")), traceId);
            if (result == null) {
                status = 404;
                answer = "no such path: " + path;
            } else {
                answer = result.toString();
            }
        } catch (Exception e) {
            status = 400;
            answer = String.valueOf(e);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private synchronized JSONObject answer(String path, JSONObject req, String traceId) throws JSONException {
        switch (path) {
            case "/rs/ckRequest":
                return checkRequest(req, traceId);
            case "/rs/getphonescrip":
                return phoneScrip(req, traceId);
            case "/api/getAuthToken":
                return authToken(req);
            case "/rsapi/loginTokenValidate":
                return validateToken(req);
            case "/rs/sendsms":
                return sendSms(req);
            case "/rs/authRequest":
                return authRequest(req);
            default:
                return null;
        }
    }

    private JSONObject checkRequest(JSONObject req, String traceId) throws JSONException {
        String appId = req.optString("appid");
        if (!appKeys.containsKey(appId)) {
            return fail("103101", "unknown appid");
        }
        if (!signedWith(req, appId, req.optString("ver") + req.optString("sdkver") + appId
                + req.optString("msgid") + req.optString("keyid") + req.optString("timestamp"), "")) {
            return fail("103102", "sign error");
        }
        String sessionKey = newId().substring(0, 16);
        sessionKeys.put(traceId, sessionKey);
        return ok().put("privateKey", sessionKey);
    }

    private JSONObject phoneScrip(JSONObject req, String traceId) throws JSONException {
        String sessionKey = sessionKeys.get(traceId);
        if (sessionKey == null) {
            return fail("103103", "no session for this traceId");
        }
        JSONObject data = new JSONObject(CmccCrypto.decrypt(sessionKey, req.getString("reqdata")));
        String phone = null;
        if ("4".equals(data.optString("authtype"))) {
            String smsKey = data.optString("smskey");
            for (Map.Entry<String, String> subscriber : subscribers.entrySet()) {
                if (Data.MD5(subscriber.getKey()).equals(smsKey)) {
                    phone = subscriber.getValue();
                }
            }
            if (phone == null) {
                return fail("103104", "unknown sms key");
            }
            // No upstream message is looked at here. For each traceId and smskey, the first poll
            // fails with 103105 and every later one goes on. The operator's server answers by
            // whether the phone's own text has reached it.
            if (upstreamPolled.add(traceId + smsKey)) {
                return fail("103105", "the upstream SMS has not arrived yet");
            }
        } else {
            // The network type and the imsi come only from the request's own fields, whereas the
            // operator's gateway tells the number from the phone's cellular connection.
            String networkType = data.optString("networktype");
            if (!"1".equals(networkType) && !"3".equals(networkType)) {
                return fail("103111", "the gateway sees no phone on a cellular network");
            }
            phone = subscribers.get(data.optString("imsi"));
            if (phone == null) {
                return fail("103106", "unknown subscriber");
            }
        }
        String appId = data.optString("appid");
        String scrip = newScrip(appId, phone);
        JSONObject result = new JSONObject().put("securityphone", phone.substring(0, 3) + "****" + phone.substring(7))
                .put("phonescrip", scrip).put("openId", openId(appId, phone));
        return ok().put("resultdata", CmccCrypto.encrypt(sessionKey, result.toString()));
    }

    private JSONObject authToken(JSONObject req) throws JSONException {
        String appId = req.optString("appid");
        String scrip = req.optString("scrip");
        if (!signedWith(req, appId, req.optString("version") + appId, scrip)) {
            return fail("103102", "sign error");
        }
        String[] owner = scrips.remove(scrip);
        if (owner == null || !owner[0].equals(appId)) {
            return fail("103107", "unknown or used scrip");
        }
        String token = newId();
        tokens.put(token, owner[1]);
        return ok().put("token", token).put("openId", openId(appId, owner[1]));
    }

    private JSONObject validateToken(JSONObject req) throws JSONException {
        String appId = req.optString("appid");
        String token = req.optString("token");
        String signed = appId + req.optString("version") + req.optString("msgid") + req.optString("systemtime")
                + req.optString("strictcheck") + token;
        if (!signedWith(req, appId, signed, "")) {
            return fail("103102", "sign error");
        }
        // Tokens stay in the map for the server's whole life and never expire, unlike the
        // operator's. So 104201 comes back here only for a token this server never issued.
        String phone = tokens.get(token);
        return phone == null ? fail("104201", "token does not exist or has expired") : ok().put("msisdn", phone);
    }

    private JSONObject sendSms(JSONObject req) throws JSONException {
        String phone = req.optString("phonenumber");
        if (!phone.matches("\\d{11}")) {
            return fail("103108", "malformed phone number");
        }
        // No text message goes out, unlike the operator's sendsms: the code stays in the outbox,
        // where a test reads it with lastCode. A new request for the same number replaces the
        // earlier code and randomnum.
        String code = String.format("%06d", random.nextInt(1000000));
        String randomNum = newId();
        outbox.put(phone, new String[]{code, randomNum});
        return ok().put("randomnum", randomNum);
    }

    private JSONObject authRequest(JSONObject req) throws JSONException {
        String phone = req.optString("account");
        String[] sent = outbox.get(phone);
        if (sent == null || !sent[0].equals(req.optString("passwd")) || !sent[1].equals(req.optString("randomNum"))) {
            return fail("103109", "wrong verification code");
        }
        outbox.remove(phone);
        return ok().put("phonescrip", newScrip(req.optString("appid"), phone));
    }

    /** True when sign = MD5(before + the app's key + after). */
    private boolean signedWith(JSONObject req, String appId, String before, String after) {
        String key = appKeys.get(appId);
        return key != null && Data.MD5(before + key + after).equals(req.optString("sign"));
    }

    private String newScrip(String appId, String phone) {
        String scrip = newId();
        scrips.put(scrip, new String[]{appId, phone});
        return scrip;
    }

    private static String openId(String appId, String phone) {
        return Data.MD5(appId + ":" + phone);
    }

    private String newId() {
        return new java.math.BigInteger(128, random).toString(36);
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("resultCode", SUCCESS).put("desc", "success");
    }

    private static JSONObject fail(String code, String desc) throws JSONException {
        return new JSONObject().put("resultCode", code).put("desc", desc);
    }
}
