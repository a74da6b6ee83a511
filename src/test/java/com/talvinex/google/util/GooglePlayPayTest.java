/*
 * Checks GooglePlayPay under Robolectric: how billing setup outcomes reach a listener, which store
 * intent launchAppDetail starts, and how sku indexes map both ways. The setup test compares the
 * told list as a whole, so both the order of calls and their count matter.
 */
package com.talvinex.google.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.Oversea_BeKing.GameLaunch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayPayTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Gets one entry per listener callback, in call order. JUnit makes a new test instance per
     * test, so each test starts with an empty list.
     */
    private final List<String> told = new ArrayList<>();

    private void setUp() {
        GooglePlayPay pay = new GooglePlayPay(context);
        pay.setOnStartSetupFinishedListener(new GooglePlayPay.OnStartSetupFinishedListener() {
            public void onSetupSuccess() { told.add("success"); }
            public void onSetupFail(IabResult result) { told.add("fail " + result.getResponse()); }
            public void onSetupError() { told.add("error"); }
        });
        // Runs the tasks queued on the main looper, so the setup callbacks land in told before any
        // assertion reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setupOutcomeIsReportedAndBillingIsDisposedOnExit() {
        setUp();
        GameLaunch.installStore();
        setUp();
        // Setup before installStore reports response 3, setup after it succeeds, and neither setup
        // reaches onSetupError.
        assertEquals(List.of("fail 3", "success"), told);
        GameLaunch.start().destroy();
        // Destroying the launched game must leave exactly one unbound service connection.
        assertEquals(1, shadowOf(context).getUnboundServiceConnections().size());
    }

    @Test
    public void launchAppDetailOpensTheStorePage() {
        GooglePlayPay.launchAppDetail(context, "com.Oversea_BeKing");
        Intent intent = shadowOf(context).getNextStartedActivity();
        assertEquals("market://details?id=com.Oversea_BeKing", intent.getDataString());
        assertEquals("com.android.vending", intent.getPackage());
    }

    @Test
    public void skuIndexMapping() {
        GooglePlayPay pay = new GooglePlayPay(context);
        assertEquals("101", pay.getSku(0));
        assertEquals("108", pay.getSku(7));
        assertEquals(2, pay.getKeyPosition("103"));
        assertEquals(-1, pay.getKeyPosition("999"));
        // Unknown and null keys both give -1 rather than throwing.
        assertEquals(-1, pay.getKeyPosition(null));
        // Index 8 is one past getSku(7), so valid indexes run from 0 to 7.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> pay.getSku(8));
    }
}
