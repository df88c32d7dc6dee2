/*
 * Stand-in for the host framework's account store of one platform, kept in memory.
 */
package cn.sharesdk.framework;

import android.text.TextUtils;

import java.util.HashMap;

public class PlatformDb {
    private final HashMap<String, String> values = new HashMap<String, String>();

    public synchronized void put(String key, String value) {
        values.put(key, value);
    }

    public synchronized String get(String key) {
        return values.get(key);
    }

    public void putToken(String token) {
        put("token", token);
    }

    public String getToken() {
        return get("token");
    }

    public void putUserId(String userId) {
        put("userID", userId);
    }

    public String getUserId() {
        return get("userID");
    }

    public synchronized void removeAccount() {
        values.clear();
    }

    /**
     * Only a non-empty token counts here, unlike ShareSDK's PlatformDb, which also treats an
     * expired token as invalid.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(getToken());
    }
}
