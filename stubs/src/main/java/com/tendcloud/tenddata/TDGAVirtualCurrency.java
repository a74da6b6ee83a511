/*
 * Each call is only logged under the shared tag. The real SDK reports it.
 */
package com.tendcloud.tenddata;

import android.util.Log;

/** Stand-in for the TalkingData SDK's charges and rewards: each call is logged. */
public class TDGAVirtualCurrency {
    public static void onChargeRequest(String orderId, String iapId, double currencyAmount, String currencyType,
                                       double virtualCurrencyAmount, String paymentType) {
        Log.i(TalkingDataGA.TAG, "charge request " + orderId + " iap=" + iapId + " amount=" + currencyAmount + " "
                + currencyType + " virtual=" + virtualCurrencyAmount + " payment=" + paymentType);
    }

    public static void onChargeSuccess(String orderId) {
        Log.i(TalkingDataGA.TAG, "charge success " + orderId);
    }

    public static void onReward(double virtualCurrencyAmount, String reason) {
        Log.i(TalkingDataGA.TAG, "reward " + virtualCurrencyAmount + " reason=" + reason);
    }
}
