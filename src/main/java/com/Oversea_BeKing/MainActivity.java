/*
 * The script's GooglePlay_Pay message goes from the bridge into GooglePlayPay.purchase. The
 * store's buy screen answers through onActivityResult. The purchase result then goes back to the
 * script through PayEndCallback, because this activity is set as GooglePlayPay's end-callback
 * object.
 */
package com.Oversea_BeKing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.pelvilin.facebook.FBHelper;
import com.pelvilin.td_googleplay.TDHelper;
import com.talvinex.google.util.GooglePlayPay;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONObject;

/**
 * Starts the engine, registers the analytics and purchase bridges, and hands purchase results
 * back to the game's script.
 */
public class MainActivity extends Activity {
    EgretNativeAndroid nativeAndroid;
    GooglePlayPay googlePlayPay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nativeAndroid = new EgretNativeAndroid(this);
        FBHelper.Registe(nativeAndroid, this);
        TDHelper.Registe(nativeAndroid, this);

        googlePlayPay = new GooglePlayPay(this);
        googlePlayPay.setActivity(this);
        googlePlayPay.setendCallBackobj(this);
        // The message must be a JSON object with an int "type" and a string "sku". Bad JSON or a
        // missing key is caught and only logged on the Egret tag, and this handler sends nothing
        // back to the script.
        nativeAndroid.setExternalInterface("GooglePlay_Pay", new INativePlayer.INativeInterface() {
            public void callback(String message) {
                try {
                    JSONObject data = new JSONObject(message);
                    googlePlayPay.purchase(data.getInt("type"), data.getString("sku"), googlePlayPay.onPurchaseFinishedListener, 0);
                } catch (Exception e) {
                    Log.e("Egret", e.getMessage());
                }
            }
        });
    }

    /**
     * Passes the result JSON to the script's PayEndCallback interface unchanged; the tests read it
     * as a status plus a type, a response code or order fields.
     */
    public void PayEndCallback(String json) {
        nativeAndroid.callExternalInterface("PayEndCallback", json);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // GooglePlayPay sees the result first, so the buy screen's answer reaches the purchase
        // listener before the base class handles it.
        googlePlayPay.handleActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        googlePlayPay.dispose();
        super.onDestroy();
    }
}
