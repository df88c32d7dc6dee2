/*
 * Checks CmccManager's operator, network and phone-number rules on the Robolectric phone that
 * LoginTestBase prepares, changing one shadow setting at a time and asserting the code each
 * setting maps to.
 */
package cn.sharesdk.cmcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;

import cn.sharesdk.cmcc.utils.CmccManager;

import org.junit.Test;

public class CmccManagerTest extends LoginTestBase {
    private final CmccManager manager = CmccManager.getInstance();

    @Test
    public void operatorTypeFollowsTheSimsNetworkCode() {
        // Parallel arrays pair each operator code with its expected type, and the code doubles as
        // the assertion message; "310260" and "" show the fallback to 0.
        String[] operators = {"46000", "46007", "46001", "46003", "46011", "310260", ""};
        int[] types = {1, 1, 2, 3, 3, 0, 0};
        for (int i = 0; i < operators.length; i++) {
            shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperator(operators[i]);
            assertEquals(operators[i], types[i], manager.getOperatorType());
        }
    }

    @Test
    public void networkTypeTellsMobileDataAndWifiApart() {
        setNetwork(true, false);
        assertEquals(1, manager.getNetworkType());
        setNetwork(false, true);
        assertEquals(2, manager.getNetworkType());
        setNetwork(true, true);
        assertEquals(3, manager.getNetworkType());
        // Both networks off means a null NetworkInfo for each type, which counts as not connected.
        setNetwork(false, false);
        assertEquals(0, manager.getNetworkType());
    }

    @Test
    public void phoneNumberMustBeElevenDigitsStartingWithOne() {
        assertTrue(manager.isPhoneNumberValid("13800138000"));
        // Ten digits, twelve digits, a leading 2, a letter and null each fail.
        assertFalse(manager.isPhoneNumberValid("1380013800"));
        assertFalse(manager.isPhoneNumberValid("138001380001"));
        assertFalse(manager.isPhoneNumberValid("23800138000"));
        assertFalse(manager.isPhoneNumberValid("1380013800a"));
        assertFalse(manager.isPhoneNumberValid(null));
    }
}
