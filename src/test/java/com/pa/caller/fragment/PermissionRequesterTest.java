/*
 * Drives PermissionRequester.onPermissionsResult with the home fragment for several request codes,
 * then checks which screen opens and which preference values change. Each test starts from a fresh
 * database with the home permissions granted and the UI launched on the home menu. afterResult
 * feeds one result, records the screen it led to and backs out to home. The tests share one
 * preference store, so the steps in each test depend on flags left by earlier steps and must stay
 * in order.
 */
package com.pa.caller.fragment;

import static com.pa.caller.TestSupport.*;
import static org.junit.Assert.*;

import android.content.SharedPreferences;

import com.pa.caller.ui.TalkerUI;
import com.pa.caller.util.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequesterTest {

    /**
     * Results as PermissionUtils.verifyPermissions reads them: 0 is granted, any other value is
     * denied, and an empty array (a cancelled dialog) is not granted.
     */
    private static final int[] GRANTED = {0}, DENIED = {-1}, CANCELLED = {};
    private TalkerUI ui;
    private HomeMenuFragment home;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        freshDatabase();
        grantHomePermissions();
        ui = launch();
        home = (HomeMenuFragment) shown(ui);
        prefs = Prefs.getPrefs(app());
    }

    /**
     * Runs pending UI work with idle(), records the shown screen's class, then presses back from
     * any screen other than home so the next call starts from the same place.
     */
    private Class<?> afterResult(int code, int[] results) {
        PermissionRequester.onPermissionsResult(home, code, results);
        idle();
        Class<?> screen = shown(ui).getClass();
        if (screen != HomeMenuFragment.class) {
            ui.onBackPressed();
            idle();
        }
        return screen;
    }

    @Test
    public void grantsOpenTheScreenOrGoOnWithTheStartUpChain() {
        Prefs.setTalkerEnabled(app(), false);
        // Code 0 with all three results granted stays on home and turns the talker back on.
        assertEquals(HomeMenuFragment.class, afterResult(0, new int[]{0, 0, 0}));
        assertTrue(Prefs.isTalkerEnabled(app()));

        com.pa.caller.FakeContactsProvider.install();
        assertEquals(ContactsSettingsFragment.class, afterResult(1, GRANTED));
        assertEquals(CallAlertSettingsFragment.class, afterResult(2, GRANTED));
        assertEquals(SmsSettingsFragment.class, afterResult(3, GRANTED));

        // The off_by_perm flags mark features switched off by a denial; with all three set, code 4
        // turns every feature back on and clears the flags.
        prefs.edit().putBoolean("app_off_by_perm", true).putBoolean("call_off_by_perm", true)
                .putBoolean("sms_off_by_perm", true).commit();
        Prefs.setTalkerEnabled(app(), false);
        Prefs.setCallAlertEnabled(app(), false);
        Prefs.setSmsModeEnabled(app(), false);
        assertEquals(HomeMenuFragment.class, afterResult(4, GRANTED));
        assertTrue(Prefs.isTalkerEnabled(app()));
        assertTrue(Prefs.isCallAlertEnabled(app()));
        assertTrue(Prefs.isSmsModeEnabled(app()));
        assertFalse(prefs.getBoolean("app_off_by_perm", true));
    }

    @Test
    public void denialsAndCancellationsTurnOnlyTheirFeatureOff() {
        // A cancelled code 0 turns the talker off but leaves its flag unset.
        afterResult(0, CANCELLED);
        assertFalse(Prefs.isTalkerEnabled(app()));
        assertFalse(prefs.getBoolean("app_off_by_perm", false));

        Prefs.setTalkerEnabled(app(), true);
        assertEquals(HomeMenuFragment.class, afterResult(1, DENIED));
        assertFalse(Prefs.isTalkerEnabled(app()));
        assertTrue(prefs.getBoolean("app_off_by_perm", false));

        assertEquals(HomeMenuFragment.class, afterResult(2, DENIED));
        assertFalse(Prefs.isCallAlertEnabled(app()));
        assertTrue(prefs.getBoolean("call_off_by_perm", false));
        // Codes 2 and 6 each turn one feature off and set that feature's flag.
        assertEquals(HomeMenuFragment.class, afterResult(6, CANCELLED));
        assertFalse(Prefs.isSmsModeEnabled(app()));
        assertTrue(prefs.getBoolean("sms_off_by_perm", false));

        // A feature the user had already turned off is not flagged, so it is never turned back on.
        prefs.edit().putBoolean("call_off_by_perm", false).commit();
        afterResult(5, DENIED);
        assertFalse(prefs.getBoolean("call_off_by_perm", false));
    }
}
