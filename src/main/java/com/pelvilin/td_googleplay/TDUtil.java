/*
 * Thin static wrappers over the TalkingData game analytics SDK, called from TDHelper's bridge
 * callbacks. Two fields carry state between calls. SetAccount sets the account that SetPlayerLevel
 * updates, and OnChargeRequest sets the order id that OnChargeSuccess reports. Both fields start
 * as null, so the dependent calls do nothing until the setting call has succeeded.
 */
package com.pelvilin.td_googleplay;

import android.app.Activity;
import android.util.Log;

import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TDGAItem;
import com.tendcloud.tenddata.TDGAMission;
import com.tendcloud.tenddata.TDGAVirtualCurrency;
import com.tendcloud.tenddata.TalkingDataGA;

import java.util.Map;
import java.util.UUID;

public class TDUtil {
    /**
     * Null until SetAccount. If TDGAAccount.setAccount returns null, this field is still assigned
     * that null before the next call throws, so SetPlayerLevel then does nothing.
     */
    static TDGAAccount td_account;
    /**
     * Package-visible because TDHelper clears it when a charge request message can't be read.
     */
    static String orderId;

    public static void Init(Activity activity,String appID,String channel){
        Log.i("Unity","start init:::::::::::::::::");
        TalkingDataGA.init(activity, appID, channel);
    }

    public static  void OnEvent(String eventStr) {
        TalkingDataGA.onEvent(eventStr);
    }

    public static  void OnEventWithData(String eventStr, Map data) {
        TalkingDataGA.onEvent(eventStr,data);
    }

    public static  void SetAccount(String account ,String uname ,String gameServer ,int level ,String accountType){
        td_account = TDGAAccount.setAccount(account);
        Log.i("Unity","td_account == null ? "+(td_account==null));
        // If setAccount returned null, this line throws before the name, server, level or type are
        // set. TDHelper's callback swallows that exception.
        td_account.setAccountName(uname);
        td_account.setGameServer(gameServer);
        td_account.setLevel(level);
        TDGAAccount.AccountType type = TDGAAccount.AccountType.REGISTERED;
        // Only the exact text "FaceBook" maps to TYPE1; "facebook", null or any other value leaves
        // REGISTERED.
        if("FaceBook".equals(accountType)){
            type = TDGAAccount.AccountType.TYPE1;
        }
        td_account.setAccountType(type);
    }

    public static  void SetPlayerLevel(int level){
        if(td_account==null)return;
        td_account.setLevel(level);
    }

    public static  void OnLevelBegin(String levelId){
        TDGAMission.onBegin(levelId);
    }

    public static  void OnLevelFail(String levelId,String failedCause){
        TDGAMission.onFailed(levelId,failedCause);
    }

    public static  void OnLevelComplete(String levelId){
        TDGAMission.onCompleted(levelId);
    }

    public static  void OnChargeRequest(String iapId ,double currencyAmount ,String currencyType ,double virtualCurrencyAmount ,String paymentType){
        // A random UUID is made per request, so two requests with identical fields still get
        // distinct order ids.
        orderId = UUID.randomUUID().toString();
        TDGAVirtualCurrency.onChargeRequest(orderId, iapId, currencyAmount, currencyType,virtualCurrencyAmount, paymentType);
    }

    public static  void OnChargeSuccess(){
        // Does nothing if no charge was requested yet, or the latest request could not be read.
        // Repeated calls report the same id again.
        if(orderId==null)return;
        TDGAVirtualCurrency.onChargeSuccess(orderId);
    }

    public static  void OnReward(double virtualCurrencyAmount ,String reason){
        TDGAVirtualCurrency.onReward(virtualCurrencyAmount,reason);
    }

    public static  void OnPurchase(String item,int itemNumber,double priceInVirtualCurrency){
        TDGAItem.onPurchase(item,itemNumber,priceInVirtualCurrency);
    }

    public static  void OnUse(String item,int itemNumber){
        TDGAItem.onUse(item,itemNumber);
    }

}
