/*
 * Runs one whole one-click login from the app's side inside Robolectric against a local
 * PassportServer that holds one app and one subscriber. It gives the platform that app's id and
 * key, fakes a phone with a ready SIM on mobile data, then calls authorize(), opens the page that
 * call requests, grants the phone-state permission and taps the login area once the masked number
 * shows. Listener answers pass through a blocking queue that next() drains while idling the main
 * looper. The token, user id and securityPhone left in the platform's PlatformDb are printed
 * before showUser runs and the server stops.
 */
package cn.sharesdk.cmcc.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.sharesdk.cmcc.Cmcc;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;

import com.mob.MobSDK;
import com.mob.tools.ShellActivity;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;

import passport.PassportServer;

/**
 * The app's side of a one-click login, run under Robolectric (the host here) against the passport
 * server stand-in: start it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginExample {
    /**
     * The same id and key are registered with the server and given to the platform as dev info, so
     * both sides agree on the app.
     */
    private static final String APP_ID = "300011860001";
    private static final String APP_KEY = "example-app-key";
    private static final String IMSI = "460001234567890";
    private static final String PHONE = "13800138000";

    /**
     * Listener callbacks may run off the test thread, so their text goes into a thread-safe queue
     * that next() reads on the test thread.
     */
    private final LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<String>();

    @Test
    public void run() throws Exception {
        PassportServer server = PassportServer.start();
        server.addApp(APP_ID, APP_KEY);
        server.addSubscriber(IMSI, PHONE);
        System.setProperty("cmcc.passport.url", server.baseUrl());

        // the app's set-up: the tools library and the platform's dev info
        Application app = RuntimeEnvironment.getApplication();
        MobSDK.init(app);
        HashMap<String, Object> devInfo = new HashMap<String, Object>();
        devInfo.put("AppId", APP_ID);
        devInfo.put("AppKey", APP_KEY);
        ShareSDK.setPlatformDevInfo(Cmcc.NAME, devInfo);

        // the phone: a ready China Mobile SIM, mobile data on, Wi-Fi off
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
        // SIM_STATE_READY and operator 46000 make CmccManager report SIM state 1 and operator type
        // 1; with mobile connected and Wi-Fi null, getNetworkType gives 1.
        phone.setSimState(TelephonyManager.SIM_STATE_READY);
        phone.setSimOperator("46000");
        phone.setSubscriberId(IMSI);
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);

        Platform cmcc = ShareSDK.getPlatform(Cmcc.NAME);
        cmcc.setPlatformActionListener(new PlatformActionListener() {
            public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
                answers.add("onComplete, action " + action + ": " + res);
            }

            public void onError(Platform platform, int action, Throwable t) {
                answers.add("onError, action " + action + ": " + t.getMessage());
            }

            public void onCancel(Platform platform, int action) {
                answers.add("onCancel, action " + action);
            }
        });
        cmcc.authorize();

        // the system: start the page the host asked for, and the user grants the permission
        while (shadowOf(app).peekNextStartedActivity() == null) {
            Thread.sleep(20);
        }
        // The page is built from the exact intent that was requested, so whatever that intent
        // carries reaches the ShellActivity.
        Activity page = Robolectric.buildActivity(ShellActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get();
        // The permission is granted on the app first and the system's answer is then replayed to
        // the page with request code 1, so a later permission check passes as well.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        page.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        // the user taps the login area once the masked number shows
        View root = page.findViewById(android.R.id.content);
        TextView number;
        // The masked number contains four asterisks; idle() runs the main looper between checks so
        // that posted UI updates land.
        while ((number = findText(root, "****")) == null) {
            idle();
        }
        // Next, the text view showing the one-click login string is found and its parent view is
        // clicked.
        System.out.println("number shown: " + number.getText());
        ((View) findText(root, page.getString(page.getResources().getIdentifier(
                "ssdk_cmcc_one_key_login", "string", page.getPackageName()))).getParent()).performClick();
        // next() waits, idling the looper, until the listener reports the outcome of the tap.
        System.out.println("listener: " + next());
        // Reads back what the login left in the platform's PlatformDb: the token, the user id and
        // the securityPhone entry.
        PlatformDb db = cmcc.getDb();
        System.out.println("db: token " + db.getToken() + ", user id " + db.getUserId()
                + ", securityPhone " + db.get("securityPhone"));

        cmcc.showUser(null);
        System.out.println("listener: " + next());
        server.stop();
    }

    /**
     * Idles the main looper every 20 ms until the queue holds an answer; take() then returns at
     * once because this thread is the only reader.
     */
    private String next() throws InterruptedException {
        while (answers.isEmpty()) {
            idle();
        }
        return answers.take();
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }

    /** The first TextView under view whose text contains part. */
    private static TextView findText(View view, String part) {
        // Depth-first pre-order: a matching TextView is returned before anything under it is
        // looked at, and children are searched in index order.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(part)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), part);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
