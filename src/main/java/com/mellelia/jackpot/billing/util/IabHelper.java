/*
 * Drives in-app billing through Play's IInAppBillingService binder. startSetup binds the service
 * and records whether billing and subscriptions are supported, and each later operation first
 * checks that setup succeeded. A purchase starts on an Activity and ends when that Activity passes
 * its result to handleActivityResult, or when cancelPurchase is called. Inventory queries and
 * consumes call the binder on a new thread and post their answer through a Handler made on the
 * calling thread. One async flag keeps these operations from overlapping, and dispose refuses to
 * unbind while the flag is held.
 */
package com.mellelia.jackpot.billing.util;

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
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-app billing over Google Play's billing service (Play Billing API v3, IInAppBillingService).
 * Inventory queries and consumes run on a worker thread and answer on the caller's looper; only
 * one asynchronous operation (a purchase flow included) runs at a time.
 */
public class IabHelper {
    /**
     * Codes 0 and 3 are service responses. The negative codes are made here for failures the
     * helper detects itself, such as a RemoteException (-1001) or a failed signature check
     * (-1003).
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * How long waitServiceAssignment waits for the service connection.
     */
    static final long SERVICE_WAIT_MS = 2000;

    private boolean mDebugLog = false;
    private boolean mVerifyPurchase = true;

    private final Context mContext;
    private final String mSignatureBase64;
    private ServiceConnection mServiceConn;
    /**
     * Written only through setService, whose notifyAll wakes callers blocked in
     * waitServiceAssignment.
     */
    private IInAppBillingService mService;
    /**
     * True only after onServiceConnected found in-app billing supported. checkSetupDone tests it
     * before each operation, and dispose clears it.
     */
    private boolean mSetupDone = false;
    private boolean mSubscriptionsSupported = false;

    private boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";

