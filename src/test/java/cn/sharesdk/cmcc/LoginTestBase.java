/*
 * Shared set-up for login tests. Before each test it makes sure a local PassportServer with one
 * app and one subscriber is running, registers that app with the platform, and fakes a ready SIM
 * with READ_PHONE_STATE granted on mobile data only. Tests drive pages through helpers that poll
 * the main looper with await, open the requested ShellActivity, answer its permission request and
 * click views found by their text. The listener records each callback as a string in events, so
 * tests assert on strings such as "complete 1".
 */
package cn.sharesdk.cmcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.sharesdk.cmcc.utils.CmccCallback;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.mob.MobSDK;
import com.mob.tools.ShellActivity;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import passport.PassportServer;

/** A phone with a ready China Mobile SIM on mobile data, the passport stand-in, and an app's listener. */
@RunWith(RobolectricTestRunner.class)
public abstract class LoginTestBase {
    static final String APP_ID = "300011000001";
    static final String APP_KEY = "test-app-key";
    static final String IMSI = "460007654321000";
    static final String PHONE = "13912345678";
    /**
     * Static, so the first set-up that finds it null starts the server and later tests reuse it.
     */
    static PassportServer server;

    Application app;
    /**
     * Callbacks may arrive on other threads while the test reads, so the list is copy-on-write and
     * lastResult is volatile.
     */
    final List<String> events = new CopyOnWriteArrayList<String>();
    volatile HashMap<String, Object> lastResult;
    final PlatformActionListener listener = new PlatformActionListener() {
        public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
            // Stored before the event is added, so a test that has seen the "complete" event can
            // read the result map.
            lastResult = res;
            events.add("complete " + action);
        }

        public void onError(Platform platform, int action, Throwable t) {
            events.add("error " + action + " " + t.getMessage());
        }

        public void onCancel(Platform platform, int action) {
            events.add("cancel " + action);
        }
    };

    @Before
    public void setUpPhone() throws IOException {
        if (server == null) {
            server = PassportServer.start();
            server.addApp(APP_ID, APP_KEY);
            server.addSubscriber(IMSI, PHONE);
            System.setProperty("cmcc.passport.url", server.baseUrl());
        }
        app = RuntimeEnvironment.getApplication();
        MobSDK.init(app);
        // Set again on every test, so changes a test makes to these dev info values do not carry
        // into the next test.
        ShareSDK.setPlatformDevInfo(Cmcc.NAME, devInfo("AppId", APP_ID, "AppKey", APP_KEY));
        ShareSDK.setNetworkDevInfo(Cmcc.NAME, null);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(phone).setSimOperator("46000");
        shadowOf(phone).setSubscriberId(IMSI);
        setNetwork(true, false);
    }

    static HashMap<String, Object> devInfo(String idName, String id, String keyName, String key) {
        HashMap<String, Object> info = new HashMap<String, Object>();
        info.put(idName, id);
        info.put(keyName, key);
        return info;
    }

    void setNetwork(boolean mobile, boolean wifi) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // A network that is off is stored as null rather than as a disconnected NetworkInfo;
        // getNetworkType treats that as not connected.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile ? connected(ConnectivityManager.TYPE_MOBILE) : null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi ? connected(ConnectivityManager.TYPE_WIFI) : null);
    }

    private static NetworkInfo connected(int type) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
    }

    Cmcc newPlatform() {
        Cmcc cmcc = (Cmcc) ShareSDK.getPlatform(Cmcc.NAME);
        cmcc.setPlatformActionListener(listener);
        return cmcc;
    }

    /** A page or flow callback that records "complete", the error's message or "cancel". */
    static CmccCallback<String> recorder(List<String> calls) {
        // error records the Throwable's message itself, so the list holds "complete", "cancel" or
        // that message.
        return new CmccCallback<String>() {
            public void complete(String result) {
                calls.add("complete");
            }

            public void error(Throwable t) {
                calls.add(t.getMessage());
            }

            public void cancel() {
                calls.add("cancel");
            }
        };
    }

    /** A local port that nothing listens on. */
    static int closedPort() throws IOException {
        // Port 0 lets the system pick a free port; the socket closes on leaving the try, so the
        // port is free and nothing listens on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Runs the main looper until condition holds, for 20 seconds at most. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is tested before each idle; each pass checks the 20-second deadline, runs
        // the queued main-looper tasks and sleeps 10 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Lets answers already on their way reach the main looper. */
    static void settle() throws InterruptedException {
        // Allows half a second for background replies to post, then makes one pass over the main
        // looper; anything posted later stays queued.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the shell activity that was last asked for. */
    Activity openPage() throws InterruptedException {
        Intent intent;
        // Skips started intents that have no component and waits again, until one names a
        // component; that intent is used to build the ShellActivity.
        do {
            await(() -> shadowOf(app).peekNextStartedActivity() != null);
            intent = shadowOf(app).getNextStartedActivity();
        } while (intent.getComponent() == null);
        return Robolectric.buildActivity(ShellActivity.class, intent).setup().get();
    }

    /** Answers the page's last permission request as the system does. */
    static void answerPermission(Activity page, int requestCode, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        // Builds the result that the system's permission request returns, holding the requested
        // names and a single grant or denial code, and hands it back as the result of the page's
        // latest startActivityForResult.
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
    }

    String string(String name) {
        // Looks up a string resource by name; an unknown name gives id 0, and getString then
        // throws Resources.NotFoundException.
        return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
    }

    /** The first TextView on the page whose text contains part, or null. */
    static TextView findText(Activity page, String part) {
        return findText(page.findViewById(android.R.id.content), part);
    }

    private static TextView findText(View view, String part) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(part)) {
            return (TextView) view;
        }
        // The instanceof test in the loop condition ends the loop at once for views that are not
        // groups; the search is pre-order, children by index.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i), part);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The page's root layout: header, retry bar, content, bottom area. */
    static ViewGroup root(Activity page) {
        return (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Opens the login page of a new authorize() call and grants the phone-state permission. */
    Activity openLoginPage(Cmcc cmcc) throws InterruptedException {
        cmcc.authorize();
        return openGrantedLoginPage();
    }

    /** Opens the login page that was asked for and grants the phone-state permission. */
    Activity openGrantedLoginPage() throws InterruptedException {
        Activity page = openPage();
        // answerPermission asserts that the login page asked with request code 1 before granting.
        answerPermission(page, 1, true);
        return page;
    }

    /** Waits for the masked number, then taps the login area. */
    void tapLoginOnceNumberShows(Activity page) throws InterruptedException {
        // A TextView containing "****" is taken as the masked number; the click goes to the parent
        // view of the login text.
        await(() -> findText(page, "****") != null);
        ((View) findText(page, string("ssdk_cmcc_one_key_login")).getParent()).performClick();
    }

    /** A whole one-click login on the gateway route. */
    Cmcc loginByGateway() throws InterruptedException {
        Cmcc cmcc = newPlatform();
        tapLoginOnceNumberShows(openLoginPage(cmcc));
        // Returns only after the listener has recorded onComplete with action 1, or fails once
        // await's 20 seconds run out.
        await(() -> events.contains("complete 1"));
        return cmcc;
    }
}
