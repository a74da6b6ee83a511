/*
 * Exposes TalkingData game analytics to the Egret script side by registering twelve named
 * callbacks on the native bridge. Each callback parses a JSON message and forwards its fields to
 * the matching static method of TDUtil. Registe must run before the script can call any of them.
 * State lives in TDUtil: SetAccount creates the account that SetPlayerLevel later updates, and
 * OnChargeRequest creates the order id that OnChargeSuccess later reports, so those pairs depend
 * on call order. Only the init and charge-request callbacks log failures; the others drop bad or
 * incomplete messages without a trace.
 */
package com.pelvilin.td_googleplay;

import android.app.Activity;
import android.util.Log;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONObject;

public class TDHelper {
    /**
     * Static so the callbacks, which run after Registe returns, can reach the bridge and activity.
     * The Init callback reads activity from here at call time, so a later Registe with a new
     * activity changes what Init uses.
     */
    static EgretNativeAndroid nativeAndroid;
    static Activity activity;

    public static void Registe(EgretNativeAndroid _nativeAndroid, Activity _activity){
        nativeAndroid = _nativeAndroid;
        activity = _activity;

        nativeAndroid.setExternalInterface("TalkingData_Init", new INativePlayer.INativeInterface(){
            public void callback(String message){
                // Parse failures and missing keys are caught here and logged.
                try{
                    JSONObject data = new JSONObject(message);
                    // The key read is "chanel". A message that spells it any other way fails
                    // getString and is logged below, and TalkingData is not initialised.
                    String appid = data.getString("appid");
                    String chanel = data.getString("chanel");
                    TDUtil.Init(activity,appid,chanel);
                }catch (Exception e){
                    Log.e("Egret","TalkingData_Init: "+e);
                }
            }
        });

        nativeAndroid.setExternalInterface("TalkingData_OnEvent", new INativePlayer.INativeInterface() {
            public void callback(String message) {
                try {
                    JSONObject data = new JSONObject(message);
                    // Only the event name is forwarded; any other keys in the message are ignored.
                    String eventStr = data.getString("eventStr");
                    TDUtil.OnEvent(eventStr);
                } catch (Exception e) {

                }
            }
        });

        nativeAndroid.setExternalInterface("TalkingData_SetAccount", new INativePlayer.INativeInterface() {
            public void callback(String message) {
                try {
                    JSONObject data = new JSONObject(message);
                    String account = data.getString("account");
                    String uname = data.getString("uname");
                    String gameServer = data.getString("gameServer");
                    // Any failure here, such as a missing key or a non-numeric level, skips
                    // SetAccount entirely. The account from any earlier call stays in place.
                    int level = data.getInt("level");
                    String accountType = data.getString("accountType");
                    TDUtil.SetAccount(account,uname,gameServer,level,accountType);
                } catch (Exception e) {

                }
            }
        });

        nativeAndroid.setExternalInterface("TalkingData_SetPlayerLevel", new INativePlayer.INativeInterface() {
            public void callback(String message) {
                try {
                    JSONObject data = new JSONObject(message);
                    int level = data.getInt("level");
                    // Takes effect only after a successful TalkingData_SetAccount, because TDUtil
                    // ignores the level while no account exists.
                    TDUtil.SetPlayerLevel(level);
                } catch (Exception e) {

                }
            }
        });

        nativeAndroid.setExternalInterface("TalkingData_OnLevelBegin", new INativePlayer.INativeInterface() {
            public void callback(String message) {
                try {
                    JSONObject data = new JSONObject(message);
                    String levelId = data.getString("levelId");
                    // The three level callbacks pass levelId through unchanged. Nothing here
                    // checks that a begin came before a fail or a complete.
                    TDUtil.OnLevelBegin(levelId);
                } catch (Exception e) {

                }
            }
        });

        nativeAndroid.setExternalInterface("TalkingData_OnLevelFail", new INativePlayer.INativeInterface() {
            public void callback(String message) {
                try {
                    JSONObject data = new JSONObject(message);
                    String levelId = data.getString("levelId");
                    String reason = data.getString("reason");
                    // Both keys are required; a fail message without a reason is dropped silently,
                    // with no level event sent.
                    TDUtil.OnLevelFail(levelId,reason);
                } catch (Exception e) {

                }
            }
        });

        nativeAndroid.setExternalInterface("TalkingData_OnLevelComplete", new INativePlayer.INativeInterface() {
            public void callback(String message) {
                try {
                    JSONObject data = new JSONObject(message);
                    String levelId = data.getString("levelId");
                    TDUtil.OnLevelComplete(levelId);
                } catch (Exception e) {

                }
            }
        });

        // Every request creates a new order id in TDUtil, which replaces the one from any earlier
        // request. A request that can't be read clears it, so its success isn't given to an older one.
        nativeAndroid.setExternalInterface("TalkingData_OnChargeRequest", new INativePlayer.INativeInterface() {
            public void callback(String message) {
                try {
                    JSONObject data = new JSONObject(message);
                    String iapId = data.getString("iapId");
                    // Both amounts are read as doubles, so a number or numeric text is accepted.
                    // For example, 0.99 of real currency for 100 virtual units arrives as 0.99 and
                    // 100.0.
                    double currencyAmount = data.getDouble("currencyAmount");
                    String currencyType = data.getString("currencyType");
                    double virtualCurrencyAmount = data.getDouble("virtualCurrencyAmount");
                    String paymentType = data.getString("paymentType");

                    // The order id is generated inside TDUtil; the message never supplies one.
                    TDUtil.OnChargeRequest(iapId,currencyAmount,currencyType,virtualCurrencyAmount,paymentType);
                } catch (Exception e) {
                    Log.e("Egret","TalkingData_OnChargeRequest: "+e);
                    TDUtil.orderId = null;
                }
            }
        });

        nativeAndroid.setExternalInterface("TalkingData_OnChargeSuccess", new INativePlayer.INativeInterface() {
            public void callback(String message) {
                try {
                    // The message is not parsed. The success always refers to TDUtil's current
                    // order id, whatever the script sends.
                    TDUtil.OnChargeSuccess();
                } catch (Exception e) {

                }
            }
        });

        nativeAndroid.setExternalInterface("TalkingData_OnReward", new INativePlayer.INativeInterface() {
            public void callback(String message) {
                try {
                    JSONObject data = new JSONObject(message);
                    double currencyAmount = data.getDouble("currencyAmount");
                    String reason = data.getString("reason");
                    // currencyAmount here is virtual currency; it is passed to TDUtil.OnReward
                    // with no real-money amount.
                    TDUtil.OnReward(currencyAmount,reason);
                } catch (Exception e) {

                }
            }
        });

        nativeAndroid.setExternalInterface("TalkingData_OnPurchase", new INativePlayer.INativeInterface() {
            public void callback(String message) {
                try {
                    JSONObject data = new JSONObject(message);
                    String item = data.getString("item");
                    int itemNumber = data.getInt("itemNumber");
                    double priceInVirtualCurrency = data.getDouble("priceInVirtualCurrency");
                    // Item count and unit price are passed separately as given; nothing here
                    // multiplies them.
                    TDUtil.OnPurchase(item,itemNumber,priceInVirtualCurrency);
                } catch (Exception e) {

                }
            }
        });

        nativeAndroid.setExternalInterface("TalkingData_OnUse", new INativePlayer.INativeInterface() {
            public void callback(String message) {
                try {
                    JSONObject data = new JSONObject(message);
                    String item = data.getString("item");
                    int itemNumber = data.getInt("itemNumber");
                    // Item use is reported on its own; no check ties it to an earlier purchase of
                    // the same item.
                    TDUtil.OnUse(item,itemNumber);
                } catch (Exception e) {

                }
            }
        });


    }
}