    // The purchase flow under way: set when the buy intent is started, cleared by its result.
    private int mRequestCode;
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context is kept, so the binding and package-name lookups don't hold on
        // to the context passed in.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void enableVerifyPurchase(boolean enable) {
        mVerifyPurchase = enable;
    }

    /**
     * Binds Google Play's billing service; the listener hears once it is connected and billing v3
     * is supported, or at once when the service cannot be bound.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // A lost connection nulls the service, so waitServiceAssignment blocks and then
                // fails until onServiceConnected runs again.
                setService(null);
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
                String packageName = mContext.getPackageName();
                IabResult result;
                try {
                    // Version 3 is the API level asked about. Only the in-app answer decides the
                    // setup result; the subs answer just sets mSubscriptionsSupported, which later
                    // adds subscriptions to inventory queries.
                    int response = service.isBillingSupported(3, packageName, ITEM_TYPE_INAPP);
                    mSubscriptionsSupported = service.isBillingSupported(3, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Error checking for billing v3 support.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                // Setup state is set before the service is published and before the listener runs,
                // so the listener may start operations at once. The service is stored even when
                // support was refused, but checkSetupDone then blocks every operation.
                mSetupDone = result.isSuccess();
                setService(service);
                listener.onIabSetupFinished(result);
            }
        };

        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    private synchronized void setService(IInAppBillingService service) {
        mService = service;
        notifyAll();
    }

    /**
     * Waits up to SERVICE_WAIT_MS for the service connection (call it off the main thread, which
     * delivers the connection).
     */
    public synchronized void waitServiceAssignment(String operation) throws MissingBillingServiceException {
        // A single timed wait: setService, the SERVICE_WAIT_MS timeout or an interrupt ends it,
        // and the second null check alone decides the outcome. An interrupt is re-flagged on the
        // thread, not dropped.
        if (mService == null) {
            try {
                wait(SERVICE_WAIT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (mService == null) {
            throw new MissingBillingServiceException("Billing service is not connected (" + operation + ").");
        }
    }

    /**
     * Unbinds the service. Not while an asynchronous operation is in progress.
     */
    public void dispose() throws IabAsyncInProgressException {
        // Only the async check runs under the lock. After dispose, checkSetupDone throws for
        // further operations, and threads blocked in waitServiceAssignment wake to a null service
        // and throw MissingBillingServiceException.
        synchronized (this) {
            if (mAsyncInProgress) {
                throw new IabAsyncInProgressException("Can't dispose because an async operation (" + mAsyncOperation + ") is in progress.");
            }
        }
        logDebug("Disposing.");
        mSetupDone = false;
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
            mServiceConn = null;
        }
        setService(null);
        mPurchaseListener = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData, Bundle extraParams) throws IabAsyncInProgressException {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData, extraParams);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData, Bundle extraParams) throws IabAsyncInProgressException {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData, extraParams);
    }

    /**
     * Asks the service for a buy intent (getBuyIntentExtraParams when extraParams is given) and
     * starts it for result on act, whose onActivityResult must call handleActivityResult. A
     * failure before the buy intent starts reaches the listener at once.
     */
    private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData, Bundle extraParams) throws IabAsyncInProgressException {
        // checkSetupDone throws IllegalStateException before the async flag is taken, so a helper
        // that is not set up leaves no flag behind. flagStartAsync then rejects a second
        // concurrent operation.
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        try {
            logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
            String packageName = mContext.getPackageName();
            // The choice tests only for null, so an empty Bundle still takes the version 6
            // getBuyIntentExtraParams route.
            Bundle buyIntentBundle = extraParams == null
                    ? mService.getBuyIntent(3, packageName, sku, itemType, extraData)
                    : mService.getBuyIntentExtraParams(6, packageName, sku, itemType, extraData, extraParams);
            int response = responseCode(buyIntentBundle);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                // The flow's state is stored only after startIntentSenderForResult returns, and
                // the async flag stays held. handleActivityResult or cancelPurchase releases it,
                // so no query or consume can start while the purchase screen is open.
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                mRequestCode = requestCode;
                mPurchasingItemType = itemType;
                mPurchaseListener = listener;
                return;
            }
            result = new IabResult(response, "Unable to buy item.");
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException | RuntimeException e) {
            // RuntimeException is caught here too, for example a null BUY_INTENT parcel, and it is
            // reported with the remote-exception code.
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow: " + e);
        }
        // Each failure path releases the flag before notifying, so the listener may retry at once;
        // it receives a null purchase.
        flagEndAsync();
        listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Ends the purchase flow with the buy intent's result. Returns false when no purchase flow of
     * this request code is under way.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is compared only while a listener is pending, so other request codes,
        // and results after cancelPurchase, return false for the caller to handle.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The listener and the flag are cleared before the listener is called, so it can start a
        // new operation from inside its callback.
        mPurchaseListener = null;
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        // Examples: RESULT_CANCELED with no RESPONSE_CODE gives IABHELPER_USER_CANCELLED (-1005).
        // RESULT_OK with RESPONSE_CODE 7 reports 7. A null Intent gives IABHELPER_BAD_RESPONSE
        // (-1002). A non-OK service code always takes precedence over the cancel code.
        int response = data == null ? IABHELPER_BAD_RESPONSE : responseCode(data.getExtras());
        if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_USER_CANCELLED, "Problem purchasing item.");
        } else {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            try {
                // The Purchase is built before verification so that its sku can name a failed
                // check. It is passed to the listener only when the result is a success.
                purchase = new Purchase(mPurchasingItemType, purchaseData, signature);
                result = !mVerifyPurchase || verifyPurchase(purchaseData, signature)
                        ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
                        : new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
            } catch (JSONException | NullPointerException e) {
                // JSON that won't parse, or a null met while building the Purchase, yields
                // IABHELPER_BAD_RESPONSE.
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        logDebug("Purchase result: " + result);
        listener.onIabPurchaseFinished(result, result.isSuccess() ? purchase : null);
        return true;
    }

    /**
     * Ends the purchase flow under way without a result; true when there was one.
     */
    public boolean cancelPurchase() {
        // The listener is dropped without being called, so a result arriving later makes
        // handleActivityResult return false.
        if (mPurchaseListener == null) return false;
        mPurchaseListener = null;
        flagEndAsync();
        return true;
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus, final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // The Handler is made first, on the calling thread, which must have a Looper; the listener
        // later runs there. Setup and async-flag checks happen before the worker starts, so their
        // exceptions reach the caller directly.
        final Handler handler = new Handler();
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                try {
                    // In-app items are always queried, and subscriptions only when setup found
                    // them supported. Index 0 pairs with moreItemSkus and index 1 with
                    // moreSubsSkus, and the loop stops after the first failing type.
                    String[] types = mSubscriptionsSupported ? new String[] {ITEM_TYPE_INAPP, ITEM_TYPE_SUBS} : new String[] {ITEM_TYPE_INAPP};
                    for (int i = 0; i < types.length && result.isSuccess(); i++) {
                        int response = queryPurchases(inventory, types[i]);
                        if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                            response = querySkuDetails(inventory, types[i], i == 0 ? moreItemSkus : moreSubsSkus);
                        }
                        if (response != BILLING_RESPONSE_RESULT_OK) {
                            result = new IabResult(response, "Error refreshing inventory (" + types[i] + ").");
                        }
                    }
                } catch (RemoteException | JSONException | RuntimeException e) {
                    // Any exception replaces the result with IABHELPER_REMOTE_EXCEPTION; the
                    // inventory gathered so far is still delivered.
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
                }
                // The flag is released on the worker before the post, so a new operation may start
                // before this listener has run.
                flagEndAsync();
                final IabResult finalResult = result;
                handler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Adds the owned purchases of one type, page by page; with verification on, those whose
     * signature does not verify are left out.
     */
    private int queryPurchases(Inventory inventory, String itemType) throws RemoteException, JSONException {
        // Pages are fetched with the continuation token from each answer until it comes back null
        // or empty. A page with a non-OK code stops the query and returns that code, and purchases
        // from earlier pages stay in the inventory.
        String continueToken = null;
        do {
            Bundle owned = mService.getPurchases(3, mContext.getPackageName(), itemType, continueToken);
            int response = responseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) return response;
            ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            for (int i = 0; i < purchaseData.size(); i++) {
                if (!mVerifyPurchase || verifyPurchase(purchaseData.get(i), signatures.get(i))) {
                    inventory.addPurchase(new Purchase(itemType, purchaseData.get(i), signatures.get(i)));
                } else {
                    // A purchase that fails verification is only logged; the page still counts as
                    // OK.
                    Log.w("IabHelper", "Purchase signature verification failed. Not adding item.");
                }
            }
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continueToken != null && !continueToken.isEmpty());
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Adds the details of the owned skus of one type and of the more skus asked for.
     */
    private int querySkuDetails(Inventory inventory, String itemType, List<String> moreSkus) throws RemoteException, JSONException {
        // The owned skus come from the purchases queryPurchases has just added. Extra skus are
        // appended only if absent: owned [a] plus more [a, b] queries [a, b]. With nothing to ask
        // about, the service is not called.
        ArrayList<String> skus = inventory.getOwnedSkus(itemType);
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skus.contains(sku)) skus.add(sku);
            }
        }
        if (skus.isEmpty()) return BILLING_RESPONSE_RESULT_OK;

        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        Bundle details = mService.getSkuDetails(3, mContext.getPackageName(), itemType, query);
        int response = responseCode(details);
        if (response != BILLING_RESPONSE_RESULT_OK) return response;
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            inventory.addSkuDetails(new JSONObject(json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        final Handler handler = new Handler();
        checkSetupDone("consume");
        flagStartAsync("consume");
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    // The token is the purchase data's purchaseToken field. The service's code is
                    // reported as it comes, and the listener gets the same Purchase back on the
                    // calling thread.
                    int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
                } catch (RemoteException | RuntimeException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming: " + e);
                }
                flagEndAsync();
                final IabResult finalResult = result;
                handler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    /**
     * SHA1withRSA check of the purchase data against the app's X.509 public key (Base64).
     */
    private boolean verifyPurchase(String signedData, String signature) {
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            // The stored Base64 public key is decoded as an X.509 RSA key on each call. Any
            // exception, such as an undecodable key or signature, counts as not verified rather
            // than propagating.
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64))));
            // The signature covers the exact UTF-8 bytes of the purchase JSON string, so the
            // string has to be checked as received.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature));
        } catch (Exception e) {
            Log.e("IabHelper", "Signature verification failed: " + e);
            return false;
        }
    }

    // Play answers RESPONSE_CODE as an Integer or a Long, and leaves it out for OK.
    private static int responseCode(Bundle b) {
        Object o = b == null ? null : b.get("RESPONSE_CODE");
        return o == null ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
    }

    /**
     * Throws an unchecked IllegalStateException, so callers need not declare it. It fires before
     * startSetup has succeeded and after dispose.
     */
    private void checkSetupDone(String operation) {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    private synchronized void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncInProgress = false;
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d("IabHelper", msg);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
