/*
 * Drives the one-click login end to end under Robolectric: the routes picked by the network state,
 * the SMS-code page opened after a denied permission, the missing-SIM error, and CellularRequest
 * and CmccAuthFlow used on their own. Page tests start a platform, grant or deny a permission by
 * request code, tap login and wait on the shared events list, whose entries carry the action
 * number, so "complete 1" is a finished login. Tests that force Build.VERSION.SDK_INT or a static
 * base URL of CmccAuthFlow put the old value back in finally, since those statics outlive the
 * test.
 */
package cn.sharesdk.cmcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.sharesdk.cmcc.core.CellularRequest;
import cn.sharesdk.cmcc.core.CmccAuthFlow;
import cn.sharesdk.cmcc.ui.LoginPageLayout;
import cn.sharesdk.cmcc.utils.CmccManager;
import cn.sharesdk.framework.PlatformDb;

import com.mob.tools.network.NetworkHelper;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;

public class OneClickLoginTest extends LoginTestBase {

    @Test
    public void gatewayLoginStoresTheAccount() throws Exception {
        // Gateway login must leave a 32-character user id, a masked number under securityPhone and
        // an account that isAuthValid accepts, and must report one completion under action 1 and
        // nothing else.
        Cmcc cmcc = loginByGateway();
        PlatformDb db = cmcc.getDb();
        assertEquals(32, db.getUserId().length());
        assertEquals("139****5678", db.get("securityPhone"));
        assertTrue(cmcc.isAuthValid());
        assertEquals("[complete 1]", events.toString());
    }

    @Test
    public void wifiOnlyAsksForSmsPermissionThenPollsTheUpstreamRoute() throws Exception {
        setNetwork(false, true);
        Activity page = openLoginPage(newPlatform());
        // Granting request code 2 is what lets this route go on; the cellular test below answers
        // code 1 instead.
        answerPermission(page, 2, true);
        tapLoginOnceNumberShows(page);
        await(() -> events.contains("complete 1"));
        // The login page closes itself once the completion has been reported.
        assertTrue(page.isFinishing());
    }

    @Test
    public void deniedSmsPermissionOpensTheSmsPageWithItsErrorBar() throws Exception {
        setNetwork(false, true);
        Activity page = openLoginPage(newPlatform());
        // Denying code 2 closes the login page and starts the SMS-code page, whose second root
        // child must be visible and which offers the get-code text.
        answerPermission(page, 2, false);
        assertTrue(page.isFinishing());
        Activity smsPage = openPage();
        assertEquals(View.VISIBLE, root(smsPage).getChildAt(1).getVisibility());
        assertTrue(findText(smsPage, string("ssdk_cmcc_get_vercode")) != null);
    }

    @Test
    public void backOnTheSmsPageAfterADeniedSmsPermissionCancelsOnce() throws Exception {
        setNetwork(false, true);
        answerPermission(openLoginPage(newPlatform()), 2, false);
        Activity smsPage = openPage();
        // Both halves of the back key are sent, as a real press would deliver them.
        smsPage.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        smsPage.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        await(() -> !events.isEmpty());
        // Settling after the first event gives a second cancel time to show up before the list is
        // checked for exactly one.
        settle();
        assertTrue(smsPage.isFinishing());
        assertEquals("[cancel 1]", events.toString());
    }

    @Test
    public void retryBarShowsTheSecondsLeft() {
        LoginPageLayout layout = new LoginPageLayout(Robolectric.setupActivity(Activity.class));
        // showRetry(5) writes the bare number, with no unit, into the second child of the layout's
        // second child.
        layout.showRetry(5);
        assertEquals("5", ((TextView) ((ViewGroup) layout.getLayout().getChildAt(1)).getChildAt(1)).getText().toString());
    }

    @Test
    public void answer103111TakesTheSmsUpstreamRoute() throws Exception {
        setNetwork(false, false);
        Activity page = openLoginPage(newPlatform());
        // The page must have asked for permission code 2 before the grant is delivered, so the
        // test waits for that request instead of answering at once.
        await(() -> shadowOf(page).getLastRequestedPermission().requestCode == 2);
        settle();
        answerPermission(page, 2, true);
        tapLoginOnceNumberShows(page);
        await(() -> events.contains("complete 1"));
    }

