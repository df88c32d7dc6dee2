/*
 * Stand-in for the host framework's platform base class (the real host cannot be had here).
 * It keeps only what the plug-in and an app call: the account store, the listener, dev info and
 * the public calls, each of which runs the plug-in's matching method on a worker thread.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public abstract class Platform {
    public static final int ACTION_AUTHORIZING = 1;
    public static final int ACTION_GETTING_FRIEND_LIST = 2;
    public static final int ACTION_FOLLOWING_USER = 6;
    public static final int ACTION_TIMELINE = 7;
    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;

    protected final PlatformDb db = new PlatformDb();
    protected PlatformActionListener listener;
    private boolean devInfoRead;
    private volatile int pendingAction;
    private volatile Object pendingExtra;

    /** Parameters of a share call; the plug-in reads none of them. */
    public static class ShareParams extends HashMap<String, Object> {
    }

    public abstract String getName();

    public abstract int getVersion();

    protected abstract int getPlatformId();

    protected abstract void initDevInfo(String platformName);

    protected abstract void setNetworkDevinfo();

    protected abstract void doAuthorize(String[] permissions);

    protected abstract boolean checkAuthorize(int action, Object extra);

    protected abstract void doShare(ShareParams params);

    protected abstract void userInfor(String account);

    protected abstract void follow(String account);

    protected abstract void timeline(int count, int page, String account);

    protected abstract void getFriendList(int count, int page, String cursor);

    protected abstract void doCustomerProtocol(String url, String method, int customerAction,
                                               HashMap<String, Object> values, HashMap<String, String> files);

    public PlatformDb getDb() {
        return db;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public boolean isAuthValid() {
        return db.isValid();
    }

    /**
     * The removeCookie argument is ignored in this stub and only the stored account is cleared,
     * unlike ShareSDK's Platform, which also clears the login cookies when it is true.
     */
    public void removeAccount(boolean removeCookie) {
        db.removeAccount();
    }

    protected String getDevinfo(String key) {
        Object value = ShareSDK.devInfo(getName(), false).get(key);
        return value == null ? null : String.valueOf(value);
    }

    /** The network dev info's value under networkKey, else the local dev info under localKey. */
    protected String getNetworkDevinfo(String networkKey, String localKey) {
        Object value = ShareSDK.devInfo(getName(), true).get(networkKey);
        return value == null || "".equals(value) ? getDevinfo(localKey) : String.valueOf(value);
    }

    public void authorize() {
        run(ACTION_AUTHORIZING, null);
    }

    public void showUser(String account) {
        run(ACTION_USER_INFOR, account);
    }

    public void share(ShareParams params) {
        run(ACTION_SHARE, params);
    }

    public void followFriend(String account) {
        run(ACTION_FOLLOWING_USER, account);
    }

    public void getTimeLine(String account, int count, int page) {
        run(ACTION_TIMELINE, new Object[]{count, page, account});
    }

    public void listFriend(int count, int page, String account) {
        run(ACTION_GETTING_FRIEND_LIST, new Object[]{count, page, account});
    }

    public void customerProtocol(String url, String method, short customerAction,
                                 HashMap<String, Object> values, HashMap<String, String> files) {
        run(customerAction, new Object[]{url, method, values, files});
    }

    /** Remembers the action, then starts the login; afterRegister goes on with it. */
    protected void innerAuthorize(int action, Object extra) {
        pendingAction = action;
        pendingExtra = extra;
        doAuthorize(null);
    }

    /** Called by the plug-in once a login has finished. */
    protected void afterRegister(int action, Object extra) {
        if (pendingAction == ACTION_AUTHORIZING) {
            if (listener != null) {
                listener.onComplete(this, ACTION_AUTHORIZING, null);
            }
        } else {
            new Thread(() -> doAction(pendingAction, pendingExtra)).start();
        }
    }

    private void run(int action, Object extra) {
        new Thread(() -> {
            synchronized (this) {
                if (!devInfoRead) {
                    initDevInfo(getName());
                    setNetworkDevinfo();
                    devInfoRead = true;
                }
            }
            pendingAction = action;
            pendingExtra = extra;
            if (checkAuthorize(action, extra)) {
                doAction(action, extra);
            }
        }).start();
    }

    @SuppressWarnings("unchecked")
    private void doAction(int action, Object extra) {
        Object[] args = extra instanceof Object[] ? (Object[]) extra : null;
        switch (action) {
            case ACTION_AUTHORIZING:
                doAuthorize(null);
                break;
            case ACTION_USER_INFOR:
                userInfor((String) extra);
                break;
            case ACTION_SHARE:
                doShare((ShareParams) extra);
                break;
            case ACTION_FOLLOWING_USER:
                follow((String) extra);
                break;
            case ACTION_TIMELINE:
                timeline((Integer) args[0], (Integer) args[1], (String) args[2]);
                break;
            case ACTION_GETTING_FRIEND_LIST:
                getFriendList((Integer) args[0], (Integer) args[1], (String) args[2]);
                break;
            default:
                doCustomerProtocol((String) args[0], (String) args[1], action,
                        (HashMap<String, Object>) args[2], (HashMap<String, String>) args[3]);
        }
    }
}
