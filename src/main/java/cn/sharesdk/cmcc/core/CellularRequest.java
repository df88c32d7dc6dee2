/*
 * Sends a JSON POST and returns the reply body as a string, routing it over a cellular network on
 * Lollipop and newer. postAndReadResponse supplies a reply reader; postForm turns form pairs into
 * a JSON map; postJson writes the body and passes the connection to that reader; openConnection
 * either opens the connection directly or requests a cellular network and does all of this later
 * inside its onAvailable callback. On the cellular path the calling thread waits on lock until the
 * callback stores a result or a failure, then unregisters the network callback. The fields
 * connection, networkBound, failure and networkCallback are overwritten by each request and read
 * from both threads under lock.
 */
package cn.sharesdk.cmcc.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.text.TextUtils;

import cn.sharesdk.cmcc.utils.CmccManager;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.SSDKLog;

import com.mob.MobSDK;
import com.mob.tools.network.HttpConnection;
import com.mob.tools.network.HttpConnectionImpl23;
import com.mob.tools.network.HttpResponseCallback;
import com.mob.tools.network.KVPair;
import com.mob.tools.network.NetworkHelper;
import com.mob.tools.network.StringPart;
import com.mob.tools.utils.Hashon;
import com.mob.tools.utils.ReflectHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;

/**
 * 蜂窝网络请求类
 */
public class CellularRequest {

    /**
     * Most recently opened connection, replaced on every openConnection call.
     */
    private HttpURLConnection connection;
    private CmccManager sdkUtils;
    private Object lock;
    /**
     * True when openConnection took the cellular path; postAndReadResponse uses it to decide
     * whether to wait, whether to unregister, and whether a missing result is a timeout.
     */
    private boolean networkBound = false;
    /**
     * Error caught inside onAvailable, handed to the waiting caller because it cannot propagate
     * across threads; cleared at the start of each postAndReadResponse.
     */
    private Throwable failure;
    /**
     * Kept so the same instance can be unregistered once the request finishes.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    public CellularRequest() {
        sdkUtils = CmccManager.getInstance();
        lock = new Object();
    }

    /**
     * 发送一条带上报的请求
     */
    public String postWithApiEvent(String url, ArrayList<KVPair<String>> params,
                                   ArrayList<KVPair<String>> headers,
                                   NetworkHelper.NetworkTimeOut netTimeout,
                                   String actionName, int actionNumber) throws Throwable {
        // The event is logged before the request is sent, so it is recorded even when the request
        // then fails.
        logApiEvent(actionName, actionNumber);
        return postAndReadResponse(url, params, headers, netTimeout);
    }

