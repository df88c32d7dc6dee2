/*
 * Checks showUser and the calls the plug-in does not support: a missing or unknown token leads to
 * a login and then the user info, while a wrong key or an unreachable validation server ends in
 * one error under action 8. Another test checks that dev info set as if from the network is used
 * before the local dev info; both are set through ShareSDK's static maps.
 */
package cn.sharesdk.cmcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.sharesdk.cmcc.core.CmccAuthFlow;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class UserInfoTest extends LoginTestBase {

    @Test
    public void showUserBeforeLoginLogsInFirst() throws Exception {
        Cmcc cmcc = newPlatform();
        cmcc.showUser(null);
        // No token is stored, so showUser first needs a login; only the end result is reported,
        // under action 8, with no separate completion under action 1.
        tapLoginOnceNumberShows(openGrantedLoginPage());
        await(() -> events.contains("complete 8"));
        assertEquals("[complete 8]", events.toString());
        assertEquals(PHONE, lastResult.get("phone_number"));
        assertEquals("139****5678", lastResult.get("securityPhone"));
    }

    @Test
    public void unknownTokenRemovesTheAccountAndLogsInAgain() throws Exception {
        Cmcc cmcc = newPlatform();
        // A token the server does not know plus an old masked number: the account must be replaced
        // by a fresh login, giving the new number and a different token.
        cmcc.getDb().putToken("stale-token");
        cmcc.getDb().put("securityPhone", "139****0000");
        cmcc.showUser(null);
        tapLoginOnceNumberShows(openGrantedLoginPage());
        await(() -> events.contains("complete 8"));
        assertEquals(PHONE, lastResult.get("phone_number"));
        assertEquals("139****5678", lastResult.get("securityPhone"));
        assertFalse("stale-token".equals(cmcc.getDb().getToken()));
    }

    @Test
    public void wrongKeyIsRefusedAndReportedAsAnError() throws Exception {
        ShareSDK.setPlatformDevInfo(Cmcc.NAME, devInfo("AppId", APP_ID, "AppKey", "wrong-key"));
        Cmcc cmcc = newPlatform();
        // A stored token lets the call skip the login page; the wrong AppKey must then come back
        // as the 103102 error.
        cmcc.getDb().putToken("any-token");
        cmcc.showUser(null);
        await(() -> !events.isEmpty());
        assertEquals("[error 8 resultCode:103102, desc:sign error]", events.toString());
    }

    @Test
    public void unsentValidationReportsOneError() throws Exception {
        int closedPort = closedPort();
        Cmcc cmcc = newPlatform();
        cmcc.getDb().putToken("any-token");
        // httpsBaseUrl is pointed at a closed port so the validation request cannot be sent; the
        // static is restored in finally, and settling after the first event lets a duplicate error
        // show.
        ReflectionHelpers.setStaticField(CmccAuthFlow.class, "httpsBaseUrl", "http://127.0.0.1:" + closedPort);
        try {
            cmcc.showUser(null);
            await(() -> !events.isEmpty());
            settle();
        } finally {
            ReflectionHelpers.setStaticField(CmccAuthFlow.class, "httpsBaseUrl", server.baseUrl());
        }
        assertEquals(1, events.size());
        assertTrue(events.get(0).startsWith("error 8"));
    }

    @Test
    public void networkDevInfoWinsOverTheLocalOne() throws Exception {
        // The local dev info is wrong on both counts while the network dev info, under the app_id
        // and app_key keys, is right, so a successful gateway login shows the network values are
        // used.
        ShareSDK.setPlatformDevInfo(Cmcc.NAME, devInfo("AppId", "unknown-app", "AppKey", "wrong-key"));
        ShareSDK.setNetworkDevInfo(Cmcc.NAME, devInfo("app_id", APP_ID, "app_key", APP_KEY));
        loginByGateway();
    }

    @Test
    public void unsupportedActionsAreCancelled() throws Exception {
        Cmcc cmcc = newPlatform();
        cmcc.getDb().putToken("any-token");
        cmcc.share(new Platform.ShareParams());
        cmcc.followFriend("someone");
        cmcc.getTimeLine("someone", 10, 1);
        cmcc.listFriend(10, 1, "someone");
        cmcc.customerProtocol("https://example.org", "POST", (short) 20, null, null);
        // Follow (6), timeline (7) and friend list (2) each come back as cancel 8, share keeps 9
        // and the custom protocol keeps its action 20; waiting for five events and then settling
        // checks that no sixth one follows.
        await(() -> events.size() == 5);
        settle();
        assertEquals(5, events.size());
        assertEquals(3, events.stream().filter("cancel 8"::equals).count());
        assertTrue(events.contains("cancel 9") && events.contains("cancel 20"));
    }
}
