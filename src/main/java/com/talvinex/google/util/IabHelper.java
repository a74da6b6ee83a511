/*
 * Setup binds to the store's billing service and asks whether in-app items are supported. The
 * other service calls use the bound mService, which is null before setup, after dispose and after
 * a disconnect. Purchase, query and consume each take the single busy flag through flagStartAsync
 * and release it through flagEndAsync before calling their listener, so a listener may start the
 * next operation. A purchase keeps its listener and request code until handleActivityResult takes
 * them, and each result carries either the store's code or one of this class's negative codes.
 */
package com.talvinex.google.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

/**
 * Talks to the store's in-app billing service (version 3): setup, inventory query, purchase flow
 * and consume. One async operation runs at a time; its listener is called on the main thread,
 * after the operation has been marked as ended.
 */
public class IabHelper {
    /**
     * Codes from -1001 down are made here, not read from the store's bundles. IabResult.isFailure
     * treats every value other than BILLING_RESPONSE_RESULT_OK as a failure.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;

    /**
     * Every service call in this class passes this item type.
     */
    static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * Thrown at once by flagStartAsync and by dispose when another operation holds the busy flag;
     * no listener is called in that case.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * The query and consume work is posted to the main looper, so their listeners run on the main
     * thread after the calling method has returned.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;
    private String mDebugTag = "IabHelper";
    /**
     * Set in onServiceConnected and cleared on disconnect or dispose. Purchase, query and consume
     * call it without a null check, so setup must have connected first.
     */
    private IInAppBillingService mService;
    /**
     * Kept only when bindService succeeded, so dispose and a repeated startSetup unbind only a
     * connection that was actually bound.
     */
    private ServiceConnection mServiceConn;
    /**
     * Busy flag and the operation's name, used in the exception text; flagEndAsync resets both
     * together.
     */
    private boolean mAsyncInProgress;
    private String mAsyncOperation = "";
    /**
     * Request code and listener of the open purchase flow; a non-null mPurchaseListener is what
     * marks a flow as waiting for its result.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // Only the application context is kept, so the helper holds no reference to the activity
        // passed to its constructor.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable, String tag) {
        mDebugLog = enable;
        mDebugTag = tag;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        // Unbinds the previous connection first, so calling setup twice does not leave two
        // bindings.
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                try {
                    // A binder that yields no interface counts as billing unavailable (3), not as
                    // an exception.
                    int response = mService == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
                            : mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Setup successful." : "Billing v3 not available.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                logDebug("Setup finished: " + result.getMessage());
                // Runs later, when the binding connects on the main thread, not inside startSetup.
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When binding is refused, the listener is called at once, from inside startSetup, with
        // code 3.
        mServiceConn = mContext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE) ? connection : null;
        if (mServiceConn == null) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /** Unbinds from the store; refused while an async operation is in progress. */
    public void dispose() throws IabAsyncInProgressException {
        // While busy, nothing is unbound and the pending purchase's listener is kept; only the
        // exception is thrown.
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't dispose because an async operation (" + mAsyncOperation + ") is in progress.");
        }
        logDebug("Disposing.");
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        // With the listener dropped, a result that arrives after dispose makes
        // handleActivityResult return false.
        mPurchaseListener = null;
    }

    /**
     * Starts the store's buy screen; its answer arrives through handleActivityResult with
     * requestCode.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String extraData) throws IabAsyncInProgressException {
        // The flag is taken before the service is touched. Each early exit below releases it
        // before calling the listener, while the success path keeps it set until
        // handleActivityResult.
        flagStartAsync("launchPurchaseFlow");
        logDebug("Constructing buy intent for " + sku);
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            // Any non-zero store code ends the operation here, and the listener gets a null
            // purchase.
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Both are stored before the intent starts, so when the answer arrives the helper
            // already knows which request code and listener it belongs to.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The answer arrives in act's onActivityResult, which must pass it on to
            // handleActivityResult.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Hands the buy screen's answer to the purchase listener. A purchase whose signature does not
     * match the public key fails, with its Purchase. Returns whether requestCode was the purchase
     * flow's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or with no purchase open, are left to the caller and
        // do not clear the busy flag.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The listener and flag are cleared before the call, so a second delivery of the same
        // result is ignored and the listener may start a new purchase.
        mPurchaseListener = null;
        flagEndAsync();
        // A missing RESPONSE_CODE extra counts as 0, but a missing intent gives -1002. For
        // example, RESULT_OK with data and signature extras and no code goes on to parsing.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
        logDebug("Purchase result: " + resultCode + ", response " + response);
        // A cancelled screen or a non-zero response reports that response code with no purchase.
        if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Purchase failed or cancelled."), null);
        } else if (purchaseData == null || dataSignature == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature"), null);
        } else {
            Purchase purchase;
            try {
                // The JSON is parsed before verification, so a failed signature still gives the
                // caller the Purchase, and its sku appears in the message.
                purchase = new Purchase(purchaseData, dataSignature);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                // Unparseable JSON still returns true, because the request code did belong to this
                // flow.
                return true;
            }
            // Verification decides only the result code; the listener gets the parsed Purchase
            // either way.
            listener.onIabPurchaseFinished(verifyPurchase(purchaseData, dataSignature)
                    ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
                    : new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()),
                    purchase);
        }
        return true;
    }

    /** Lists the items that the store says are owned; sku details are not asked for. */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // The flag is taken at once, so a second call before the posted work runs will throw. The
        // listener is never called from inside this method, even when the query fails.
        flagStartAsync("refresh inventory");
        mHandler.post(new Runnable() {
            public void run() {
                IabResult result;
                Inventory inv = new Inventory();
                try {
                    Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
                    int response = owned.getInt("RESPONSE_CODE");
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        List<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        // The data and signature lists are paired by index. Inventory keys
                        // purchases by sku, so of two entries with the same productId only the
                        // later one is kept.
                        for (int i = 0; i < purchaseData.size(); i++) {
                            inv.addPurchase(new Purchase(purchaseData.get(i), signatures.get(i)));
                        }
                    }
                    // A non-zero store code skips the lists but still becomes the result, and a
                    // failed result gives the listener a null inventory.
                    result = new IabResult(response, "Inventory refresh: response " + response);
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                logDebug(result.getMessage());
                // Released before the listener runs, so the listener can start a consume of what
                // it found.
                flagEndAsync();
                listener.onQueryInventoryFinished(result, result.isFailure() ? null : inv);
            }
        });
    }

    /**
     * Consumes by the purchase's token, and the listener gets the same Purchase back with the
     * store's code, or -1001 on a remote exception.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        flagStartAsync("consume");
        mHandler.post(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
                            ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
                }
                logDebug(result.getMessage());
                flagEndAsync();
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    /**
     * Public, so an owner can release the flag itself. It does not clear a pending purchase
     * listener, so a later matching result is still delivered.
     */
    public void flagEndAsync() {
        mAsyncInProgress = false;
        mAsyncOperation = "";
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        // For example, a consume started while a purchase flow waits for its result throws, and
        // the message names both operations.
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    /** SHA1withRSA over the purchase JSON, checked against the base64 X.509 public key. */
    private boolean verifyPurchase(String signedData, String signature) {
        try {
            // Any failure, such as a malformed key or signature, is caught and counted as
            // unverified instead of being thrown.
            byte[] key = Base64.decode(mSignatureBase64, Base64.DEFAULT);
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(mDebugTag, "Purchase signature not verified: " + e);
            return false;
        }
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(mDebugTag, msg);
    }
}
