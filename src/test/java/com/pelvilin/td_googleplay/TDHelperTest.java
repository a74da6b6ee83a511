/*
 * Checks the TalkingData_ bridges through the TalkingData log tag: init, custom events, account
 * and level, missions, charges, rewards and items. TDUtil keeps the account and the current order
 * id in static fields that persist across calls. Those fields are cleared before each test, and
 * the charge and level bridges depend on earlier calls having set them.
 */
package com.pelvilin.td_googleplay;

import static com.Oversea_BeKing.GameLaunch.call;
import static com.Oversea_BeKing.GameLaunch.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.Oversea_BeKing.GameLaunch;
import com.Oversea_BeKing.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TDHelperTest {
    private MainActivity app;

    @Before
    public void start() {
        // Static state outlives the activity; without this reset, an earlier test's account or
        // order would change later results.
        TDUtil.td_account = null;
        TDUtil.orderId = null;
        app = GameLaunch.start().get();
    }

    @Test
    public void initAndCustomEvents() {
        // The channel key is spelled "chanel", as the bridge reads it.
        call(app, "TalkingData_Init", "{\"appid\":\"a1\",\"chanel\":\"gp\"}");
        call(app, "TalkingData_OnEvent", "{\"eventStr\":\"open\"}");
        // Called directly from Java; the map prints after the event name.
        TDUtil.OnEventWithData("buy", Map.of("sku", "101"));
        assertEquals(List.of("init appId=a1 channel=gp", "onEvent open", "onEvent buy {sku=101}"), logged("TalkingData"));
    }

    @Test
    public void accountAndPlayerLevel() {
        call(app, "TalkingData_SetAccount", "{\"account\":\"u1\",\"uname\":\"Ann\",\"gameServer\":\"s1\",\"level\":3,"
                + "\"accountType\":\"FaceBook\"}");
        call(app, "TalkingData_SetPlayerLevel", "{\"level\":9}");
        List<String> log = logged("TalkingData");
        // SetPlayerLevel reuses the stored account and logs it again with only the level changed,
        // and the exact text FaceBook maps to TYPE1.
        assertEquals("account u1 name=Ann server=s1 level=3 type=TYPE1", log.get(log.size() - 2));
        assertEquals("account u1 name=Ann server=s1 level=9 type=TYPE1", log.get(log.size() - 1));
    }

    @Test
    public void levels() {
        call(app, "TalkingData_OnLevelBegin", "{\"levelId\":\"1-1\"}");
        call(app, "TalkingData_OnLevelFail", "{\"levelId\":\"1-1\",\"reason\":\"timeout\"}");
        call(app, "TalkingData_OnLevelComplete", "{\"levelId\":\"1-1\"}");
        assertEquals(List.of("mission begin 1-1", "mission failed 1-1 cause=timeout", "mission completed 1-1"),
                logged("TalkingData"));
    }

    @Test
    public void chargeAndReward() {
        call(app, "TalkingData_OnChargeRequest", "{\"iapId\":\"101\",\"currencyAmount\":0.99,\"currencyType\":\"USD\","
                + "\"virtualCurrencyAmount\":60,\"paymentType\":\"GooglePlay\"}");
        // Success takes no message and reports the order id that the request before it left in
        // TDUtil.orderId. Amounts log as doubles, so 60 becomes 60.0.
        call(app, "TalkingData_OnChargeSuccess", "");
        call(app, "TalkingData_OnReward", "{\"currencyAmount\":5,\"reason\":\"daily\"}");
        String order = TDUtil.orderId;
        assertEquals(List.of("charge request " + order + " iap=101 amount=0.99 USD virtual=60.0 payment=GooglePlay",
                "charge success " + order, "reward 5.0 reason=daily"), logged("TalkingData"));
    }

    @Test
    public void items() {
        call(app, "TalkingData_OnPurchase", "{\"item\":\"potion\",\"itemNumber\":2,\"priceInVirtualCurrency\":30}");
        call(app, "TalkingData_OnUse", "{\"item\":\"potion\",\"itemNumber\":1}");
        assertEquals(List.of("item purchase potion x2 price=30.0", "item use potion x1"), logged("TalkingData"));
    }

    @Test
    public void badMessagesAndCallsOutOfOrderAreDropped() {
        // Init without chanel, text that is not JSON, a fail without a reason, a level before any
        // account and a success before any request each log nothing. The first failure appears on
        // the Egret tag as the bridge name followed by the exception.
        call(app, "TalkingData_Init", "{\"appid\":\"a1\"}");
        call(app, "TalkingData_OnEvent", "not json");
        call(app, "TalkingData_OnLevelFail", "{\"levelId\":\"1-1\"}");
        call(app, "TalkingData_SetPlayerLevel", "{\"level\":9}");
        call(app, "TalkingData_OnChargeSuccess", "{}");
        assertTrue(logged("TalkingData").isEmpty());
        assertTrue(logged("Egret").get(0).startsWith("TalkingData_Init: org.json.JSONException"));
    }

    @Test
    public void onlyExactFaceBookIsTypeOneAndSuccessGoesToLatestRequest() {
        // Any spelling other than FaceBook maps to REGISTERED, and the level 12.7 is logged as 12.
        call(app, "TalkingData_SetAccount", "{\"account\":\"u2\",\"uname\":\"Bo\",\"gameServer\":\"s2\",\"level\":12.7,"
                + "\"accountType\":\"facebook\"}");
        String request = "{\"iapId\":\"101\",\"currencyAmount\":1,\"currencyType\":\"USD\",\"virtualCurrencyAmount\":1,"
                + "\"paymentType\":\"GooglePlay\"}";
        call(app, "TalkingData_OnChargeRequest", request);
        // After two requests in a row, the success is logged only against the latest order id.
        call(app, "TalkingData_OnChargeRequest", request);
        call(app, "TalkingData_OnChargeSuccess", "");
        List<String> log = logged("TalkingData");
        assertTrue(log.contains("account u2 name=Bo server=s2 level=12 type=REGISTERED"));
        assertEquals("charge success " + TDUtil.orderId, log.get(log.size() - 1));
        assertTrue(log.get(log.size() - 2).startsWith("charge request " + TDUtil.orderId));
        // The request without amounts is dropped, and the success after it adds nothing either, so
        // no second success is logged against the earlier order.
        call(app, "TalkingData_OnChargeRequest", "{\"iapId\":\"102\"}");
        call(app, "TalkingData_OnChargeSuccess", "");
        assertEquals(log.size(), logged("TalkingData").size());
    }
}
