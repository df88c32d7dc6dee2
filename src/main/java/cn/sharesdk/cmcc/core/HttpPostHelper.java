/*
 * Sends JSON POST requests for the CMCC module, either through the shared SDK network helper or
 * through a CellularRequest, with the same ten-second timeouts and the same two headers. The first
 * call of either method fetches a trace id from CmccManager. Later calls on the same instance
 * reuse it, so every request from one helper carries the same traceId header. Both methods log the
 * request and the response, and pass any exception from the underlying call up to the caller.
 */
package cn.sharesdk.cmcc.core;

import cn.sharesdk.cmcc.utils.CmccManager;
import cn.sharesdk.framework.network.SSDKNetworkHelper;
import cn.sharesdk.framework.utils.SSDKLog;

import com.mob.tools.network.KVPair;
import com.mob.tools.network.NetworkHelper;

import java.util.ArrayList;

public class HttpPostHelper {

    private SSDKNetworkHelper networkHelper;
    /**
     * Null until the first post or postViaCellular call, then shared by both methods for the life
     * of this instance.
     */
    private String traceId;
    private CellularRequest cellularRequest;
    private CmccManager cmccUtils;


    public HttpPostHelper() {
        networkHelper = SSDKNetworkHelper.getInstance();
        cellularRequest = new CellularRequest();
        cmccUtils = CmccManager.getInstance();
    }


    public String post(String url, ArrayList<KVPair<String>> params, String event) throws Throwable {
        NetworkHelper.NetworkTimeOut networkTimeOut = new NetworkHelper.NetworkTimeOut();
        // 10 * 1000 ms gives a ten-second read timeout and a ten-second connect timeout.
        networkTimeOut.readTimout = 10 * 1000;
        networkTimeOut.connectionTimeout = 10 * 1000;
        ArrayList<KVPair<String>> headers = new ArrayList<KVPair<String>>();
        if (traceId == null) {
            traceId = cmccUtils.getTraceId();
        }
        headers.add(new KVPair<String>("traceId", traceId));
        headers.add(new KVPair<String>("Charset", "UTF-8"));

        SSDKLog.b().b("ShareSDK-CMCC POST: request url:" + url + ">>> Params:" + params);
        String result = networkHelper.jsonPost(url, params, headers, networkTimeOut, event, 55);
        SSDKLog.b().b("ShareSDK-CMCC POST: respone:" + result);
        return result;
    }


    public String postViaCellular(String url, ArrayList<KVPair<String>> params, String event) throws Throwable {
        NetworkHelper.NetworkTimeOut networkTimeOut = new NetworkHelper.NetworkTimeOut();
        networkTimeOut.readTimout = 10 * 1000;
        networkTimeOut.connectionTimeout = 10 * 1000;
        ArrayList<KVPair<String>> headers = new ArrayList<KVPair<String>>();
        if (traceId == null) {
            traceId = cmccUtils.getTraceId();
        }
        headers.add(new KVPair<String>("traceId", traceId));
        headers.add(new KVPair<String>("Charset", "UTF-8"));

        SSDKLog.b().a("ShareSDK-CMCC CellularPost: request url:" + url + ">>> Params:" + params);
        // Takes the same arguments as post, but the request goes through the CellularRequest
        // instead of the shared network helper.
        String result = cellularRequest.postWithApiEvent(url, params, headers, networkTimeOut, event, 55);
        SSDKLog.b().a("ShareSDK-CMCC CellularPost : respone:" + result);
        return result;
    }

}