    @Test
    public void cellularRouteBelowSdk21UsesThePlainConnection() throws Exception {
        setNetwork(true, true);
        Cmcc cmcc = newPlatform();
        cmcc.authorize();
        Activity page = openPage();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 20 so the cellular request takes its pre-21 branch; it is a static
        // shared by the whole run, hence the restore in finally.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 20);
        try {
            // The permission result goes straight to the page with request code 1, an empty name
            // array and only the grant result.
            page.onRequestPermissionsResult(1, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
            tapLoginOnceNumberShows(page);
            await(() -> events.contains("complete 1"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /** Posts through CellularRequest with the given timeouts; returns the answer or what was thrown. */
    private static String cellularPost(String url, int timeout) {
        // One value serves as both the connect and the read timeout.
        NetworkHelper.NetworkTimeOut timeOut = new NetworkHelper.NetworkTimeOut();
        timeOut.connectionTimeout = timeout;
        timeOut.readTimout = timeout;
        try {
            return new CellularRequest().postAndReadResponse(url, new ArrayList<>(), new ArrayList<>(), timeOut);
        } catch (Throwable t) {
            return t.toString();
        }
    }

    @Test
    public void httpsCellularRequestBelowSdk21GoesOutToConnect() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 20);
        try {
            // Nothing listens on closedPort, so a request that really opens a socket fails with
            // ConnectException; String.valueOf keeps a null answer from throwing here.
            assertTrue(String.valueOf(cellularPost("https://127.0.0.1:" + closedPort(), 2000)).startsWith("java.net.ConnectException"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void cellularRequestFromSdk21EndsAndReleasesTheNetwork() throws Exception {
        ShadowConnectivityManager cm = shadowOf(app.getSystemService(ConnectivityManager.class));
        // One worker thread runs both posts in order, so the second starts only after the first
        // has returned.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        Future<String> noNetwork = worker.submit(() -> cellularPost(server.baseUrl() + "/nothing", 100));
        // With no network ever offered to its callback, the 100 ms timeout ends the first request
        // with SocketTimeoutException, and no callback is left registered afterwards.
        assertTrue(noNetwork.get(5, TimeUnit.SECONDS).startsWith("java.net.SocketTimeoutException"));
        assertTrue(cm.getNetworkCallbacks().isEmpty());
        // Robolectric's Network opens no connection: the request fails on the callback's thread
        Future<String> failed = worker.submit(() -> cellularPost(server.baseUrl() + "/nothing", 5000));
        // The second post waits for a network; once its callback is registered the test offers
        // network 1, so the request ends on some other error before its 5 s timeout and again
        // leaves no callback behind.
        await(() -> !cm.getNetworkCallbacks().isEmpty());
        cm.getNetworkCallbacks().iterator().next().onAvailable(ShadowNetwork.newInstance(1));
        assertFalse(failed.get(5, TimeUnit.SECONDS).startsWith("java.net.SocketTimeoutException"));
        assertTrue(cm.getNetworkCallbacks().isEmpty());
        worker.shutdown();
    }

    @Test
    public void noSimReportsAnError() throws Exception {
        // An absent SIM must end the authorize call with one error under action 1 and close the
        // page that was opened.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        newPlatform().authorize();
        Activity page = openPage();
        await(() -> !events.isEmpty());
        assertEquals("[error 1 SIM card is not installed on the phone]", events.toString());
        assertTrue(page.isFinishing());
    }

    /** A fresh flow with the test app's credentials that records into calls. */
    private static CmccAuthFlow flow(List<String> calls) {
        CmccAuthFlow flow = new CmccAuthFlow();
        flow.setAppCredentials(APP_ID, APP_KEY);
        flow.setCallback(recorder(calls));
        return flow;
    }

    @Test
    public void refusedAnswerReportsOneErrorAndResetsTheTrace() throws Exception {
        // The trace id is read before the flow runs so the test can show that the refused answer
        // replaces it.
        String traceId = CmccManager.getInstance().getTraceId();
        List<String> calls = new CopyOnWriteArrayList<String>();
        flow(calls).startAction("5");
        await(() -> !calls.isEmpty());
        // Settling after the first callback gives a second report time to arrive; exactly one is
        // expected.
        settle();
        assertEquals("[resultCode:103107, desc:unknown or used scrip]", calls.toString());
        assertFalse(traceId.equals(CmccManager.getInstance().getTraceId()));
    }

    @Test
    public void unparsableAnswerAfterASuccessfulStepIsAnError() throws Exception {
        // Port 0 lets the system pick a free port for a server that answers every path with status
        // 200 and a body that is not JSON.
        HttpServer garbage = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        garbage.createContext("/", exchange -> {
            // A length of 0 makes the JDK server send the body chunked, so it can be written after
            // the headers.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html>".getBytes());
            exchange.close();
        });
        garbage.start();
        List<String> calls = new CopyOnWriteArrayList<String>();
        // httpBaseUrl is a static of CmccAuthFlow, so it is changed only around this flow and put
        // back to the shared server's address before the throwaway server stops.
        ReflectionHelpers.setStaticField(CmccAuthFlow.class, "httpBaseUrl", "http://127.0.0.1:" + garbage.getAddress().getPort());
        try {
            flow(calls).startAction("3");
            await(() -> !calls.isEmpty());
            settle();
        } finally {
            ReflectionHelpers.setStaticField(CmccAuthFlow.class, "httpBaseUrl", server.baseUrl());
            garbage.stop(0);
        }
        assertEquals(1, calls.size());
        // The error keeps an empty resultCode and carries the JSON parser's message, which begins
        // with Value <html>.
        assertTrue(calls.get(0).startsWith("resultCode:, desc:Value <html>"));
    }
}