    /**
     * Returns the reply body, throws a Throwable carrying a JSON error when the status is not 200
     * or 201, and throws SocketTimeoutException when the cellular network produces neither a
     * result nor an error in time. On the direct path the reader runs before postForm returns, so
     * errors propagate normally.
     */
    public String postAndReadResponse(String url, ArrayList<KVPair<String>> params,
                                      ArrayList<KVPair<String>> headers, NetworkHelper.NetworkTimeOut netTimeout) throws Throwable {
        String jsonResult = null;
        // A map rather than a local String because the anonymous reader cannot assign to a local;
        // the presence of the "res" key also marks that a reply arrived.
        final HashMap<String, String> resultHolder = new HashMap<String, String>();
        failure = null;
        postForm(url, params, headers, netTimeout, new HttpResponseCallback() {
            @Override
            public void onResponse(HttpConnection connection) throws Throwable {
                int responseCode = connection.getResponseCode();
                // Only 200 and 201 are read as success; for example, a 404 whose body is "not
                // found" becomes a Throwable whose message is JSON holding error "not found" and
                // status 404.
                if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_CREATED) {
                    StringBuilder sb = new StringBuilder();
                    String line;
                    InputStream input = connection.getErrorStream();
                    InputStreamReader isr = new InputStreamReader(input, Charset.forName("utf-8"));
                    BufferedReader br = new BufferedReader(isr);
                    line = br.readLine();
                    // Lines are joined with a single newline between them, so a trailing newline
                    // in the body is dropped.
                    while (line != null) {
                        if (sb.length() > 0) {
                            sb.append('\n');
                        }
                        sb.append(line);
                        line = br.readLine();
                    }
                    br.close();
                    HashMap<String, Object> error = new HashMap<String, Object>();
                    error.put("error", sb.toString());
                    error.put("status", responseCode);
                    throw new Throwable(new Hashon().fromHashMap(error));
                } else {
                    StringBuilder sb = new StringBuilder();
                    String line;
                    InputStream input = connection.getInputStream();
                    InputStreamReader isr = new InputStreamReader(input, Charset.forName("utf-8"));
                    BufferedReader br = new BufferedReader(isr);
                    line = br.readLine();
                    while (line != null) {
                        if (sb.length() > 0) {
                            sb.append('\n');
                        }
                        sb.append(line);
                        line = br.readLine();
                    }
                    br.close();
                    resultHolder.put("res", sb.toString());
                }
            }
        });
        // The waiting thread and onAvailable both synchronize on lock, which makes the checks and
        // the stored result visible across the two threads.
        synchronized (lock) {
            // 蜂窝网络异步回调，结果与错误都未到达时等待通知，最多等连接与读取超时之和，之后释放网络请求
            if (networkBound && !resultHolder.containsKey("res") && failure == null) {
                // The condition above skips the wait when onAvailable already finished before this
                // block was entered, so an early notifyAll is not lost. With 5000 ms connect and
                // 10000 ms read timeouts the wait lasts at most 15000 ms. netTimeout is read
                // directly here, whereas configureConnection falls back to NetworkHelper defaults
                // when it is null.
                lock.wait(netTimeout.connectionTimeout + netTimeout.readTimout);
            }
            if (networkBound) {
                ((ConnectivityManager) MobSDK.getContext().getSystemService(Context.CONNECTIVITY_SERVICE))
                        .unregisterNetworkCallback(networkCallback);
            }
            if (failure != null) {
                // Rethrows the error captured on the network callback thread, including the status
                // error thrown by the reader above.
                throw failure;
            }
            if (resultHolder.containsKey("res")) {
                jsonResult = resultHolder.get("res");
            } else if (networkBound) {
                throw new SocketTimeoutException("no answer over the cellular network");
            }
        }
        return jsonResult;
    }

    /**
     * Later pairs with a repeated name overwrite earlier ones because they go into a HashMap;
     * params is iterated without a null check.
     */
    public void postForm(String url, ArrayList<KVPair<String>> params, ArrayList<KVPair<String>> headers,
                         NetworkHelper.NetworkTimeOut netTimeout,
                         HttpResponseCallback callback) throws Throwable {
        HashMap<String, Object> body = new HashMap<String, Object>();
        for (KVPair<String> pair : params) {
            body.put(pair.name, pair.value);
        }
        postJson(url, body, headers, netTimeout, callback);
    }

    public void postJson(final String url, final HashMap<String, Object> body, final ArrayList<KVPair<String>> headers,
                         NetworkHelper.NetworkTimeOut netTimeout,
                         final HttpResponseCallback callback) throws Throwable {
        // Start time for the duration logged after a successful exchange.
        final long startTime = System.currentTimeMillis();
        SSDKLog.b().b("jsonPost: " + url);
        openConnection(url, netTimeout, new ConnectionCallback() {
            @Override
            public void callback(HttpURLConnection conn) throws Throwable {
                conn.setDoOutput(true);
                // A chunk length of 0 asks HttpURLConnection for its default chunk size, so the
                // body length need not be known before writing.
                conn.setChunkedStreamingMode(0);

                // Set before the caller's headers so that a content-type pair in headers replaces
                // it.
                conn.setRequestProperty("content-type", "application/json");
                if (headers != null) {
                    Iterator<KVPair<String>> ite = headers.iterator();
                    while (ite.hasNext()) {
                        KVPair<String> pair = ite.next();
                        conn.setRequestProperty(pair.name, pair.value);
                    }
                }

                StringPart part = new StringPart();
                // A null body sends an empty request body.
                if (body != null) {
                    part.append(new Hashon().fromHashMap(body));
                }
                try {
                    conn.connect();
                    OutputStream out = conn.getOutputStream();
                    InputStream input = part.toInputStream();
                    byte[] b = new byte[65536];
                    int len = input.read(b);
                    // Copies the serialized body in 64 KB blocks until read returns -1.
                    while (len > 0) {
                        out.write(b, 0, len);
                        len = input.read(b);
                    }
                    out.flush();
                    input.close();
                    out.close();
                    try {
                        // 把应答消息交给解析器
                        if (callback != null) {
                            // The reader runs before disconnect so it can still read the response
                            // streams; the finally block disconnects even if the reader throws.
                            callback.onResponse(new HttpConnectionImpl23(conn));
                        }
                    } finally {
                        conn.disconnect();
                    }
                    // 记录统计数据
                    long useTime = System.currentTimeMillis() - startTime;
                    SSDKLog.b().b("use time: " + useTime);
                } catch (Throwable e) {
                    // Every failure is logged and rethrown unchanged to the caller, or to
                    // onAvailable, which stores it in failure.
                    SSDKLog.b().a(e);
                    throw e;
                }
            }
        });
    }

    /**
     * On Lollipop and newer this returns immediately and callback runs later on the network
     * callback thread; older versions run callback synchronously on the calling thread.
     */
    private void openConnection(final String url, final NetworkHelper.NetworkTimeOut netTimeout,
                                final ConnectionCallback callback) throws Throwable {
        final URL standardURL = new URL(url);
        ConnectivityManager connMgr = (ConnectivityManager) MobSDK.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            networkBound = true;
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
            // The request asks for a network with internet capability over cellular transport.
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                @SuppressLint("NewApi")
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    synchronized (lock) {
                        try {
                            connection = (HttpURLConnection) network.openConnection(standardURL);
                            connection = configureConnection(connection, netTimeout);
                            // Runs the whole send and read while holding lock, so the waiting
                            // caller cannot resume until the exchange has finished or failed.
                            callback.callback(connection);
                        } catch (Throwable e) {
                            failure = e;
                        }
                        // Wakes the waiting caller in both the success and the failure case.
                        lock.notifyAll();
                    }
                }
            };
            connMgr.requestNetwork(builder.build(), networkCallback);
        } else {
            networkBound = false;
            sdkUtils.prepareNetwork(url);
            connection = (HttpURLConnection) standardURL.openConnection();
            connection = configureConnection(connection, netTimeout);
            callback.callback(connection);
        }
    }

    /**
     * Prepares a new connection: extends the allowed request methods with PATCH through
     * reflection, turns off keep-alive on old platforms, applies TLS with strict host name
     * checking to HTTPS, and sets timeouts.
     */
    private HttpURLConnection configureConnection(HttpURLConnection conn,
                                                  NetworkHelper.NetworkTimeOut netTimeout) throws Throwable {
        // 添加PATCH的方法支持
        boolean isJDKImpl = false;
        String fieldName = "methodTokens";
        Object methodObj = null;
        try {
            // First looks for an instance field on the connection; a missing field leaves
            // methodObj null and falls through to the static field below.
            methodObj = ReflectHelper.getInstanceField(conn, fieldName);
        } catch (Throwable t) {
        }
        if (methodObj == null) {
            isJDKImpl = true;
            fieldName = "PERMITTED_USER_METHODS";
            try {
                methodObj = ReflectHelper.getStaticField("HttpURLConnection", fieldName);
            } catch (Throwable t) {
            }
        }
        if (methodObj != null) {
            String[] methods = (String[]) methodObj;
            // Copies the array with one extra slot, for example GET and POST become GET, POST and
            // PATCH.
            String[] newMethods = new String[methods.length + 1];
            System.arraycopy(methods, 0, newMethods, 0, methods.length);
            newMethods[methods.length] = "PATCH";
            if (isJDKImpl) {
                ReflectHelper.setStaticField("HttpURLConnection", fieldName, newMethods);
            } else {
                ReflectHelper.setInstanceField(conn, fieldName, newMethods);
            }
        }
        // SDK 8 以下关闭 keep-alive
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
        // HTTPS 连接使用 TLS 和严格的主机名校验
        if (conn instanceof HttpsURLConnection) {
            X509HostnameVerifier hostnameVerifier = SSLSocketFactory.STRICT_HOSTNAME_VERIFIER;
            HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
            SSLContext context = SSLContext.getInstance("TLS");
            // Null arguments make SSLContext use the default key managers, trust managers and
            // random source.
            context.init(null, null, null);
            httpsConn.setSSLSocketFactory(context.getSocketFactory());
            httpsConn.setHostnameVerifier(hostnameVerifier);
        }

        // 设置连接超期的时长
        int connectionTimeout = netTimeout == null ? NetworkHelper.connectionTimeout
                : netTimeout.connectionTimeout;
        // Zero or negative values leave the connection's own timeout unchanged.
        if (connectionTimeout > 0) {
            conn.setConnectTimeout(connectionTimeout);
        }
        int readTimeout = netTimeout == null ? NetworkHelper.readTimout : netTimeout.readTimout;
        if (readTimeout > 0) {
            conn.setReadTimeout(readTimeout);
        }

        return conn;
    }

    /**
     * Receives the configured connection; on the cellular path it runs on the network callback
     * thread while lock is held.
     */
    interface ConnectionCallback {
        void callback(HttpURLConnection conn) throws Throwable;
    }

    private void logApiEvent(String actionName, int actionNumber) {
        // Skips the event when the name is empty or the number is not positive.
        if (!TextUtils.isEmpty(actionName) && actionNumber > 0) {
            ShareSDK.logApiEvent(actionName, actionNumber);
        }
    }

}
