/*
 * Wraps an IabHelper in a single enum instance and reports every billing outcome to a
 * BillingListener. startSetup must run first, because it stores the listener and creates the
 * helper; later calls report "BillingService Unavailable." while the helper is null, including
 * after dispose. A purchase runs in two steps: purchaseWithExtraParams starts
 * PurchaseProxyActivity with the arguments as intent extras, and launchPurchaseFlow takes the
 * activity passed to it and calls the helper. The inventory and purchase listeners cache their
 * latest results, which consume reads to find the purchase to consume. mIsInPurchase allows only
 * one purchase at a time.
 */
package com.mellelia.jackpot.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.mellelia.jackpot.billing.util.Base64;
import com.mellelia.jackpot.billing.util.Base64DecoderException;
import com.mellelia.jackpot.billing.util.IabHelper;
import com.mellelia.jackpot.billing.util.IabResult;
import com.mellelia.jackpot.billing.util.Inventory;
import com.mellelia.jackpot.billing.util.MissingBillingServiceException;
import com.mellelia.jackpot.billing.util.Purchase;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public enum BillingService {
    INSTANCE;

    static final String TAG = "BillingService";
    /**
     * Request code given to the helper with both in-app and subscription purchase launches.
     */
    static final int RC_REQUEST = 10001;
    /**
     * Intent extra keys under which purchaseWithExtraParams stores the purchase arguments for
     * PurchaseProxyActivity.
     */
    static final String PURCHASE_INTENT_SKU = "SKU";
    static final String PURCHASE_INTENT_TYPE = "TYPE";
    static final String PURCHASE_INTENT_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
    static final String PURCHASE_INTENT_EXTRA_PARAMS = "EXTRA_PARAMS";

    /**
     * The flags are kept here so they can be set before the helper exists; a successful setup
     * copies them into the helper.
     */
    private boolean mDebugLog = false;
    private boolean mVerifyPurchase = true;

    private IabHelper mHelper;
    /**
     * Rejects a second purchase while one is running; cleared by the purchase-finished listener,
     * by a failed launch and by ensureFinishPausedPurchase.
     */
    private boolean mIsInPurchase = false;

    /**
     * mLastInventory is set by both inventory listeners and mLastPurchase by a successful
     * purchase; consume reads both, and both are cleared once a consume ends or fails.
     */
    private Inventory mLastInventory;
    private Purchase mLastPurchase;

    private BillingListener mListener;

    /**
     * mUnityActivity is taken from UnityPlayer at setup and used as the helper's context and to
     * start the proxy; mBillingActivity is the activity given to launchPurchaseFlow and is
     * finished when the purchase ends.
     */
    private Activity mUnityActivity;
    private Activity mBillingActivity;

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }

    private void logError(String msg) {
        Log.e(TAG, "**** Error: " + msg);
    }

    /**
     * The flag is stored even with no helper, so the setup callback can apply it later.
     */
    public void enableLogging(boolean doLogging) {
        mDebugLog = doLogging;

        if (mHelper == null) return;

        mHelper.enableDebugLogging(doLogging);
    }

    public void enableVerifyPurchase(boolean doVerifyPurchase) {
        mVerifyPurchase = doVerifyPurchase;

        if (mHelper == null) return;

        mHelper.enableVerifyPurchase(doVerifyPurchase);
    }

    /**
     * The helper is nulled in finally, so the service becomes unavailable even if the helper
     * throws; pending callbacks then take their unavailable branch.
     */
    public void dispose() {
        if (mHelper == null) {
            return;
        }

        try {
            mHelper.dispose();
        } catch (IabHelper.IabAsyncInProgressException e) {
            logError("Error dispose: " + e.getMessage());
        } finally {
            mHelper = null;
        }
    }

    public void startSetup(String base64EncodedPublicKey, BillingListener listener) {
        mUnityActivity = UnityPlayer.currentActivity;

        mListener = listener;

        // A null or empty key skips this check. The decoded bytes are discarded; only a decoding
        // failure matters, and it ends setup with code 100.
        if (!TextUtils.isEmpty(base64EncodedPublicKey)) {
            try {
                Base64.decode(base64EncodedPublicKey);
            } catch (Base64DecoderException e) {
                IabResult result = new IabResult(100, "Invalid API Key.");
                mListener.setupFailed(result.getResponse(), result.getMessage());
                return;
            }
        }

        logDebug("Creating IAB helper.");
        mHelper = new IabHelper(mUnityActivity, base64EncodedPublicKey);

        logDebug("Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                logDebug("Setup finished.");

                if (!result.isSuccess()) {
                    logError("Problem setting up in-app billing: " + result);
                    mListener.setupFailed(result.getResponse(), result.getMessage());
                    return;
                }

                // If dispose ran while setup was pending, return without calling the listener at
                // all.
                if (mHelper == null) return;

                logDebug("Setup successful");

                // Applied again here because enableLogging or enableVerifyPurchase may have run
                // before the helper existed.
                mHelper.enableDebugLogging(mDebugLog);
                mHelper.enableVerifyPurchase(mVerifyPurchase);

                mListener.setupSucceeded();
            }
        });
    }

    public void queryInventory(String[] moreItemSkus, String[] moreSubsSkus) {
        logDebug("Querying inventory.");
        if (mHelper == null) {
            IabResult result = new IabResult(100, "BillingService Unavailable.");
            mListener.queryInventoryFailed(result.getResponse(), result.getMessage());
            return;
        }
        try {
            // The arrays are copied into mutable lists; a null array is passed on as null.
            List<String> moreItemSkuLists = null;
            if (moreItemSkus != null) {
                moreItemSkuLists = new ArrayList<String>(Arrays.asList(moreItemSkus));
            }

            List<String> moreSubsSkuLists = null;
            if (moreSubsSkus != null) {
                moreSubsSkuLists = new ArrayList<String>(Arrays.asList(moreSubsSkus));
            }

            // Passes true where restore passes false, and routes the result to
            // mGotInventoryListener.
            mHelper.queryInventoryAsync(true, moreItemSkuLists, moreSubsSkuLists, mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException | RuntimeException e) {
            // Both the helper's in-progress exception and any runtime error become
            // queryInventoryFailed with code 100 and the exception text.
            IabResult result = new IabResult(100, "IabHelper.queryInventoryAsync() has failed:" + e.toString());
            mListener.queryInventoryFailed(result.getResponse(), result.getMessage());
        }
    }

    /**
     * Skips JSON parsing and passes no extra bundle.
     */
    public void purchase(String skuId, String itemType, String developerPayload) {
        purchaseWithExtraParams(skuId, itemType, developerPayload, null);
    }

    /**
     * Null or empty JSON gives a null bundle. A parse error reports purchaseFailed before
     * mIsInPurchase is touched. JSON such as {"accountId":""} also yields null, because the
     * converter drops empty values.
     */
    public void purchase(final String sku, final String type, final String developerPayload, String extraParamsJson) {
        Bundle extraParams = null;
        if (extraParamsJson != null && !extraParamsJson.isEmpty()) {
            try {
                extraParams = convertExtraParamsJsonToBundle(extraParamsJson);
            } catch (JSONException e) {
                logError("Error Convert ExtraParams Json. " + e.getMessage());
                IabResult result = new IabResult(100, e.getMessage());
                mListener.purchaseFailed(result.getResponse(), result.getMessage());
                return;
            }
        }

        purchaseWithExtraParams(sku, type, developerPayload, extraParams);
    }

    public void purchaseWithExtraParams(final String sku, final String type, final String developerPayload, final Bundle extraParams) {
        if (mHelper == null) {
            IabResult result = new IabResult(100, "BillingService Unavailable.");
            mListener.purchaseFailed(result.getResponse(), result.getMessage());
            return;
        }

        // The flag is set before waiting for the service, so a second call made during the wait is
        // rejected.
        if (mIsInPurchase) {
            IabResult result = new IabResult(100, "Purchase processing now.");
            mListener.purchaseFailed(result.getResponse(), result.getMessage());
            return;
        }

        mIsInPurchase = true;

        try {
            mHelper.waitServiceAssignment("purchase");
        } catch (MissingBillingServiceException e) {
            logError("MissingBillingServiceException while launching purchase flow for sku " + sku);
            e.printStackTrace();
            // The flag is cleared before reporting, so later purchases are not rejected as in
            // progress; this path reports code 101.
            IabResult result = new IabResult(101, e.getMessage());
            mIsInPurchase = false;
            mListener.purchaseFailed(result.getResponse(), result.getMessage());
            return;
        }

        // mIsInPurchase stays true from here until the purchase listener, a failed launch or
        // ensureFinishPausedPurchase clears it.
        mUnityActivity.runOnUiThread(new Runnable() {
            public void run() {
                Intent intent = new Intent(mUnityActivity, PurchaseProxyActivity.class);
                intent.putExtra(PURCHASE_INTENT_SKU, sku);
                intent.putExtra(PURCHASE_INTENT_TYPE, type);
                intent.putExtra(PURCHASE_INTENT_DEVELOPER_PAYLOAD, developerPayload);
                intent.putExtra(PURCHASE_INTENT_EXTRA_PARAMS, extraParams);
                mUnityActivity.startActivity(intent);
            }
        });
    }

    /**
     * Defaults the type to "inapp" with no extra parameters.
     */
    public void launchPurchaseFlow(Activity activity, String skuId, String developerPayload) {
        launchPurchaseFlow(activity, skuId, "inapp", developerPayload, null);
    }

    public void launchPurchaseFlow(Activity activity, String skuId, String itemType, String developerPayload, Bundle extraParams) {
        // Stored before the launch so the purchase listener can finish this activity when the flow
        // ends.
        mBillingActivity = activity;
        try {
            logDebug("Launch Purchase. sku:" + skuId + "," + "developerPayload:" + developerPayload + ",extraParams:" + extraParams);
            if ("inapp".equals(itemType)) {
                mHelper.launchPurchaseFlow(mBillingActivity, skuId, RC_REQUEST, mPurchaseFinishedListener, developerPayload, extraParams);
            } else if ("subs".equals(itemType)) {
                mHelper.launchSubscriptionPurchaseFlow(mBillingActivity, skuId, RC_REQUEST, mPurchaseFinishedListener, developerPayload, extraParams);
            } else {
                // Any type other than exactly "inapp" or "subs" ends up in the catch below, like a
                // helper failure.
                throw new IllegalArgumentException("ItemType is \"inapp\" or \"subs\". type:" + itemType);
            }
        } catch (IabHelper.IabAsyncInProgressException | RuntimeException e) {
            // On launch failure the flag is cleared and the passed activity finished before
            // purchaseFailed, so a new purchase can start right away.
            IabResult result = new IabResult(100, "IabHelper.launchPurchaseFlow() has failed : " + e.getMessage());
            mIsInPurchase = false;
            activity.finish();
            mListener.purchaseFailed(result.getResponse(), result.getMessage());
        }
    }

    /**
     * Returns true only when a helper exists, a purchase is marked in progress and the helper's
     * cancelPurchase returns true; then it reports code 102 and clears the flag. Otherwise nothing
     * changes.
     */
    public boolean ensureFinishPausedPurchase() {
        if (mHelper == null) return false;

        if (!mIsInPurchase) return false;

        if (mHelper.cancelPurchase() == false) {
            return false;
        }

        IabResult result = new IabResult(102, "Purchase canceled by app pausing.");
        mListener.purchaseFailed(result.getResponse(), result.getMessage());

        mIsInPurchase = false;

        return true;
    }

    public void consume(final String sku) {
        logDebug("Consuming:" + sku);
        try {
            if (mHelper == null) {
                throw new RuntimeException("BillingService Unavailable.");
            }

            // Prefer the last purchase; otherwise look the sku up in the last queried inventory.
            Purchase purchase = null;
            if (mLastPurchase != null && sku.equals(mLastPurchase.getSku())) {
                purchase = mLastPurchase;
            }

            if (purchase == null && mLastInventory != null) {
                purchase = mLastInventory.getPurchase(sku);
            }

            if (purchase == null) throw new RuntimeException("Purchase not found");

            // The caches stay as they are until mConsumeFinishedListener clears them.
            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
        } catch (IabHelper.IabAsyncInProgressException | RuntimeException e) {
            IabResult result = new IabResult(100, "consume failed." + e.getMessage());
            mListener.consumeFailed(result.getResponse(), result.getMessage());
            // Any failure clears both caches, so the next consume needs a fresh query, restore or
            // purchase.
            mLastPurchase = null;
            mLastInventory = null;
        }
    }

    public void restore() {
        logDebug("Restore.");
        if (mHelper == null) {
            IabResult result = new IabResult(100, "BillingService Unavailable.");
            mListener.restoreFailed(result.getResponse(), result.getMessage());
            return;
        }
        try {
            // Asks for no extra SKUs and sends the result to mRestoreInventoryListener.
            mHelper.queryInventoryAsync(false, null, null, mRestoreInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException | RuntimeException e) {
            IabResult result = new IabResult(100, "[Restore] IabHelper.queryInventoryAsync() has failed:" + e.toString());
            mListener.restoreFailed(result.getResponse(), result.getMessage());
        }
    }

    /**
     * Failures here are reported as purchaseFailed, and a false return from the helper counts as
     * one too; the billing activity is then finished and released.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        logDebug("onActivityResult(" + requestCode + "," + resultCode + "," + data);
        try {
            // Pass on the activity result to the helper for handling
            if (mHelper == null) {
                throw new RuntimeException("BillingService Unavailable.");
            }

            if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                throw new RuntimeException("IabHelper.handleActivityResult() has failed.");
            }
        } catch (RuntimeException e) {
            IabResult result = new IabResult(100, e.getMessage());
            mListener.purchaseFailed(result.getResponse(), result.getMessage());
            mBillingActivity.finish();
            mBillingActivity = null;
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            logDebug("Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) {
                IabResult result2 = new IabResult(100, "BillingService Unavailable.");
                mListener.queryInventoryFailed(result2.getResponse(), result2.getMessage());
                return;
            }

            // Is it a failure?
            if (result.isFailure()) {
                logError("Failed to query inventory: " + result);
                mListener.queryInventoryFailed(result.getResponse(), result.getMessage());
                return;
            }

            logDebug("Query inventory was successful.");
            // Cached so consume can find purchases made outside this session.
            mLastInventory = inventory;
            mListener.queryInventorySucceeded(inventory.getAllJson());
        }
    };

    /**
     * Every path through this listener clears mIsInPurchase; the helper-unavailable path does so
     * without finishing the billing activity.
     */
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            logDebug("Purchase finished: " + result + ", purchase: " + purchase);

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) {
                IabResult result2 = new IabResult(100, "BillingService Unavailable.");
                mListener.purchaseFailed(result2.getResponse(), result2.getMessage());
                mIsInPurchase = false;
                return;
            }

            if (mBillingActivity != null) {
                // The activity is finished before the result is reported, on both success and
                // failure.
                mBillingActivity.finish();
                mBillingActivity = null;
            }

            if (result.isFailure()) {
                logError("Error purchasing: " + result);
                mListener.purchaseFailed(result.getResponse(), result.getMessage());
                mIsInPurchase = false;
                return;
            }

            logDebug("Purchase successful.");
            // Cached so consume(sku) can use this purchase without a new inventory query.
            mLastPurchase = purchase;

            mListener.purchaseSucceeded(purchase.getJSONObject().toString());
            // The flag is cleared only after purchaseSucceeded returns, so a purchase started
            // inside that callback is rejected as in progress.
            mIsInPurchase = false;
        }
    };

    // Called when consumption is complete
    private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            logDebug("Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            mLastPurchase = null;
            mLastInventory = null;
            // The caches are already cleared at this point whatever the outcome, so the next
            // consume must rely on fresh data.
            if (mHelper == null) {
                IabResult result2 = new IabResult(100, "BillingService Unavailable.");
                mListener.consumeFailed(result2.getResponse(), result2.getMessage());
                return;
            }

            if (result.isSuccess()) {
                logDebug("Consumption successful. Provisioning.");
                mListener.consumeSucceeded(purchase.getJSONObject().toString());
            } else {
                logError("Error while consuming: " + result);
                mListener.consumeFailed(result.getResponse(), result.getMessage());
            }
        }
    };

    /**
     * Same steps as mGotInventoryListener, but it reports through the restore callbacks; it still
     * replaces mLastInventory.
     */
    private IabHelper.QueryInventoryFinishedListener mRestoreInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            logDebug("[Restore] Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) {
                IabResult result2 = new IabResult(100, "BillingService Unavailable.");
                mListener.restoreFailed(result2.getResponse(), result2.getMessage());
                return;
            }

            // Is it a failure?
            if (result.isFailure()) {
                logError("[Restore] Failed to query inventory: " + result);
                mListener.restoreFailed(result.getResponse(), result.getMessage());
                return;
            }

            logDebug("[Restore] Query inventory was successful.");
            mLastInventory = inventory;
            mListener.restoreSucceeded(inventory.getAllJson());
        }
    };

    /**
     * Copies only a non-empty "accountId" string and a non-empty "skusToReplace" array, ignoring
     * other keys. Example: {"accountId":"x","foo":1} gives a bundle holding only accountId, and
     * {"foo":1} returns null. Malformed JSON throws JSONException from the constructor.
     */
    static public Bundle convertExtraParamsJsonToBundle(String extraParamsJson) throws JSONException {
        Bundle extraParams = new Bundle();
        boolean hasExtraParameters = false;

        JSONObject json = new JSONObject(extraParamsJson);

        if (json.has("accountId")) {
            String accountId = json.optString("accountId");
            if (accountId != null && accountId.length() > 0) {
                extraParams.putString("accountId", accountId);
                hasExtraParameters = true;
            }
        }

        if (json.has("skusToReplace")) {
            JSONArray skusToReplaceJson = json.optJSONArray("skusToReplace");
            if (skusToReplaceJson != null && skusToReplaceJson.length() > 0) {
                ArrayList<String> skusToReplace = new ArrayList<>();
                for (int i = 0; i < skusToReplaceJson.length(); i++) {
                    // optString turns a non-string element into its string form.
                    skusToReplace.add(skusToReplaceJson.optString(i));
                }
                extraParams.putStringArrayList("skusToReplace", skusToReplace);
                hasExtraParameters = true;
            }
        }

        return (hasExtraParameters) ? extraParams : null;
    }
}
