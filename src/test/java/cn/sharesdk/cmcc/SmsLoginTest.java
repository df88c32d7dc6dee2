/*
 * Covers the SMS-code login page reached from the one-click page: requesting a code, the 60-second
 * resend countdown, a malformed number, a right and a wrong code, the ways back out, and the
 * agreement link. Helpers find views by their index in the page's root and content layouts, so a
 * change to the page's view order breaks them. Tests either use a platform whose results go to the
 * shared events list with their action number, or a bare LoginPage whose recorder entries carry no
 * action number.
 */
package cn.sharesdk.cmcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import cn.sharesdk.cmcc.gui.LoginPage;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SmsLoginTest extends LoginTestBase {
    /**
     * The one-click page of the current test, kept so tests can check that it closes along with
     * the SMS page.
     */
    private Activity loginPage;

    /** From the login page's "change number" button to the SMS-code page. */
    private Activity openSmsPage() throws InterruptedException {
        Cmcc cmcc = newPlatform();
        loginPage = openLoginPage(cmcc);
        // The change-number button is looked up only once it has appeared, since it is not there
        // when the page first opens.
        await(() -> findText(loginPage, string("ssdk_cmcc_change_number")) != null);
        findText(loginPage, string("ssdk_cmcc_change_number")).performClick();
        return openPage();
    }

    /** Shows a login page whose callback records into calls, and grants the phone-state permission. */
    private Activity openRecordedLoginPage(List<String> calls) throws InterruptedException {
        LoginPage page = new LoginPage();
        page.setAuthParams(APP_ID, APP_KEY);
        page.setCallback(recorder(calls));
        page.show(app, null);
        return openGrantedLoginPage();
    }

    /** The content's children: the number field, the code row (field, "get code"), the login area. */
    private static View content(Activity page, int index) {
        return ((ViewGroup) root(page).getChildAt(2)).getChildAt(index);
    }

    /** Types the number and taps "get code"; returns that button. */
    private static TextView requestCode(Activity smsPage, String number) {
        ((EditText) content(smsPage, 0)).setText(number);
        // The code row's second child is the get-code button; its first child is the code field
        // that logIn fills.
        TextView getCode = (TextView) ((ViewGroup) content(smsPage, 1)).getChildAt(1);
        getCode.performClick();
        return getCode;
    }

    /** Waits for the code sent to PHONE, then types code(sent code) and taps login. */
    private static void logIn(Activity smsPage, java.util.function.UnaryOperator<String> code) throws InterruptedException {
        // The code is taken from what the server recorded as sent to PHONE, so the test never has
        // to guess it; settling lets the page finish handling the send first.
        await(() -> server.lastCode(PHONE) != null);
        settle();
        ((EditText) ((ViewGroup) content(smsPage, 1)).getChildAt(0)).setText(code.apply(server.lastCode(PHONE)));
        content(smsPage, 2).performClick();
    }

    @Test
    public void smsCodeLoginClosesBothPages() throws Exception {
        Activity smsPage = openSmsPage();
        requestCode(smsPage, PHONE);
        logIn(smsPage, sent -> sent);
        await(() -> events.contains("complete 1") && loginPage.isFinishing());
        assertTrue(smsPage.isFinishing());
        assertEquals("[complete 1]", events.toString());
    }

    @Test
    public void smsLoginAfterAFailedNumberFetchOnlyCompletes() throws Exception {
        // With this subscriber id set, the SMS page opens straight from the login page, with no
        // change-number tap.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId("460000000000000");
        List<String> calls = new CopyOnWriteArrayList<String>();
        loginPage = openRecordedLoginPage(calls);
        Activity smsPage = openPage();
        requestCode(smsPage, PHONE);
        logIn(smsPage, sent -> sent);
        await(() -> !calls.isEmpty() && smsPage.isFinishing());
        settle();
        // Exactly one recorder entry is expected: the SMS login's completion, with no error from
        // the earlier fetch before or after it.
        assertEquals("[complete]", calls.toString());
    }

    @Test
    public void wrongCodeClosesThePagesAndReportsAnError() throws Exception {
        Activity smsPage = openSmsPage();
        requestCode(smsPage, PHONE);
        // Picks a code that always differs from the sent one: 000000 if anything else was sent,
        // 111111 if 000000 was.
        logIn(smsPage, sent -> sent.equals("000000") ? "111111" : "000000");
        await(() -> !events.isEmpty() && loginPage.isFinishing());
        assertTrue(smsPage.isFinishing());
        assertEquals("[error 1 resultCode:103109, desc:wrong verification code]", events.toString());
    }

    @Test
    public void malformedNumberShowsAToastAndSendsNothing() throws Exception {
        Activity smsPage = openSmsPage();
        // 1391234567 has ten digits and must be refused before any request: a toast shows the
        // error title, two seconds later the button is still enabled, so no countdown started, and
        // the server holds no code for it.
        TextView getCode = requestCode(smsPage, "1391234567");
        assertEquals(string("ssdk_sms_dialog_error_title"), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(getCode.isEnabled());
        assertNull(server.lastCode("1391234567"));
    }

    @Test
    public void countdownTurnsBackToGetCode() throws Exception {
        Activity smsPage = openSmsPage();
        TextView getCode = requestCode(smsPage, PHONE);
        // One second after the send the button reads send-again with 59 and stays disabled, so the
        // countdown starts at 60.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(string("ssdk_cmcc_send_again") + "(59)", getCode.getText().toString());
        assertFalse(getCode.isEnabled());
        // Seconds 2 through 60 make 60 in all; at zero the button turns back to get-code and is
        // enabled again.
        for (int second = 2; second <= 60; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(string("ssdk_cmcc_get_vercode"), getCode.getText().toString());
        assertTrue(getCode.isEnabled());
    }

    @Test
    public void backKeyCancelsOnce() throws Exception {
        Activity page = openLoginPage(newPlatform());
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        await(() -> !events.isEmpty());
        assertTrue(page.isFinishing());
        assertEquals("[cancel 1]", events.toString());
    }

    @Test
    public void backWhileTheTokenIsFetchedOnlyCancels() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<String>();
        Activity page = openRecordedLoginPage(calls);
        tapLoginOnceNumberShows(page);
        // Only the key-down is sent, while the token request may still be running; two settles
        // give a late completion or error time to be recorded, and the cancel must stay the only
        // entry.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle();
        settle();
        assertTrue(page.isFinishing());
        assertEquals("[cancel]", calls.toString());
    }

    @Test
    public void headerBackButtonCancels() throws Exception {
        Activity page = openLoginPage(newPlatform());
        ((ViewGroup) root(page).getChildAt(0)).getChildAt(0).performClick();
        await(() -> !events.isEmpty());
        // Robolectric drops injected keys: deliver the button's back key as the system would
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The back key sent afterwards closes the page without adding a second cancel.
        assertTrue(page.isFinishing());
        assertEquals("[cancel 1]", events.toString());
    }

    @Test
    public void agreementLinkOpensTheContract() throws Exception {
        Activity page = openLoginPage(newPlatform());
        // The agreement row, root child 3, is not visible at first, so the link is tapped only
        // once it shows.
        await(() -> root(page).getChildAt(3).getVisibility() == View.VISIBLE);
        findText(page, string("ssdk_cmcc_terms_of_service")).performClick();
        Activity agreement = openPage();
        ViewGroup content = (ViewGroup) root(agreement).getChildAt(2);
        WebView webView = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals("https://wap.cmpassport.com/resources/html/contract.html", shadowOf(webView).getLastLoadedUrl());
        // On the agreement page root children 1 and 3 are hidden, leaving the header and the
        // content that holds the web view.
        assertEquals(View.GONE, root(agreement).getChildAt(1).getVisibility());
        assertEquals(View.GONE, root(agreement).getChildAt(3).getVisibility());
    }
}
