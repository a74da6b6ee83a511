package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import org.json.JSONObject;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the Play Store's billing service and its buy screen; no store runs here. It
 * answers unpaid: billing is supported, nothing is owned, and a buy is answered as cancelled by
 * the user. Only a test's own call to own() or sell() changes that. Purchases are signed with a
 * key of this stand-in's own, which no app key matches.
 */
public class StoreStandIn extends IInAppBillingService.Stub {
    private static final String TAG = "StoreStandIn";
    private final Context context;
    /** sku -> {token, purchase JSON, signature} */
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private final Set<String> forSale = new HashSet<>();
    private KeyPair keys;

    public StoreStandIn(Context context) {
        this.context = context;
    }

    /** A test's call: sku is owned, as if bought earlier and not yet consumed. */
    public void own(String sku) throws Exception {
        record(sku, "");
    }

    /** A test's call: the next buy of sku is paid. */
    public void sell(String sku) {
        forSale.add(sku);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        Log.i(TAG, "isBillingSupported " + apiVersion + " " + packageName + " " + type);
        return 0;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Log.i(TAG, "getBuyIntent " + sku + " " + type + " for " + packageName);
        Intent buy = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku)
                .putExtra("developerPayload", developerPayload);
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    /** The buy screen's answer to a buy intent: fills data and returns the activity's result code. */
    public int answerBuy(Intent buy, Intent data) throws Exception {
        String sku = buy.getStringExtra("sku");
        if (!forSale.remove(sku)) {
            Log.i(TAG, "buy " + sku + ": not paid, cancelled");
            data.putExtra("RESPONSE_CODE", 1);
            return Activity.RESULT_CANCELED;
        }
        String[] purchase = record(sku, buy.getStringExtra("developerPayload"));
        Log.i(TAG, "buy " + sku + ": paid, " + purchase[1]);
        data.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase[1])
                .putExtra("INAPP_DATA_SIGNATURE", purchase[2]);
        return Activity.RESULT_OK;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Log.i(TAG, "getPurchases " + type + ": " + owned.keySet());
        ArrayList<String> skus = new ArrayList<>(owned.keySet());
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            data.add(purchase[1]);
            signatures.add(purchase[2]);
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> item : owned.entrySet()) {
            if (item.getValue()[0].equals(purchaseToken)) {
                Log.i(TAG, "consumePurchase " + item.getKey());
                owned.remove(item.getKey());
                return 0;
            }
        }
        Log.i(TAG, "consumePurchase " + purchaseToken + ": not owned");
        return 8;
    }

    private String[] record(String sku, String developerPayload) throws Exception {
        String token = UUID.randomUUID().toString();
        String json = new JSONObject().put("orderId", "GPA." + token).put("packageName", context.getPackageName())
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", developerPayload).put("purchaseToken", token).toString();
        if (keys == null) keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(json.getBytes());
        String[] purchase = {token, json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP)};
        owned.put(sku, purchase);
        return purchase;
    }
}
