package cn.sharesdk.cmcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;

import cn.sharesdk.cmcc.core.CmccAuthFlow;
import cn.sharesdk.cmcc.utils.CmccCallback;
import cn.sharesdk.cmcc.utils.CmccManager;
import cn.sharesdk.framework.PlatformDb;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class OneClickLoginTest extends LoginTestBase {

    @Test
    public void gatewayLoginStoresTheAccount() throws Exception {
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
        answerPermission(page, 2, true);
        tapLoginOnceNumberShows(page);
        await(() -> events.contains("complete 1"));
        assertTrue(page.isFinishing());
    }

    @Test
    public void deniedSmsPermissionOpensTheSmsPageWithItsErrorBar() throws Exception {
        setNetwork(false, true);
        Activity page = openLoginPage(newPlatform());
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
        smsPage.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        smsPage.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        await(() -> !events.isEmpty());
        settle();
        assertTrue(smsPage.isFinishing());
        assertEquals("[cancel 1]", events.toString());
    }

    @Test
    public void answer103111TakesTheSmsUpstreamRoute() throws Exception {
        setNetwork(false, false);
        Activity page = openLoginPage(newPlatform());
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
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 20);
        try {
            page.onRequestPermissionsResult(1, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
            tapLoginOnceNumberShows(page);
            await(() -> events.contains("complete 1"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void noSimReportsAnError() throws Exception {
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        newPlatform().authorize();
        Activity page = openPage();
        await(() -> !events.isEmpty());
        assertEquals("[error 1 SIM card is not installed on the phone]", events.toString());
        assertTrue(page.isFinishing());
    }

    @Test
    public void refusedAnswerReportsOneErrorAndResetsTheTrace() throws Exception {
        String traceId = CmccManager.getInstance().getTraceId();
        List<String> calls = new CopyOnWriteArrayList<String>();
        CmccAuthFlow flow = new CmccAuthFlow();
        flow.setAppCredentials(APP_ID, APP_KEY);
        flow.setCallback(new CmccCallback<String>() {
            public void complete(String result) {
                calls.add("complete");
            }

            public void error(Throwable t) {
                calls.add(t.getMessage());
            }

            public void cancel() {
                calls.add("cancel");
            }
        });
        flow.startAction("5");
        await(() -> !calls.isEmpty());
        settle();
        assertEquals("[resultCode:103107, desc:unknown or used scrip]", calls.toString());
        assertFalse(traceId.equals(CmccManager.getInstance().getTraceId()));
    }
}
