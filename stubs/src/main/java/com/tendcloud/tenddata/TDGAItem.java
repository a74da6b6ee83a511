package com.tendcloud.tenddata;

import android.util.Log;

/** Stand-in for the TalkingData SDK's virtual items: each call is logged. */
public class TDGAItem {
    public static void onPurchase(String item, int itemNumber, double priceInVirtualCurrency) {
        Log.i(TalkingDataGA.TAG, "item purchase " + item + " x" + itemNumber + " price=" + priceInVirtualCurrency);
    }

    public static void onUse(String item, int itemNumber) {
        Log.i(TalkingDataGA.TAG, "item use " + item + " x" + itemNumber);
    }
}
