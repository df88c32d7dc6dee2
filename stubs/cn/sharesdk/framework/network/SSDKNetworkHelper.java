/*
 * Stand-in for the host framework's network helper: posts the params as one JSON object.
 */
package cn.sharesdk.framework.network;

import cn.sharesdk.framework.ShareSDK;

import com.mob.tools.network.KVPair;
import com.mob.tools.network.NetworkHelper;
import com.mob.tools.utils.Hashon;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class SSDKNetworkHelper {
    private static final SSDKNetworkHelper instance = new SSDKNetworkHelper();

    public static SSDKNetworkHelper getInstance() {
        return instance;
    }

    /** Returns the answer's body; an HTTP error status is thrown with its body. */
    public String jsonPost(String url, ArrayList<KVPair<String>> params, ArrayList<KVPair<String>> headers,
                           NetworkHelper.NetworkTimeOut timeOut, String event, int platformId) throws Throwable {
        ShareSDK.logApiEvent(event, platformId);
        HashMap<String, Object> body = new HashMap<String, Object>();
        for (KVPair<String> pair : params) {
            body.put(pair.name, pair.value);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(timeOut.connectionTimeout);
            conn.setReadTimeout(timeOut.readTimout);
            conn.setDoOutput(true);
            conn.setRequestProperty("content-type", "application/json");
            for (KVPair<String> header : headers) {
                conn.setRequestProperty(header.name, header.value);
            }
            OutputStream out = conn.getOutputStream();
            out.write(new Hashon().fromHashMap(body).getBytes("UTF-8"));
            out.close();
            int status = conn.getResponseCode();
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int len = in.read(buffer); len > 0; len = in.read(buffer)) {
                answer.write(buffer, 0, len);
            }
            in.close();
            String text = answer.toString("UTF-8");
            if (status >= 400) {
                throw new Throwable("status " + status + ": " + text);
            }
            return text;
        } finally {
            conn.disconnect();
        }
    }
}
