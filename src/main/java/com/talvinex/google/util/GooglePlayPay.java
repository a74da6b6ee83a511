/*
 * Connects the app to Google Play billing through IabHelper: it sets up the service, queries a
 * fixed list of product ids, launches purchases, consumes owned items and reports results to a
 * MainActivity as JSON strings. The constructor builds the default query and purchase listeners,
 * creates the helper and starts setup; a successful setup triggers an inventory query, which
 * consumes any owned listed items. purchase() stores the type and sku in fields, and when setup
 * has not succeeded it sets isContinueFlow and restarts setup so the default query listener can
 * resume the purchase. setActivity must be called before purchase, and the host activity must
 * forward results to handleActivityResult.
 */
package com.talvinex.google.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.Oversea_BeKing.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayPay {

    public interface OnQueryFinishedListener{

        void onQuerySuccess(Inventory inv);
        void onQueryFail(IabResult result);
        void onQueryError();
    }

    public interface OnPurchaseFinishedListener{

        void onPurchaseSuccess(Purchase purchase);
        void onPurchaseFail(IabResult result);
        void onPurchError();
    }

    public interface OnStartSetupFinishedListener{
        void onSetupSuccess();
        void onSetupFail(IabResult result);
        void onSetupError();
    }

    private static final String LogTag = "GooglePlay";

    private OnStartSetupFinishedListener onStartSetupFinishedListener;

    /**
     * Product ids used both for the inventory query and for consumption; array order defines the
     * index mapping, e.g. getSku(2) returns "103" and getKeyPosition("103") returns 2.
     */
    private static final String[] SKUS ={
            "101",
            "102",
            "103",
            "104",
            "105",
            "106",
            "107",
            "108",
    };

    private static final String PUBLICKEY =
            "YOUR_GOOGLE_PLAY_LICENSE_KEY";

    /**
     * Passed to launchPurchaseFlow; handleActivityResult hands the same code back to the helper so
     * it can recognize the purchase result.
     */
    public static final int RC_REQUEST = 10001; // 支付请求码
    private static final boolean ENABLE_DEBUG = true;
    private Context context;

    private Activity activity;
    /**
     * Set true only by a setup result that is not a failure; reset on a failed setup and in
     * dispose, and checked by purchase.
     */
    private boolean isStartSetup = false;
    /**
     * Receives the JSON result strings; while null, purchase outcomes are only logged.
     */
    private MainActivity payEndCallbackObj=null;
    private IabHelper iabHelper;

    /**
     * Set by purchase when setup has not succeeded; the default query listener clears it after
     * relaunching the purchase once.
     */
    private boolean isContinueFlow =false;

    /**
     * Last purchase request; the JSON callbacks read paytype when they run, so a second purchase
     * call before the first finishes changes the type reported for the first.
     */
    private int paytype;
    private String msku;

    public void setendCallBackobj(MainActivity obj){
        this.payEndCallbackObj=obj;
    }

    public GooglePlayPay(Context context){
        Log.i("GooglePlayPay:","ctor1");

        this.context = context;
        // Default query listener: only the success path acts, and only when a purchase is waiting
        // on setup.
        onQueryFinishedListener =new OnQueryFinishedListener() {
            @Override
            public void onQuerySuccess(Inventory inv) {
                Log.i("GooglePlayPay查询", "成功");
                if(isContinueFlow){
                    // Resumes with the stored type and sku and the default purchase listener; on
                    // the setup path isStartSetup is already true, so this goes straight to
                    // launchPurchaseFlow.
                    purchase(paytype,msku, onPurchaseFinishedListener,1);
                    isContinueFlow =false;
                }
            }

            @Override
            public void onQueryFail(IabResult result) {
                Log.i("GooglePlayPay查询", "失败");
            }

            @Override
            public void onQueryError() {
                Log.i("GooglePlayPay查询", "错误");
            }
        };
        // Default purchase listener: each outcome becomes a JSON object with a status of success,
        // fail or error plus the stored paytype, sent to payEndCallbackObj when set.
        onPurchaseFinishedListener =new OnPurchaseFinishedListener() {
            @Override
            public void onPurchaseSuccess(Purchase purchase) {
                Log.i("GooglePlayPay支付", "成功:");
                JSONObject jsonObject=new JSONObject();
                try {
                    jsonObject.put("order",purchase.getOrderId());
                    jsonObject.put("token",purchase.getToken());
                    jsonObject.put("sku",purchase.getSku());
                    jsonObject.put("originalJson",purchase.getOriginalJson());
                    jsonObject.put("signture",purchase.getSignature());
                    jsonObject.put("type",paytype);
                    jsonObject.put("status","success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if(payEndCallbackObj!=null)
                    payEndCallbackObj.PayEndCallback(jsonObject.toString());
            }

            @Override
            public void onPurchaseFail(IabResult result) {
                Log.i("GooglePlayPay支付", "失败");
                JSONObject jsonObject=new JSONObject();
                try {
                    jsonObject.put("status","fail");
                    jsonObject.put("message",result.getMessage());
                    jsonObject.put("response",result.getResponse());
                    jsonObject.put("type",paytype);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(payEndCallbackObj!=null)
                    payEndCallbackObj.PayEndCallback(jsonObject.toString());
            }

            @Override
            public void onPurchError() {
                Log.i("GooglePlayPay支付", "错误");
                JSONObject jsonObject=new JSONObject();
                try {
                    jsonObject.put("status","error");
                    jsonObject.put("type",paytype);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(payEndCallbackObj!=null)
                    payEndCallbackObj.PayEndCallback(jsonObject.toString());
            }
        };
        // Setup begins as soon as the object is built; its result arrives later through
        // MyOnIabSetupFinishedListener.
        iabHelper=new IabHelper(context, PUBLICKEY);
        iabHelper.enableDebugLogging(ENABLE_DEBUG,LogTag);
        startSetup();
    }

    public void startSetup(){
        if(iabHelper==null) return;
        iabHelper.startSetup(new MyOnIabSetupFinishedListener());
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }


    /**
     * 查询
     */
    public void queryInventory(OnQueryFinishedListener listener){
        Log.i("GooglePlayPay","获取商品信息");
        // With a null listener no query runs at all.
        if(listener==null) return;
        if(iabHelper==null) {
            listener.onQueryError(); return;
        }
        try{
            Log.i("GooglePlayPay","获取商品信息");
            List<String> moreSkus = getSkuList();
            // Queries item details for every listed id; if the helper is already running another
            // async operation, the exception path reports onQueryError instead.
            iabHelper.queryInventoryAsync(true, moreSkus, null, new MyQueryInventoryFinishedListener(listener));
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
            Log.i("GooglePlayPay","获取商品出错");
            listener.onQueryError();
        }
    }

    /**
     * 配置内购服务接口
     */
    private class MyOnIabSetupFinishedListener implements IabHelper.OnIabSetupFinishedListener{

        @Override
        public void onIabSetupFinished(IabResult result) {
            Log.i("配置内购服务接口", "MyOnIabSetupFinishedListener");
            // A null result is reported as an error and leaves isStartSetup unchanged.
            if(result==null) {
                if(onStartSetupFinishedListener !=null){
                    Log.i("GooglePlayPay","启动错误");
                    onStartSetupFinishedListener.onSetupError();
                }
                return;
            }
            if(result.isFailure()){ //失败
                isStartSetup=false;
                Log.i("GooglePlayPay","启动失败");
                if(onStartSetupFinishedListener !=null){
                    onStartSetupFinishedListener.onSetupFail(result);
                }
                return;
            }
            isStartSetup =true;
            if(onStartSetupFinishedListener !=null){
                Log.i("GooglePlayPay","启动成功");
                onStartSetupFinishedListener.onSetupSuccess();
            }
            //查询购买商品
            queryInventory(onQueryFinishedListener);
        }
    }

    /**
     * 完成内购查询获取商品接口
     */
    private class MyQueryInventoryFinishedListener implements IabHelper.QueryInventoryFinishedListener{

        private OnQueryFinishedListener listener;
        public MyQueryInventoryFinishedListener(OnQueryFinishedListener listener){
            this.listener = listener;
        }
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            if(result==null || inv==null) {
                Log.i("googlePlayPay", "查询商品错误");
                listener.onQueryError(); return;
            }
            if(result.isFailure()){ //失败
                Log.i("googlePlayPay", "查询商品失败");
                listener.onQueryFail(result);
                return;
            }
            Log.i("googlePlayPay", "查询商品成功");
            // Consumption is only started here and runs asynchronously, so onQuerySuccess can fire
            // before it completes.
            consumeAsync(inv); //检测是否有未消耗的商品,并且消耗
            listener.onQuerySuccess(inv);
        }
    }


    /**
     * 购买商品接口
     */
    public void purchase(int type,String msku,OnPurchaseFinishedListener listener,int flags){
        // Stored before any check, so even a deferred or rejected call overwrites the previous
        // type and sku.
        this.paytype=type;
        this.msku=msku;
        if(iabHelper==null){
            // A missing helper goes to the default query listener's error, which only logs; the
            // listener passed in is never called.
            onQueryFinishedListener.onQueryError();
            return;
        }
        if(listener==null) return;
        // The deferred purchase later runs with onPurchaseFinishedListener, not the listener given
        // to this call, and nothing is reported until then.
        if(!isStartSetup){ //服务未启动则重新启动服务,启动后继续购买
            isContinueFlow=true;
            startSetup();
            return;
        }
        if(iabHelper !=null){
            try {
                Log.i("googlePlayPay", "拉起支付界面");
                iabHelper.launchPurchaseFlow(
                        activity,
                        msku,
                        RC_REQUEST,
                        new MyOnIabPurchaseFinishedListener(listener, msku),
                        "");
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
                Log.i("googlePlayPay", "拉起支付界面错误"+e.getMessage());
                listener.onPurchError();
                // Clears the helper's in-progress marker after the failed launch so later async
                // calls can start.
                iabHelper.flagEndAsync();
            }
        }
    }

    /**
     * 支付结束接口
     */
    private class MyOnIabPurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener{

        private OnPurchaseFinishedListener listener;
        private String sku;

        public MyOnIabPurchaseFinishedListener(OnPurchaseFinishedListener listener, String sku) {
            this.listener = listener;
            this.sku = sku;
        }

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            Log.i("购买商品接口", "onIabPurchaseFinished");
            // Any outcome without a Purchase, including a failed result carrying null info, is
            // reported as onPurchError rather than onPurchaseFail.
            if(result==null || info==null) {
                Log.i("googlePlayPay", "购买商品出错");
                listener.onPurchError();
                return;
            }
            if(result.isFailure()){
                Log.i("googlePlayPay", "购买商品失败");
                listener.onPurchaseFail(result);
            }else{
                Log.i("googlePlayPay", "购买商品成功");
                listener.onPurchaseSuccess(info);
            }
            // Runs after success or failure alike, whenever a Purchase object was delivered.
            GooglePlayPay.this.consumeAsync(info);
        }
    }

    /**
     * 启动应用Market市场
     *
     */
    public static void launchAppDetail(Context ctx, String appPkg) {
        try {
            Uri uri = Uri.parse("market://details?id=" + appPkg);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setPackage("com.android.vending");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The consume outcome is only logged; no listener or callback hears about it.
     */
    private class MyOnConsumeFinishedListener implements IabHelper.OnConsumeFinishedListener {

        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.i("GooglePlayPay", "消耗商品完成");
        }
    }

    /**
     * 消耗商品组
     */
    private void consumeAsync(Inventory inv){
        Log.i("GooglePlayPay", "消耗商品1");
        if(iabHelper == null) return;
        if(inv==null) return;
        for (String key : SKUS) {
            if(inv.hasPurchase(key)){
                this.consumeAsync(inv.getPurchase(key));
            }
        }
    }

    /**
     * 消耗商品
     */
    private void consumeAsync(Purchase info){
        Log.i("GooglePlayPay", "消耗商品2");
        if(info==null) return;
        try {
            // One consume per call; if the helper is busy the exception is logged and the item
            // stays owned until a later inventory query consumes it.
            iabHelper.consumeAsync(info,new MyOnConsumeFinishedListener());
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
            Log.i("GooglePlayPay", "消耗商品出错");
        }
    }

    /**
     * Must be called from the host activity's result handler, otherwise the purchase flow never
     * delivers its outcome.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if(iabHelper != null){
            Log.i("GooglePlayPay", "handleActivityResult");
            iabHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    public String getSku(int key) {
        // An index outside 0 to 7 throws ArrayIndexOutOfBoundsException.
        return SKUS[key];
    }

    /**
     * Linear search; an unknown or null id returns -1.
     */
    public int getKeyPosition(String skuKey) {
        int keyPos = 0;
        for (String key : SKUS) {
            if(key.equals(skuKey)) return keyPos;
            keyPos++;
        }
        return -1;
    }

    public OnQueryFinishedListener onQueryFinishedListener;
    public OnPurchaseFinishedListener onPurchaseFinishedListener;

    public OnStartSetupFinishedListener getOnStartSetupFinishedListener() {
        return onStartSetupFinishedListener;
    }

    public void setOnStartSetupFinishedListener(OnStartSetupFinishedListener onStartSetupFinishedListener) {
        this.onStartSetupFinishedListener = onStartSetupFinishedListener;
    }

    /**
     * Builds a fresh mutable copy on each call, so the helper cannot alter the array.
     */
    private List<String> getSkuList(){
        List<String> moreSkus = new ArrayList<>(SKUS.length);
        for (String sku:SKUS) {
            moreSkus.add(sku);
        }
        return moreSkus;
    }
    public boolean isStartSetup() {
        return isStartSetup;
    }

    /**
     * The flag is cleared before the null check, so a later purchase takes the setup path again
     * even when there is no helper.
     */
    public void dispose() {
        isStartSetup=false;
        if(iabHelper==null) return;
        try {
            iabHelper.dispose();
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
