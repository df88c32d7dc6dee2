/*
 * Supplies device facts and request fields for the login flow from one lazily created instance,
 * reading the telephony and connectivity services of MobSDK.getContext() on every call. Most
 * device getters go through read(), which logs any exception and turns it, or a null, into "", so
 * callers get a string rather than a failure. Fixed version strings, a fresh message id and nonce
 * per call, and a traceId kept until reset() fill the request fields.
 */
package cn.sharesdk.cmcc.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;

import cn.sharesdk.framework.utils.SSDKLog;

import com.mob.MobSDK;
import com.mob.tools.utils.Data;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * 设备与请求信息（进程内单例），从 MobSDK.getContext() 读取；因缺少权限而读不到的值为 ""
 */
public class CmccManager {
    private static final String VERSION = "1.0";
    private static final String SDK_VERSION = "cmcc_login_android_1.0.0";
    private static final String KEY_ID = "1";
    private static final String CLIENT_TYPE = "0";

    private static CmccManager instance;
    private String traceId;

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized CmccManager getInstance() {
        if (instance == null) {
            instance = new CmccManager();
        }
        return instance;
    }

    private static Context context() {
        return MobSDK.getContext();
    }

    private static TelephonyManager telephony() {
        return (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** 读取一个值，失败（如缺少权限）或为 null 时返回 "" */
    private static String read(Callable<Object> reader) {
        // Catches Throwable, so a SecurityException from a missing permission, a reflection
        // failure or an I/O error all become ""; a null value becomes "" too, so the result is
        // never null.
        try {
            Object value = reader.call();
            return value == null ? "" : String.valueOf(value);
        } catch (Throwable t) {
            SSDKLog.b().b(t);
            return "";
        }
    }

    /** 1：SIM 卡就绪；0：其他 */
    public int getSimState() {
        return telephony().getSimState() == TelephonyManager.SIM_STATE_READY ? 1 : 0;
    }

    /** 1：中国移动；2：中国联通；3：中国电信；0：其他或未知 */
    public int getOperatorType() {
        // read never returns null, so the switch cannot throw; "" and unlisted codes such as
        // "310260" fall through to 0.
        String operator = read(() -> telephony().getSimOperator());
        switch (operator) {
            case "46000":
            case "46002":
            case "46004":
            case "46007":
            case "46008":
            case "46013":
                return 1;
            case "46001":
            case "46006":
            case "46009":
                return 2;
            case "46003":
            case "46005":
            case "46011":
                return 3;
            default:
                return 0;
        }
    }

    /** 1：仅移动数据；2：仅 Wi-Fi；3：两者都开；0：都没有 */
    @SuppressWarnings("deprecation")
    public int getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Bit 1 means mobile data and bit 2 Wi-Fi, so with both connected the result is 1 | 2 = 3;
        // a null NetworkInfo counts as not connected.
        int type = 0;
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobile != null && mobile.isConnected()) {
            type |= 1;
        }
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi != null && wifi.isConnected()) {
            type |= 2;
        }
        return type;
    }

    @SuppressWarnings({"deprecation", "MissingPermission"})
    public String getImsi() {
        return read(() -> telephony().getSubscriberId());
    }

    @SuppressWarnings({"deprecation", "MissingPermission"})
    public String getImei() {
        // API 26 and above use getImei(); older releases fall back to getDeviceId().
        return read(() -> Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? telephony().getImei()
                : telephony().getDeviceId());
    }

    /** 第二张卡槽的 IMEI */
    @SuppressWarnings({"deprecation", "MissingPermission"})
    public static String getSubImei() {
        // Slot index 1; below API 23 no per-slot call exists and the result is "".
        return read(() -> Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? telephony().getImei(1)
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? telephony().getDeviceId(1) : "");
    }

    /** SIM 卡序列号 */
    @SuppressWarnings({"deprecation", "MissingPermission"})
    public String getSimNumber() {
        return read(() -> telephony().getSimSerialNumber());
    }

    /** 基站位置的某一项，如 "getCid"、"getLac"；没有时为 "" */
    @SuppressWarnings({"deprecation", "MissingPermission"})
    public String getCellInfo(final String getter) {
        return read(() -> {
            CellLocation location = telephony().getCellLocation();
            // The getter name is looked up by reflection on the runtime CellLocation class, so a
            // name that class lacks ends in "" through read; a null location also gives "".
            return location == null ? null : location.getClass().getMethod(getter).invoke(location);
        });
    }

    /** 本机在当前网络上的 IPv4 地址 */
    public String getGatewayIp() {
        return read(() -> {
            // Returns the first non-loopback IPv4 address in interface enumeration order; when
            // there is none the lambda returns null, which read turns into "".
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
            return null;
        });
    }

    /** CPU 序列号（/proc/cpuinfo 中的 Serial） */
    public String getCpuId() {
        return read(() -> {
            try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    // Takes the text after the first colon, trimmed, so "Serial : X" gives "X";
                    // with no colon, indexOf is -1 and the whole line is trimmed; with no Serial
                    // line the result is "".
                    if (line.startsWith("Serial")) {
                        return line.substring(line.indexOf(':') + 1).trim();
                    }
                }
            }
            return null;
        });
    }

    public String getMobileBrand() {
        return read(() -> Build.BRAND);
    }

    public String getMobileModel() {
        return read(() -> Build.MODEL);
    }

    public String getMobileSystem() {
        return read(() -> "android" + Build.VERSION.RELEASE);
    }

    public String getAppPackage() {
        return read(() -> context().getPackageName());
    }

    /** 应用签名证书的 MD5 */
    @SuppressWarnings("deprecation")
    public String getAppSign() {
        // Only the first signature is hashed; if getAppPackage yields "", the package lookup fails
        // and read returns "".
        return read(() -> Data.MD5(context().getPackageManager().getPackageInfo(getAppPackage(),
                PackageManager.GET_SIGNATURES).signatures[0].toByteArray()));
    }

    public String getVersion() {
        return VERSION;
    }

    public String getSdkVersion() {
        return SDK_VERSION;
    }

    /** 取 token 相关接口为 "2.0"，其余为 "1.0" */
    public String getInterfaceVersion(boolean forToken) {
        return forToken ? "2.0" : "1.0";
    }

    public String getKeyId() {
        return KEY_ID;
    }

    public String getClientType() {
        return CLIENT_TYPE;
    }

    /** 32 位随机十六进制串 */
    private static String randomHex() {
        // A UUID string has 36 characters including 4 hyphens, so removing them leaves 32 hex
        // digits.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** 每次一个新的消息 id */
    public String getMsgId() {
        return randomHex();
    }

    public String getTimestamp() {
        // Gives 17 digits: 4 for the year, 2 each for month, day, hour, minute and second, and 3
        // for milliseconds, in the device's default time zone.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
    }

    /** 每次一个新的随机数 */
    public String getCnonce() {
        // The first 16 of the 32 hex digits of a new UUID.
        return randomHex().substring(0, 16);
    }

    /** 保持不变，直到 reset() */
    public synchronized String getTraceId() {
        // Created on first use and returned unchanged by every later call until reset(); it shares
        // the monitor with reset so a reset cannot interleave with creation.
        if (traceId == null) {
            traceId = randomHex();
        }
        return traceId;
    }

    /** 流程失败后调用，丢弃当前的 traceId */
    public synchronized void reset() {
        traceId = null;
    }

    /**
     * API 21 以下：打开移动网络的 HIPRI 功能，并把 url 的主机路由到它上面，使普通连接走蜂窝网络；
     * 手机拒绝这些旧接口时保持默认路由
     */
    public void prepareNetwork(String url) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
            // Both legacy methods are looked up by reflection; where they are absent or throw, the
            // Throwable is logged and routing is left unchanged.
            cm.getClass().getMethod("startUsingNetworkFeature", int.class, String.class)
                    .invoke(cm, ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
            byte[] a = InetAddress.getByName(new URL(url).getHost()).getAddress();
            // Packs the four address bytes with the first octet in the lowest byte and the fourth
            // in the highest, the int form that requestRouteToHost takes.
            int host = (a[3] & 0xff) << 24 | (a[2] & 0xff) << 16 | (a[1] & 0xff) << 8 | (a[0] & 0xff);
            cm.getClass().getMethod("requestRouteToHost", int.class, int.class)
                    .invoke(cm, ConnectivityManager.TYPE_MOBILE_HIPRI, host);
        } catch (Throwable t) {
            SSDKLog.b().b(t);
        }
    }

    /** 11 位、以 1 开头的手机号 */
    public boolean isPhoneNumberValid(String phone) {
        // matches() must cover the whole string, "1" plus exactly ten digits, so a string of 10 or
        // 12 digits, one starting with 2, or one containing a letter fails.
        return phone != null && phone.matches("1\\d{10}");
    }
}
