/*
 * Drives MainActivity under Robolectric with StoreStandIn bound as the store's billing service.
 * The tests check what reached the script through PayEndCallback, read back from the
 * EgretNativeAndroid log, and which store calls StoreStandIn logged. Each test starts its own
 * activity after the store is installed, so setup binds to that store.
 */
package com.Oversea_BeKing;

import static com.Oversea_BeKing.GameLaunch.answerStore;
import static com.Oversea_BeKing.GameLaunch.call;
import static com.Oversea_BeKing.GameLaunch.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.android.vending.billing.StoreStandIn;
import com.talvinex.google.util.IabHelper;
import com.talvinex.google.util.Purchase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Interface names that start() must register, from the FBLog_, TalkingData_ and GooglePlay_Pay
     * groups; the first test fails naming any one that is missing.
     */
    private static final String[] BRIDGES = {"FBLog_AchieveLevelEvent", "FBLog_CompleteTutorialEvent",
            "FBLog_CompleteRegistrationEvent", "FBLog_SpentCreditsEvent", "FBLog_InitiatedCheckoutEvent",
            "TalkingData_Init", "TalkingData_OnEvent", "TalkingData_SetAccount", "TalkingData_SetPlayerLevel",
            "TalkingData_OnLevelBegin", "TalkingData_OnLevelFail", "TalkingData_OnLevelComplete",
            "TalkingData_OnChargeRequest", "TalkingData_OnChargeSuccess", "TalkingData_OnReward",
            "TalkingData_OnPurchase", "TalkingData_OnUse", "GooglePlay_Pay"};

    /**
     * The field initializer runs for each test instance, so a fresh store is bound before the
     * activity exists.
     */
    private StoreStandIn store = GameLaunch.installStore();

    /** The last message that reached the game's script. */
    private static JSONObject toScript() throws Exception {
        // Relies on outgoing calls being logged as "to script: NAME json"; fails if the last such
        // entry is not PayEndCallback.
        List<String> log = logged("EgretNativeAndroid");
        String last = log.get(log.size() - 1);
        assertTrue(last, last.startsWith("to script: PayEndCallback "));
        return new JSONObject(last.substring("to script: PayEndCallback ".length()));
    }

    @Test
    public void startRegistersEveryBridgeAndSetsUpBilling() {
        MainActivity app = GameLaunch.start().get();
        List<String> log = logged("EgretNativeAndroid");
        for (String bridge : BRIDGES) assertTrue(bridge, log.contains("setExternalInterface " + bridge));
        assertTrue(app.googlePlayPay.isStartSetup());
        // Setup made exactly two store calls: the support check with version 3 and this package,
        // then an inventory query that found nothing.
        assertEquals(List.of("isBillingSupported 3 com.Oversea_BeKing inapp", "getPurchases inapp: []"), logged("StoreStandIn"));
    }

    @Test
    public void purchaseFromGameEndsInJsonToScript() throws Exception {
        MainActivity app = GameLaunch.start().get();
        // Sku 101 was never sold in the store, so the buy is refused and the script gets only
        // status error with the type it sent.
        call(app, "GooglePlay_Pay", "{\"type\":1,\"sku\":\"101\"}");
        answerStore(app, store);
        assertEquals("{\"status\":\"error\",\"type\":1}", toScript().toString());

        // The sold item comes back with a signature that fails the key check (-1003). The script
        // sees status fail with that code, and the store still logged a consume of 102.
        store.sell("102");
        call(app, "GooglePlay_Pay", "{\"type\":2,\"sku\":\"102\"}");
        answerStore(app, store);
        JSONObject fail = toScript();
        assertEquals("fail", fail.getString("status"));
        assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, fail.getInt("response"));
        assertEquals(2, fail.getInt("type"));
        assertTrue(logged("StoreStandIn").contains("consumePurchase 102"));

        String json = "{\"orderId\":\"GPA.1\",\"productId\":\"103\",\"purchaseToken\":\"tok\"}";
        // Calls the listener's success path directly with a built Purchase, skipping the store and
        // the signature check; "signture" is the key as the script receives it.
        app.googlePlayPay.onPurchaseFinishedListener.onPurchaseSuccess(new Purchase(json, "sig"));
        JSONObject success = toScript();
        assertEquals("success", success.getString("status"));
        assertEquals("GPA.1 tok 103 sig " + json, success.getString("order") + " " + success.getString("token") + " "
                + success.getString("sku") + " " + success.getString("signture") + " " + success.getString("originalJson"));
    }

    @Test
    public void purchaseBeforeSetupIsLaunchedAfterTheNextQuery() throws Exception {
        // Clearing the binding makes setup fail. The store is then installed, and the pay call is
        // expected to query again and start the buy for 104.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(null, null);
        MainActivity app = GameLaunch.start().get();
        assertFalse(app.googlePlayPay.isStartSetup());
        store = GameLaunch.installStore();
        call(app, "GooglePlay_Pay", "{\"type\":1,\"sku\":\"104\"}");
        answerStore(app, store);
        assertTrue(logged("StoreStandIn").contains("getBuyIntent 104 inapp for com.Oversea_BeKing"));
        assertEquals("{\"status\":\"error\",\"type\":1}", toScript().toString());
    }

    @Test
    public void ownedItemsOfSkusAreConsumedAfterTheQuery() throws Exception {
        // Both items are owned at startup, but only 102 is consumed; 999 is left alone, so owning
        // an item does not by itself trigger a consume.
        store.own("999");
        store.own("102");
        GameLaunch.start();
        List<String> log = logged("StoreStandIn");
        assertTrue(log.contains("consumePurchase 102"));
        assertFalse(log.contains("consumePurchase 999"));
    }

    @Test
    public void secondPurchaseWhileOneIsOpenIsAnError() throws Exception {
        MainActivity app = GameLaunch.start().get();
        call(app, "GooglePlay_Pay", "{\"type\":1,\"sku\":\"101\"}");
        // No store answer is given between the two calls, so the first buy is still open and the
        // second is refused with an error carrying its own type, 3.
        call(app, "GooglePlay_Pay", "{\"type\":3,\"sku\":\"103\"}");
        assertEquals("{\"status\":\"error\",\"type\":3}", toScript().toString());
    }
}
