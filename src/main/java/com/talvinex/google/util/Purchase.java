/*
 * Keeps the raw JSON and the signature exactly as received, since verification and the script's
 * originalJson use that text. Order id, sku and token are read from it once, here.
 */
package com.talvinex.google.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store describes it: its JSON and the store's signature of that JSON.
 */
public class Purchase {
    String mOrderId;
    String mSku;
    String mToken;
    String mOriginalJson;
    String mSignature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(mOriginalJson);
        // With optString, a missing field becomes empty instead of throwing; only text that is not
        // a JSON object throws.
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
        mSignature = signature;
    }

    public String getOrderId() { return mOrderId; }
    public String getSku() { return mSku; }
    public String getToken() { return mToken; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }
}
