/*
 * Stand-in for the host framework's entry class: it loads a platform class by name, keeps the dev
 * info that an app sets (locally and as if from the network) and logs API events.
 */
package cn.sharesdk.framework;

import cn.sharesdk.framework.utils.SSDKLog;

import java.util.HashMap;

public class ShareSDK {
    private static final HashMap<String, HashMap<String, Object>> devInfo = new HashMap<String, HashMap<String, Object>>();
    private static final HashMap<String, HashMap<String, Object>> networkDevInfo = new HashMap<String, HashMap<String, Object>>();

    /** Loads cn.sharesdk.{name in lower case}.{name}. */
    public static Platform getPlatform(String name) {
        try {
            return (Platform) Class.forName("cn.sharesdk." + name.toLowerCase() + "." + name).newInstance();
        } catch (Throwable t) {
            SSDKLog.b().a(t);
            return null;
        }
    }

    public static synchronized void setPlatformDevInfo(String platform, HashMap<String, Object> info) {
        devInfo.put(platform, info);
    }

    /** Dev info as the host's server would hand it out; null removes it. */
    public static synchronized void setNetworkDevInfo(String platform, HashMap<String, Object> info) {
        networkDevInfo.put(platform, info);
    }

    static synchronized HashMap<String, Object> devInfo(String platform, boolean fromNetwork) {
        HashMap<String, Object> info = (fromNetwork ? networkDevInfo : devInfo).get(platform);
        return info == null ? new HashMap<String, Object>() : info;
    }

    public static void logApiEvent(String event, int platformId) {
        SSDKLog.b().b("api event " + event + " of platform " + platformId);
    }
}
